/*
 * Holds one mutable string key and value pair; both fields start as null.
 */
package com.ixmetor.androidstudio.defaults;

public class KeyValuePair {
    public String key;
    public String value;
}
