/*
 * Turns Android touch, trackball, key and orientation-sensor events into fields of a shared
 * InputBuffer that a consumer drains each time it calls getBufferedInput. Event handlers route to
 * private update methods that write the buffer while holding mAccessLock. getBufferedInput copies
 * and resets the buffer under the same lock, so a read never sees half of an update. Input method
 * selection and capability flags live in static fields. init must run first, because it stores the
 * SensorManager and the instance that the tilt listener writes into. Choosing the tilt method
 * registers accelerometer and magnetic listeners, and onPause and onResume unregister and
 * re-register them.
 */
package com.telvavan.tankhero;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

/**
 * 
 * Manages input method, handles user's input and stores them in buffer.
 *
 */
public class InputManager {

    /**
     * Input method codes passed to setInputMethod; in this class only INPUT_METHOD_TILT changes
     * behaviour, by switching the sensor listener on or off.
     */
    public static final int INPUT_METHOD_TOUCHSCREEN = 1;
    public static final int INPUT_METHOD_TRACKBALL = 2;
    public static final int INPUT_METHOD_DPAD = 3;
    public static final int INPUT_METHOD_KEYBOARD = 4;
    public static final int INPUT_METHOD_TILT = 5;
    /**
     * Value stored in mExtraPush when the back key is pressed.
     */
    private static final int BUTTON_EXTRA_BACK = 1;
    private static boolean isTrackballSupported;
    private static boolean isHardwareDPadSupported;
    private static boolean isKeyboardSupported;
    private static boolean isDistinctMultitouchSupported;
    private static boolean isTiltSupported;
    /**
     * Held state of up, down, left and right at indices 0 to 3. Being static, it is shared by all
     * instances. A trackball push is raised only when all four are clear.
     */
    private static boolean[] dpadPushed;
    private static int inputMethod;
    private static SensorEventListener mSensorListener;
    private static boolean mSensorRegistered;
    private static SensorManager mSensorManager;
    /**
     * Instance the tilt listener writes into; it is set by init, which must run before the
     * listener is registered.
     */
    private static InputManager mInstance;
    /**
     * Guards every read and write of mInputBuffer.
     */
    private Object mAccessLock;
    private InputBuffer mInputBuffer;

    static {
        dpadPushed = new boolean[4];
        inputMethod = INPUT_METHOD_TOUCHSCREEN;
        // A single listener object serves both sensors and every registration.
        mSensorListener = new TiltSensorListener();
    }

    public InputManager() {
        mAccessLock = new Object();
        mInputBuffer = new InputBuffer();
    }

    // TILT sensor based input handler
    static class TiltSensorListener implements SensorEventListener {
        /**
         * Converts orientation radians into the units stored in the trackball fields; 0.1 rad of
         * tilt becomes 5.
         */
        private final static float ORIENTATION_VALUE_SCALE = 50.0f;
        private boolean mAccelValuesExist = false;
        private boolean mMagValuesExist = false;
        private float[] mAccelValues = new float[3];
        private float[] mMagValues = new float[3];
        private float[] mRotationMatrix = new float[16];
        private float[] mOrientation = new float[3];
        /**
         * A ring of the three most recent X and Y results, written at mMotionValIndex. Slots start
         * at zero, so the first two averages are damped; for example, a first reading of 12
         * averages to 4.
         */
        private float[] mMotionXValues = {0.0f, 0.0f, 0.0f};
        private float[] mMotionYValues = {0.0f, 0.0f, 0.0f};
        private int mMotionValIndex = 0;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    mAccelValues[0] = event.values[0];
                    mAccelValues[1] = event.values[1];
                    mAccelValues[2] = event.values[2];
                    mAccelValuesExist = true;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mMagValues[0] = event.values[0];
                    mMagValues[1] = event.values[1];
                    mMagValues[2] = event.values[2];
                    mMagValuesExist = true;
                    break;
                default:
                    break;
            }

