/*
 * Two fixed timeout values, one for connecting and one for sockets, read through getTimeout.
 */
package com.ixmetor.androidstudio.enums;

/**
 * Connection and socket timeouts
 */
public enum TimeoutType {
    CONNECTION(40000),
    SOCKET(45000);
    private int timeout;

    TimeoutType(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
