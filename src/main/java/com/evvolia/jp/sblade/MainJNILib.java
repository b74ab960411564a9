/*
 * Loads the engine library once, on first use of the class, and declares the native entry points
 * that MainRenderer calls: init, resize, render each frame, and done.
 */
package com.evvolia.jp.sblade;

/**
 * The engine's native library and the calls the Java side makes into it.
 */
public class MainJNILib {
    static {
        System.loadLibrary("sblade");
    }

    // Calling this runs the static block above, so the engine is loaded before any native call
    public static void load() {
    }

    public static native void nativeInit();

    public static native void nativeResize(int width, int height);

    public static native void nativeRender();

    public static native void nativeDone();
}