            // A result is produced only once both a fresh accelerometer reading and a fresh
            // magnetic reading have arrived. The flags are cleared afterwards, so the next result
            // waits for a new pair.
            if (mAccelValuesExist && mMagValuesExist) {
                // getRotationMatrix combines the gravity and geomagnetic vectors. getOrientation
                // then yields azimuth, pitch and roll in radians; pitch drives X and roll drives
                // Y.
                SensorManager.getRotationMatrix(mRotationMatrix, null, mAccelValues,
                        mMagValues);
                SensorManager.getOrientation(mRotationMatrix, mOrientation);

                mMotionXValues[mMotionValIndex] = -mOrientation[1]
                        * ORIENTATION_VALUE_SCALE;
                // Roll is shifted by 0.7 rad, so a device rolled to -0.7 rad yields Y of 0. A roll
                // of -0.5 gives -(0.2)*50 = -10, and a pitch of -0.2 gives an X of 10.
                mMotionYValues[mMotionValIndex] = -(mOrientation[2] + 0.7f)
                        * ORIENTATION_VALUE_SCALE;
                // Advances the ring position through 0, 1, 2 and back to 0.
                mMotionValIndex = (mMotionValIndex + 1) % 3;

                // Average the last three samples to smooth the tilt motion
                float xVal = 0.0f;
                float yVal = 0.0f;
                for (int i = 0; i < 3; i++) {
                    xVal += mMotionXValues[i];
                    yVal += mMotionYValues[i];
                }

                // Tilt reuses the trackball motion fields, so the consumer reads tilt and
                // trackball input the same way.
                mInstance.updateTrackballMotion(xVal / 3, yVal / 3);

                mAccelValuesExist = false;
                mMagValuesExist = false;
            }
        }
    }

    /**
     * Handles MotionEvent.
     */
    public void onMotionEvent(MotionEvent event) {
        // The masked action selects the case. For pointer down and pointer up, the high bits of
        // the action carry the index of the pointer that changed.
        int action = event.getAction();
        int pointerIndex;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                updateDown(event.getX(0), event.getY(0), 0, event.getPointerId(0));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // For example, a second finger landing gives index 1 here, so its coordinates go
                // to the second slot.
                pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                updateDown(event.getX(pointerIndex), event.getY(pointerIndex), pointerIndex, event.getPointerId(pointerIndex));
                break;
            case MotionEvent.ACTION_UP:
                updateUp(event.getX(0), event.getY(0), 0, event.getPointerId(0));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                updateUp(event.getX(pointerIndex), event.getY(pointerIndex), pointerIndex, event.getPointerId(pointerIndex));
                break;
            case MotionEvent.ACTION_MOVE:
                // Every pointer in a move event is passed on, but the update methods drop indices
                // above 1, so only two fingers are tracked.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    updateMotion(event.getX(i), event.getY(i), i, event.getPointerId(i));
                }
                break;
            default:
        }
    }

    /**
     * Handles TrackballEvent.
     */
    public void onTrackballEvent(MotionEvent event) {
        // Trackball move deltas are written straight to the motion fields, and an ACTION_UP from
        // the trackball is recorded as a push.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                updateTrackballMotion(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                updateTrackballPush();
        }
    }

    /**
     * Handles KeyEvent.
     */
    public void onKeyEvent(KeyEvent event) {
        // Arrow keys and WASD set a held flag and write a unit direction into the trackball
        // fields, with Y growing downward. Releasing a key only clears its flag, so the last
        // direction stays in the buffer until it is read.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_W:
                        dpadPushed[0] = true;
                        updateTrackballMotion(0, -1);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_S:
                        dpadPushed[1] = true;
                        updateTrackballMotion(0, 1);
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_A:
                        dpadPushed[2] = true;
                        updateTrackballMotion(-1, 0);
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_D:
                        dpadPushed[3] = true;
                        updateTrackballMotion(1, 0);
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        // The back key records BUTTON_EXTRA_BACK in mExtraPush without touching
                        // the direction state.
                        updateExtraButtonPush(BUTTON_EXTRA_BACK);
                    default:
                        break;
                }
                break;
            case KeyEvent.ACTION_UP:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_W:
                        dpadPushed[0] = false;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_S:
                        dpadPushed[1] = false;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_A:
                        dpadPushed[2] = false;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_D:
                        dpadPushed[3] = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // This check runs after every key event. Releasing the last held direction, or any key
        // event while no direction is held, marks a trackball push.
        if (!dpadPushed[0] && !dpadPushed[1] && !dpadPushed[2] && !dpadPushed[3]) {
            updateTrackballPush();
        }
    }

    /**
     * Initializes a InputManager instance and detect the input devices.
     */
    public static void init(Context context, InputManager inputManager) {
        // The sensor service and target instance are static, so a later init replaces them for
        // every instance.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorRegistered = false;
        mInstance = inputManager;

        List<Sensor> accelSensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        List<Sensor> magSensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        // Tilt needs both kinds of sensor because orientation is derived from gravity together
        // with the magnetic field.
        if (accelSensors != null && accelSensors.size() > 0 && magSensors != null && magSensors.size() > 0) {
            isTiltSupported = true;
        } else {
            isTiltSupported = false;
        }
    }

    /**
     * Registers TILT sensor listener.
     */
    private static void registerAccelerometer() {
        // The registered flag makes repeated calls do nothing and keeps the same listener from
        // being registered twice.
        if (!mSensorRegistered) {
            Sensor accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // Both sensors feed the one listener at game rate, and the listener tells them apart
            // by sensor type.
            mSensorManager.registerListener(mSensorListener, accelSensor, SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(mSensorListener, magSensor, SensorManager.SENSOR_DELAY_GAME);
            mSensorRegistered = true;
        }
    }

    /**
     * Unregisters TILT sensor listener.
     */
    private static void unregisterAccelerometer() {
        if (mSensorRegistered) {
            // Removes the shared listener from every sensor in one call.
            mSensorManager.unregisterListener(mSensorListener);
            mSensorRegistered = false;
        }
    }

    /**
     * Flushes the input buffer and registers the TILT sensor listener when
     * tilt input is selected.
     */
    public void onResume() {
        // Discards any input still buffered from before the pause, so it is not delivered after
        // resuming.
        mInputBuffer.Reset();
        if (inputMethod == INPUT_METHOD_TILT)
            registerAccelerometer();
    }

    /**
     * Unregisters the TILT sensor listener when tilt input is selected.
     */
    public void onPause() {
        if (inputMethod == INPUT_METHOD_TILT)
            unregisterAccelerometer();
    }

    /**
     * Only pointer indices 0 and 1 are stored; all others are dropped.
     */
    private void updateMotion(float motionX, float motionY, int pointerIndex, int pointerId) {
        if (pointerIndex > 1)
            return;

        synchronized (mAccessLock) {
            // When the first slot already holds an up that has not been consumed, an index-0 event
            // goes to the second slot instead of overwriting it. For example, if a finger lifts
            // and a new finger lands before the next getBufferedInput, the up stays in the first
            // slot and the new motion goes to the second.
            if (pointerIndex == 0 && mInputBuffer.mUp) {
                pointerIndex = 1;
            }
            if (pointerIndex == 0) {
                mInputBuffer.mMotionX = (int) motionX;
                mInputBuffer.mMotionY = (int) motionY;
                mInputBuffer.mMotion = true;
                mInputBuffer.mPointerId = pointerId;
            } else {
                mInputBuffer.mMotionX2 = (int) motionX;
                mInputBuffer.mMotionY2 = (int) motionY;
                mInputBuffer.mMotion2 = true;
                mInputBuffer.mPointerId2 = pointerId;
            }
        }
    }

    private void updateDown(float downX, float downY, int pointerIndex, int pointerId) {
        if (pointerIndex > 1)
            return;

        synchronized (mAccessLock) {
            // Same redirection as in updateMotion: a down that arrives after an unconsumed up in
            // the first slot is stored in the second slot.
            if (pointerIndex == 0 && mInputBuffer.mUp) {
                pointerIndex = 1;
            }
            if (pointerIndex == 0) {
                mInputBuffer.mDownX = (int) downX;
                mInputBuffer.mDownY = (int) downY;
                mInputBuffer.mDown = true;
                mInputBuffer.mPointerId = pointerId;
            } else {
                mInputBuffer.mDownX2 = (int) downX;
                mInputBuffer.mDownY2 = (int) downY;
                mInputBuffer.mDown2 = true;
                mInputBuffer.mPointerId2 = pointerId;
            }
        }
    }

    private void updateUp(float upX, float upY, int pointerIndex, int pointerId) {
        if (pointerIndex > 1)
            return;

        synchronized (mAccessLock) {
            // A second index-0 up within one read period lands in the second slot; any further up
            // overwrites that second slot.
            if (pointerIndex == 0 && mInputBuffer.mUp) {
                pointerIndex = 1;
            }
            if (pointerIndex == 0) {
                mInputBuffer.mUpX = (int) upX;
                mInputBuffer.mUpY = (int) upY;
                mInputBuffer.mUp = true;
                mInputBuffer.mPointerId = pointerId;
            } else {
                mInputBuffer.mUpX2 = (int) upX;
                mInputBuffer.mUpY2 = (int) upY;
                mInputBuffer.mUp2 = true;
                mInputBuffer.mPointerId2 = pointerId;
            }
        }
    }

    /**
     * The last write wins: several moves between reads leave only the newest values, not their
     * sum.
     */
    private void updateTrackballMotion(float motionX, float motionY) {
        synchronized (mAccessLock) {
            mInputBuffer.mTrackBallMotion = true;
            mInputBuffer.mTrackBallMotionX = motionX;
            mInputBuffer.mTrackBallMotionY = motionY;
        }
    }

    /**
     * The push is a latch; it is set here and cleared only by Reset.
     */
    private void updateTrackballPush() {
        synchronized (mAccessLock) {
            mInputBuffer.mTrackBallPush = true;
        }
    }

    private void updateExtraButtonPush(int button) {
        synchronized (mAccessLock) {
            // A later button replaces an earlier one within the same read period.
            mInputBuffer.mExtraPush = button;
        }
    }

    /**
     * Obtains accumulated user's input.
     *
     * @param dest Destination buffer to store user's input.
     */
    public void getBufferedInput(InputBuffer dest) {
        // Copy and Reset happen within one hold of the lock, so no event can land between them and
        // be lost; each stored event reaches at most one caller.
        synchronized (mAccessLock) {
            InputBuffer.copy(dest, mInputBuffer);
            mInputBuffer.Reset();
        }
    }

    /**
     * These capability flags are only stored for callers; nothing in this class detects trackball,
     * D-pad or keyboard hardware.
     */
    public static void setTrackballSupported(boolean value) {
        isTrackballSupported = value;
    }

    public static void setHardwareDPadSupported(boolean value) {
        isHardwareDPadSupported = value;
    }

    public static void setKeyboardSupported(boolean value) {
        isKeyboardSupported = value;
    }

    public static boolean isTrackballSupported() {
        return isTrackballSupported;
    }

    public static boolean isHardwareDPadSupported() {
        return isHardwareDPadSupported;
    }

    public static boolean isKeyboardSupported() {
        return isKeyboardSupported;
    }

    public static boolean isTiltSupported() {
        return isTiltSupported;
    }

    /**
     * Checks whether distinct multi-touch is supported. It is assumed to be
     * supported except on the device models listed below.
     */
    public static void checkDistinctMultitouch() {
        // Starts as supported; the listed model names, compared case-insensitively, turn it off.
        // Until this method runs, isDistinctMTouchSupported returns false.
        isDistinctMultitouchSupported = true;

        String model = Build.MODEL;
        if (model.equalsIgnoreCase("HTC Desire")
                || model.equalsIgnoreCase("Nexus One")
                || model.equalsIgnoreCase("HTC Legend")
                || model.equalsIgnoreCase("HTC Hero")
                || model.equalsIgnoreCase("HTC Magic")
                || model.equalsIgnoreCase("HTC Liberty")) {
            isDistinctMultitouchSupported = false;
        }
    }

    public static boolean isDistinctMTouchSupported() {
        return isDistinctMultitouchSupported;
    }

    /**
     * Obtains the currently selected input method.
     */
    public static int getInputMethod() {
        return inputMethod;
    }

    /**
     * Sets input method, register/unregister TILT sensor listener on demand.
     */
    public static void setInputMethod(int method) {
        // Choosing tilt registers the listeners at once, and any other method unregisters them;
        // either call does nothing if already in that state. init must have run so that the sensor
        // service is set.
        inputMethod = method;

        if (inputMethod == INPUT_METHOD_TILT)
            registerAccelerometer();
        else
            unregisterAccelerometer();
    }

}
