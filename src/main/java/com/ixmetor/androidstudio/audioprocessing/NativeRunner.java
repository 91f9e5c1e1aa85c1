/*
 * Wraps a fixed argument array in a Runnable so NativeEditor.nativeRunMain can run on any thread
 * or executor.
 */
package com.ixmetor.androidstudio.audioprocessing;

import com.ixmetor.androidstudio.nativesupport.NativeEditor;

public class NativeRunner implements Runnable {

    private final String[] args;

    public NativeRunner(String[] args) {
        this.args = args;
    }

    @Override
    public void run() {
        NativeEditor.nativeRunMain(this.args);
    }
}
