package com.telvavan.tankhero;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

// Manager for rendering graphics
public class GraphicsManager
{
	// Controls whether to use OpenGL ES 2.0 graphics context
	private static boolean mUseES2Context = false;
	
	// This string will hold the renderer value of the OpenGL
	// ES context
	private static String mRendererString = "Not available";
	
	// Graphics surface view
	GLSurfaceView mGLSurfaceView;
	
	// Renderer used by the surface view
	RendererImpl mRenderer = new RendererImpl();
	
	// Initialize graphics surface view for rendering framebuffer data
	public void init(GLSurfaceView view)
	{
		mGLSurfaceView = view;
		mGLSurfaceView.getHolder().setFormat(PixelFormat.RGB_565);
		// The EGL factory and config chooser must be set before setRenderer(). GLSurfaceView
		// rejects them afterwards.
		mGLSurfaceView.setEGLContextFactory(new ContextFactory());
		mGLSurfaceView.setEGLConfigChooser(new ConfigChooser());
		mGLSurfaceView.setRenderer(mRenderer);
	}
	
	// Terminate graphics surface view
	public void shutdown() { }
	
	public void onPause()
	{
		// This method is called asynchronously relative to the main
		// rendering thread. So we use this method call for sending a
		// pause signal to the rendering thread
		mGLSurfaceView.onPause();
		
		//-----------------------------------------
		//
		//			FLURRY CALLS
		//
		//-----------------------------------------
		FlurryUtil.flurryEventReportRenderer();
	}
	
	public void onResume()
	{
		// This method is called asynchronously relative to the main
		// rendering thread. So we use this method call for sending a
		// resume signal to the rendering thread
		mGLSurfaceView.onResume();
	}
	
	// Retrieve the surface view for this graphics manager
	public GLSurfaceView getView()
	{
		return mGLSurfaceView;
	}
	
	// Sets whether to use an OpenGL ES 2.0 context
	public static void setUseES2Context(boolean use)
	{
		mUseES2Context = use;
	}
	
	// Returns whether or not to use OpenGL ES 2.0 context
	public static boolean useES2Context()
	{
		return mUseES2Context;
	}
	
	// Sets the renderer string type
	public static void setRendererString(String value)
	{
		mRendererString = value;
	}
	
	// Returns the renderer string type
	public static String getRendererString()
	{
		return mRendererString;
	}
}
