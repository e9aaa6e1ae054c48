package com.telvavan.tankhero;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Renderer of the graphics surface view; each call is passed on to the native renderer
class RendererImpl implements GLSurfaceView.Renderer
{
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Record the renderer of the OpenGL ES context for reporting
		GraphicsManager.setRendererString(gl.glGetString(GL10.GL_RENDERER));
		
		// Runs on the GL thread once its context exists; the native side gets the same lock object
		// the game thread uses.
		NativeLibrary.nativeRendererInit(ThreadUtil.gRendererLock, ThreadUtil.mThreadUtil);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// Called after onSurfaceCreated and again on each size change, with the surface size in
		// pixels.
		NativeLibrary.nativeRendererResize(ThreadUtil.gRendererLock, ThreadUtil.mThreadUtil, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		NativeLibrary.nativeRendererDraw(ThreadUtil.gRendererLock, ThreadUtil.mThreadUtil);
	}
}
