package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL;

/**
 * With EGLContextImpl, takes the place of the device's EGL implementation on the test class path,
 * as the SDK's stub jar does. Robolectric leaves javax.microedition to the JVM's class loader,
 * where EGL10's constants would load the framework's classes, whose class init is native; the
 * tests hand their own EGL10 to the code.
 */
public class EGLImpl implements EGL
{
}
