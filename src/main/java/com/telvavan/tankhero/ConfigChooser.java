/*
 * Picks an EGL framebuffer config for a GLSurfaceView by trying a fixed list of color, depth and
 * stencil combinations in order. chooseConfig calls findConfig once per combination until one
 * returns a config. findConfig asks EGL for candidates, reads each candidate's actual sizes and
 * accepts the first exact match. When the shared ES2 flag is set, candidates are also limited to
 * configs that can render with OpenGL ES 2.0.
 */
package com.telvavan.tankhero;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

// Chooses EGL config based on overall EGL graphics attributes
class ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	// Constants used for looking for the appropriate EGL
	// graphics attributes
	private static int EGL_OPENGL_ES2_BIT = 4;
	
	// Finds the EGL config based on the supplied desired graphics attributes
	private EGLConfig findConfig(EGL10 egl, EGLDisplay display, int desiredRed, int desiredGreen, int desiredBlue, int desiredAlpha, int desiredDepth, int desiredStencil, boolean checkAlpha, boolean checkDepth, boolean checkStencil)
	{
		// We would like our configuration not to be super heavy
		// on memory requirements, hence we choose a lower value
		int MAX_CONFIGS = 10;
		
		// Initialize list of EGL configs
		EGLConfig[] eglConfigs = new EGLConfig[MAX_CONFIGS];
		
		// EGL writes the number of configs it found into this one-element array.
		int numConfigs[] =  new int[1];
		
		// Attribute and value pairs, then two spare slots and a final EGL_NONE, so the list stays
		// terminated whether or not the ES2 pair is added.
		int[] configSpec = new int[] 
		{
				EGL10.EGL_RED_SIZE,         desiredRed,
				EGL10.EGL_GREEN_SIZE,       desiredGreen,
				EGL10.EGL_BLUE_SIZE,        desiredBlue,
				EGL10.EGL_ALPHA_SIZE,       desiredAlpha, 
				EGL10.EGL_DEPTH_SIZE,       desiredDepth,
				EGL10.EGL_STENCIL_SIZE,     desiredStencil,
				EGL10.EGL_NONE, EGL10.EGL_NONE,
				EGL10.EGL_NONE,
		};
		
		if (GraphicsManager.useES2Context())
		{
			// Fills spare slots 12 and 13, so index 14 still ends the list.
			configSpec[12] = EGL10.EGL_RENDERABLE_TYPE;
			configSpec[13] = EGL_OPENGL_ES2_BIT;
		}

		// At most MAX_CONFIGS results come back, so an exact match listed after the tenth is never
		// examined. The requested sizes act as minimums, so results can have larger sizes and must
		// be checked below.
		egl.eglChooseConfig(display, configSpec, eglConfigs, MAX_CONFIGS, numConfigs); 
		
		// Look through our list of available EGL configs
		for(int i = 0; i < numConfigs[0]; i++)
		{
			int[] r = new int[1];
			int[] g = new int[1];
			int[] b = new int[1];
			int[] a = new int[1];
			int[] d = new int[1];
			int[] s = new int[1];
			egl.eglGetConfigAttrib(display, eglConfigs[i], EGL10.EGL_RED_SIZE, r);
			egl.eglGetConfigAttrib(display, eglConfigs[i], EGL10.EGL_GREEN_SIZE, g);
			egl.eglGetConfigAttrib(display, eglConfigs[i], EGL10.EGL_BLUE_SIZE, b);
			egl.eglGetConfigAttrib(display, eglConfigs[i], EGL10.EGL_ALPHA_SIZE, a);
			egl.eglGetConfigAttrib(display, eglConfigs[i], EGL10.EGL_DEPTH_SIZE, d);
			egl.eglGetConfigAttrib(display, eglConfigs[i], EGL10.EGL_STENCIL_SIZE, s);
			
			Log.d("ConfigChooser", "configs[" + i + "]: RGBADS={" + r[0] + "/" + g[0] + "/" + b[0] + "/" + a[0] + "/" + d[0] + "/" + s[0] + "}");
			
			// Red, green and blue must match exactly, while alpha, depth and stencil must match
			// only when their flag is set. For example, with 5/6/5/0/24/0 and alpha and stencil
			// unchecked, a config reading 5/6/5/8/24/8 matches, but one with depth 16 does not.
			if ((r[0] == desiredRed) && (g[0] == desiredGreen)
			&& (b[0] == desiredBlue)
			&& ((a[0] == desiredAlpha) || (!checkAlpha))
			&& ((d[0] == desiredDepth) || (!checkDepth))
			&& ((s[0] == desiredStencil) || (!checkStencil)))
			{
				return eglConfigs[i];
			}
		}
		
		// Null tells chooseConfig to try the next combination.
		return null;
	}

	@Override
	// Choose EGL config of desired color format
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		Log.d("ConfigChooser", "Choosing an EGL config...");
		EGLConfig egl_config = null;
		// Try 5-6-5 RGB configs first, then 8-8-8-8 RGBA, with
		// progressively relaxed depth, alpha and stencil requirements
		
		egl_config = findConfig(egl, display, 5, 6, 5, 0, 24, 8, true, true, true);
		if (egl_config == null)
		{
			egl_config = findConfig(egl, display, 5, 6, 5, 0, 24, 0, true, true, true);
			if (egl_config == null)
			{
				egl_config = findConfig(egl, display, 5, 6, 5, 0, 24, 0, false, true, false);
				if (egl_config == null)
				{
					egl_config = findConfig(egl, display, 5, 6, 5, 0, 16, 8, true, true, true);
					if (egl_config == null)
					{
						egl_config = findConfig(egl, display, 5, 6, 5, 0, 16, 0, true, true, true);
						if (egl_config == null)
						{
							egl_config = findConfig(egl, display, 5, 6, 5, 0, 16, 0, false, true, false);
							if (egl_config == null)
							{
								egl_config = findConfig(egl, display, 8, 8, 8, 8, 24, 8, true, true, true);
								if (egl_config == null)
								{
									egl_config = findConfig(egl, display, 8, 8, 8, 8, 24, 0, true, true, true);
									if (egl_config == null)
									{
										egl_config = findConfig(egl, display, 8, 8, 8, 8, 24, 0, false, true, false);
										if (egl_config == null)
										{
											egl_config = findConfig(egl, display, 8, 8, 8, 8, 16, 0, true, true, true);
											if (egl_config == null)
											{
												egl_config = findConfig(egl, display, 8, 8, 8, 8, 16, 0, false, true, false);
												if (egl_config == null)
												{
													// The last two attempts leave alpha, depth and
													// stencil unchecked, so any config with the exact
													// color sizes is accepted.
													egl_config = findConfig(egl, display, 5, 6, 5, 0, 0, 0, false, false, false);
													if (egl_config == null)
													{
														egl_config = findConfig(egl, display, 8, 8, 8, 8, 0, 0, false, false, false);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Null when none of the thirteen combinations matched.
		return egl_config;
	}
}
