package com.telvavan.tankhero;

/**
 * Loads the native game library and declares the calls into it; load must run before any native
 * method is called.
 */
public class NativeLibrary {

    /**
     * Keeps load from loading the libraries more than once.
     */
    private static boolean mLoaded = false;

    public NativeLibrary() {
    }

    public static void load() {
        if (mLoaded == false) {
            // The zlib library is loaded first so it is present when the native game library is
            // loaded.
            System.loadLibrary("z");
            // The library chosen must match the graphics context in use, so GraphicsManager must
            // already know whether an ES2 context is used before load is called.
            if (GraphicsManager.useES2Context()) {
                System.loadLibrary("native_es2");
            } else {
                System.loadLibrary("native");
            }
            mLoaded = true;
        }
    }

    /**
     * Initialize Application.
     */
    public static native void applicationInit();

    /**
     * Unload Application.
     */
    public static native void applicationShutdown();

    /**
     * Initialize game state.
     * 
     * @param appObj
     *            app object.
     * @param javaThreadUtilObj
     *            thread utility object.
     */
    public static native void nativeGameInit(Object appObj,
            ThreadUtil javaThreadUtilObj);

    /**
     * Destroy game state.
     * 
     * @param appObj
     *            app object.
     * @param javaThreadUtilObj
     *            thread utility object.
     */
    public static native void nativeGameShutdown(Object appObj,
            ThreadUtil javaThreadUtilObj);

    /**
     * Initialize the render state.
     * 
     * @param appObj
     *            app object.
     * @param javaThreadUtilObj
     *            thread utility object.
     */
    public static native void nativeRendererInit(Object appObj,
            ThreadUtil javaThreadUtilObj);

    /**
     * Destroy the render state.
     * 
     * @param appObj
     *            app object.
     * @param javaThreadUtilObj
     *            thread utility object.
     */
    public static native void nativeRendererShutdown(Object appObj,
            ThreadUtil javaThreadUtilObj);

    /**
     * Updates the game logic.
     * 
     * @param appObj
     *            app object
     * @param javaThreadUtilObj
     *            thread utility object.
     * @param frameDeltaMs
     *            frame time delta in milliseconds.
     * @param userInput
     *            buffered user input.
     */
    public static native void nativeGameUpdate(Object appObj,
            ThreadUtil javaThreadUtilObj, int frameDeltaMs,
            InputBuffer userInput);

    /**
     * Pause the game.
     * 
     * @param appObj
     *            app object
     * @param javaThreadUtilObj
     *            thread utility object.
     */
    public static native void nativeGamePause(Object appObj,
            ThreadUtil javaThreadUtilObj);

    /**
     * Resume the game.
     * 
     * @param appObj
     *            app object
     * @param javaThreadUtilObj
     *            thread utility object.
     */
    public static native void nativeGameResume(Object appObj,
            ThreadUtil javaThreadUtilObj);

    /**
     * Resize the graphics.
     * 
     * @param appObj
     *            app object
     * @param javaThreadUtilObj
     *            thread utility object.
     * @param w
     *            new width
     * @param h
     *            new height
     */
    public static native void nativeRendererResize(Object appObj,
            ThreadUtil javaThreadUtilObj, int w, int h);

    /**
     * Main renderer.
     * 
     * @param appObj
     *            app object
     * @param javaThreadUtilObj
     *            thread utility object.
     */
    public static native void nativeRendererDraw(Object appObj,
            ThreadUtil javaThreadUtilObj);
}
