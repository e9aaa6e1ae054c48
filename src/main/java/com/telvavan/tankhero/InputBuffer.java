/*
 * Holds one frame's worth of touch, trackball, key and tilt input as public fields: two touch
 * pointer slots, each with a down, a motion and an up position and flag, plus trackball motion, a
 * trackball push and an extra-button code. InputManager writes into one instance as events arrive.
 * It hands a snapshot to callers through copy followed by Reset, so a consumer sees each stored
 * event at most once.
 */
package com.telvavan.tankhero;

/**
 * Input buffer, used for storing buffered user's input data.
 */
public class InputBuffer {

    /**
     * Fields without the 2 suffix belong to the first pointer slot and fields with it belong to
     * the second. Coordinates are whole numbers because InputManager truncates the event's float
     * positions with an int cast.
     */
    public int mDownX = 0;
    public int mDownX2 = 0;
    public int mDownY = 0;
    public int mDownY2 = 0;
    public int mMotionX = 0;
    public int mMotionX2 = 0;
    public int mMotionY = 0;
    public int mMotionY2 = 0;
    /**
     * A value of -1 means no pointer has been recorded since the last Reset.
     */
    public int mPointerId = -1;
    public int mPointerId2 = -1;
    public int mUpX = 0;
    public int mUpX2 = 0;
    public int mUpY = 0;
    public int mUpY2 = 0;
    public boolean mMotion;
    public boolean mDown;
    public boolean mUp;
    public boolean mMotion2;
    public boolean mDown2;
    public boolean mUp2;
    public boolean mTrackBallPush;
    public boolean mTrackBallMotion;
    public float mTrackBallMotionX;
    public float mTrackBallMotionY;
    /**
     * Zero means no extra button was pressed; InputManager stores 1 here for the back key.
     */
    public int mExtraPush;

    public InputBuffer() {
    }


    /**
     * Reset the input values in buffer.
     */
    public void Reset() {
        // Returns every field to its construction-time value, so an emptied buffer cannot be told
        // apart from a new one.
        mPointerId = -1;
        mMotionY = 0;
        mMotionX = 0;
        mDownX = 0;
        mDownY = 0;
        mUpX = 0;
        mUpY = 0;
        mMotion = false;
        mDown = false;
        mUp = false;
        mPointerId2 = -1;
        mMotionY2 = 0;
        mMotionX2 = 0;
        mDownX2 = 0;
        mDownY2 = 0;
        mUpX2 = 0;
        mUpY2 = 0;
        mMotion2 = false;
        mDown2 = false;
        mUp2 = false;
        mTrackBallPush = false;
        mTrackBallMotion = false;
        mTrackBallMotionX = 0;
        mTrackBallMotionY = 0;
        mExtraPush = 0;
    }

    /**
     * Copy the input values from buffer src to dest, without resetting the source buffer.
     */
    public static void copy(InputBuffer dest, InputBuffer src) {
        // Copies all 25 fields one by one into dest; dest keeps its identity and src is left as it
        // was.
        dest.mPointerId = src.mPointerId;
        dest.mMotionX = src.mMotionX;
        dest.mMotionY = src.mMotionY;
        dest.mDownX = src.mDownX;
        dest.mDownY = src.mDownY;
        dest.mUpX = src.mUpX;
        dest.mUpY = src.mUpY;
        dest.mMotion = src.mMotion;
        dest.mDown = src.mDown;
        dest.mUp = src.mUp;
        dest.mPointerId2 = src.mPointerId2;
        dest.mMotionX2 = src.mMotionX2;
        dest.mMotionY2 = src.mMotionY2;
        dest.mDownX2 = src.mDownX2;
        dest.mDownY2 = src.mDownY2;
        dest.mUpX2 = src.mUpX2;
        dest.mUpY2 = src.mUpY2;
        dest.mMotion2 = src.mMotion2;
        dest.mDown2 = src.mDown2;
        dest.mUp2 = src.mUp2;
        dest.mTrackBallPush = src.mTrackBallPush;
        dest.mTrackBallMotion = src.mTrackBallMotion;
        dest.mTrackBallMotionX = src.mTrackBallMotionX;
        dest.mTrackBallMotionY = src.mTrackBallMotionY;
        dest.mExtraPush = src.mExtraPush;
    }
}
