package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/** EGL10.EGL_NO_CONTEXT on the test class path; see EGLImpl. */
public class EGLContextImpl extends EGLContext
{
    /**
     * The handle is ignored; only the type is needed.
     */
    public EGLContextImpl(long context)
    {
    }

    @Override
    public GL getGL()
    {
        return null;
    }
}
