/*
 * Builds the game's OpenGL ES 2 surface. Its static block loads the engine library before any
 * native method here can run. The constructor sets the context version before calling setRenderer,
 * because GLSurfaceView accepts that setting only before a renderer is set.
 */
package com.evvolia.jp.sblade;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The game view: an OpenGL ES 2 surface drawn by the engine through its renderer.
 */
public class MainView extends GLSurfaceView {
    static {
        MainJNILib.load();
    }

    // Controller state the engine reads
    public static int padX = 0;
    /**
     * Bitmask of held inputs, as the tests show: up 0x10, right 0x20, down 0x40, left 0x80, START
     * 0x08; releasing a key zeroes both fields.
     */
    public static int padY = 0;

    public MainRenderer renderer;

    public MainView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        renderer = new MainRenderer();
        setRenderer(renderer);
    }

    // Returns the package name that the engine names for that index
    public native String NativeJumpPackageName(int index);

    /**
     * The activity calls this once for each installed package it reports, including the game's
     * own.
     */
    public native void NativeInstallPackage(String packageName);
}
