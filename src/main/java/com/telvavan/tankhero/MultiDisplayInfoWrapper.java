/*
 * Reports display count, size, offset and metrics in one of two ways. When a vendor multi-display
 * class is loaded by reflection from a system jar, queries go through it; when that class or any
 * expected method is missing, the object acts as a single display backed by the default Display.
 * initReflection runs once in the private constructor, and its result fixes the mode for the
 * object's life, with each getter branching on mCallReflection. In fallback mode only screen id 0
 * exists, and any other id throws IndexOutOfBoundsException. In reflection mode, access and
 * invocation failures become RuntimeException, while IllegalArgumentException passes through
 * unchanged.
 */
package com.telvavan.tankhero;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Singleton wrapper around Sony's multi-display info class, accessed through
 * reflection; falls back to the default display when it is not available.
 */
public class MultiDisplayInfoWrapper {
    /**
     * The single instance, created on first use.
     */
    private static MultiDisplayInfoWrapper sMultiDisplayInfo;
    private final Display mDefaultDisplay;
    /**
     * True when initReflection found the class and all eight methods.
     */
    private final boolean mCallReflection;
    /**
     * Object returned by the vendor class's static getInstance; it is the receiver for every other
     * reflective call.
     */
    private Object mImpl = null;
    private Method mMethodGetInstance = null;
    private Method mMethodGetCount = null;
    private Method mMethodGetWidth = null;
    private Method mMethodGetHeight = null;
    private Method mMethodGetOffsetX = null;
    private Method mMethodGetOffsetY = null;
    private Method mMethodGetOffset = null;
    private Method mMethodGetMetrics = null;

    static public MultiDisplayInfoWrapper getInstance(Context context) {
        // The first caller's context builds the instance; later calls return the same object
        // whatever context they pass.
        if (null == sMultiDisplayInfo) {
            sMultiDisplayInfo = new MultiDisplayInfoWrapper(context);
        }
        return sMultiDisplayInfo;
    }

