package com.telvavan.tankhero;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class ContextFactory implements GLSurfaceView.EGLContextFactory
{
	// Constants used for specifying important specs
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
	{
		// Request an OpenGL ES 2.0 context only when ES2 is in use
		int[] contextAttrs = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		
		if (GraphicsManager.useES2Context())
		{
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
		}
		else
		{
			// With a null attribute list EGL creates its default client version, which is ES 1.x.
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		}
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	{
		// Signal the renderer to destroy its context
		NativeLibrary.nativeRendererShutdown(ThreadUtil.gRendererLock, ThreadUtil.mThreadUtil);
		
		egl.eglDestroyContext(display, context);
	}
}
