/*
 * Forwards GLSurfaceView's renderer callbacks straight to the engine's native init, resize and
 * render calls, and owns the MainBridge that the activity and the tests use.
 */
package com.evvolia.jp.sblade;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the surface and each frame to the engine.
 */
public class MainRenderer implements GLSurfaceView.Renderer {
    /**
     * Created together with the renderer, so each view has its own bridge; the activity's handler
     * is set on it after construction.
     */
    public MainBridge bridge = new MainBridge();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        MainJNILib.nativeInit();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        MainJNILib.nativeResize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        MainJNILib.nativeRender();
    }
}