    private MultiDisplayInfoWrapper(Context context) {
        mCallReflection = initReflection(context);
        if (mCallReflection) {
            try {
                // getInstance is static, so invoke is given a null receiver.
                mImpl = mMethodGetInstance.invoke(null);
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (IllegalAccessException e) {
                throw new RuntimeException("failed to invoke method.");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("failed to invoke method.");
            }
        }
        // The default display is fetched in both modes, because getRotation and getDefaultDisplay
        // always use it.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDefaultDisplay = windowManager.getDefaultDisplay();
    }

    public Display getDefaultDisplay() {
        return mDefaultDisplay;
    }

    public int getCount() {
        if (!mCallReflection) {
            // Fallback mode reports exactly one display.
            return 1;
        }
        try {
            // The reflected result comes back boxed and is unboxed from Integer.
            return (Integer) mMethodGetCount.invoke(mImpl);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("failed to invoke method.");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("failed to invoke method.");
        }
    }

    public int getRotation() {
        return mDefaultDisplay.getRotation();
    }

    public int getWidth(int screenId) {
        if (!mCallReflection) {
            if (screenId != 0) {
                throw new IndexOutOfBoundsException("Display " + screenId + " is not exist.");
            }
            // Fallback mode returns the default display's width.
            return mDefaultDisplay.getWidth();
        }
        try {
            return (Integer) mMethodGetWidth.invoke(mImpl, screenId);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("failed to invoke method.");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("failed to invoke method.");
        }
    }

    public int getHeight(int screenId) {
        if (!mCallReflection) {
            if (screenId != 0) {
                throw new IndexOutOfBoundsException("Display " + screenId + " is not exist.");
            }
            // Fallback mode returns the default display's height.
            return mDefaultDisplay.getHeight();
        }
        try {
            return (Integer) mMethodGetHeight.invoke(mImpl, screenId);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("failed to invoke method.");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("failed to invoke method.");
        }
    }

    public int getOffsetX(int screenId) {
        // Starts at 0, which is the fallback result for screen 0; only reflection mode replaces
        // it.
        int offsetX = 0;
        if (!mCallReflection) {
            if (screenId != 0) {
                throw new IndexOutOfBoundsException("Display " + screenId + " is not exist.");
            }
        } else {
            try {
                offsetX = (Integer) mMethodGetOffsetX.invoke(mImpl, screenId);
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (IllegalAccessException e) {
                throw new RuntimeException("failed to invoke method.");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("failed to invoke method.");
            }
        }
        return offsetX;
    }

    public int getOffsetY(int screenId) {
        // Starts at 0, as for getOffsetX; fallback screen 0 returns it unchanged.
        int offsetY = 0;
        if (!mCallReflection) {
            if (screenId != 0) {
                throw new IndexOutOfBoundsException("Display " + screenId + " is not exist.");
            }
        } else {
            try {
                offsetY = (Integer) mMethodGetOffsetY.invoke(mImpl, screenId);
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (IllegalAccessException e) {
                throw new RuntimeException("failed to invoke method.");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("failed to invoke method.");
            }
        }
        return offsetY;
    }

    public Point getOffset(int screenId) {
        if (!mCallReflection) {
            if (screenId != 0) {
                throw new IndexOutOfBoundsException("Display " + screenId + " is not exist.");
            }
            // The fallback display sits at the origin; a new Point is built on each call.
            return new Point(0, 0);
        }
        try {
            return (Point) mMethodGetOffset.invoke(mImpl, screenId);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("failed to invoke method.");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("failed to invoke method.");
        }
    }

    /**
     * Fills the caller-supplied metric in place in both modes rather than returning a new object.
     */
    public void getMetrics(int screenId, DisplayMetrics metric) {
        if (!mCallReflection) {
            if (screenId != 0) {
                throw new IndexOutOfBoundsException("Display " + screenId + " is not exist.");
            }
            mDefaultDisplay.getMetrics(metric);
            return;
        }
        try {
            mMethodGetMetrics.invoke(mImpl, screenId, metric);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("failed to invoke method.");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("failed to invoke method.");
        }
    }

    private boolean initReflection(Context context) {
        final String MULTI_DISPLAY_INFO_CLASS_NAME = "com.sony.nfx.largescreen.util.MultiDisplayInfo";
        final String PATH_TO_MULTI_DISPLAY_INFO_JAR = "/system/framework/com.sony.nfx.largescreen.jar";
        try {
            // The loader searches the given jar path and uses the app's class loader as its
            // parent.
            final PathClassLoader pathClassLoader = new PathClassLoader(PATH_TO_MULTI_DISPLAY_INFO_JAR, null, context.getClassLoader());
            final Class<?> clazz = pathClassLoader.loadClass(MULTI_DISPLAY_INFO_CLASS_NAME);
            // A null parameter array looks up a no-argument method. The lookups that follow take
            // an int screen id, and getMetrics also takes a DisplayMetrics.
            mMethodGetInstance = clazz.getMethod("getInstance", (Class<?>[]) null);
            mMethodGetCount = clazz.getMethod("getCount", (Class<?>[]) null);
            mMethodGetWidth = clazz.getMethod("getWidth", new Class[]{int.class});
            mMethodGetHeight = clazz.getMethod("getHeight", new Class[]{int.class});
            mMethodGetOffsetX = clazz.getMethod("getOffsetX", new Class[]{int.class});
            mMethodGetOffsetY = clazz.getMethod("getOffsetY", new Class[]{int.class});
            mMethodGetOffset = clazz.getMethod("getOffset", new Class[]{int.class});
            mMethodGetMetrics = clazz.getMethod("getMetrics", new Class[]{int.class, DisplayMetrics.class});
        } catch (ClassNotFoundException e) {
            return false;
        } catch (SecurityException e) {
            throw e;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return true;
    }
}
