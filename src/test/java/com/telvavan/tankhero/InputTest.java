/*
 * Tests InputManager both through the Application activity's dispatch methods and on its own.
 * Activity tests send touch, trackball, key and sensor events, then read the fields the game saw
 * from the nativeGameUpdate lines that GameRule.updatesAfter collects after the action. Direct
 * tests fill and drain the input buffer with getBufferedInput. The input method is static state,
 * so the tests switch it through InputManager and restore touchscreen after each.
 */
package com.telvavan.tankhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
    @Rule
    public GameRule game = new GameRule();

    @After
    public void restoreInputMethod()
    {
        // Without this a test that chose trackball or tilt would change how the next test's
        // activity takes input.
        InputManager.setInputMethod(InputManager.INPUT_METHOD_TOUCHSCREEN);
    }

    /** A touch event with one pointer per coordinate pair; pointer i has id i. */
    private static MotionEvent touch(int action, float... xy)
    {
        // Each x,y pair makes one pointer; for example (10, 20, 100, 200) makes two pointers with
        // ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static int pointerAction(int action, int index)
    {
        // Puts the pointer index above the action bits; ACTION_POINTER_DOWN for index 1 gives 5 |
        // (1 << 8) = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /**
     * True when any update line contains the text as a substring.
     */
    private static boolean any(List<String> updates, String text)
    {
        for (String update : updates)
        {
            if (update.contains(text))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void touchFillsTwoPointerSetsAndDropsTheThird()
    {
        Application activity = game.start().get();

        assertTrue(any(GameRule.updatesAfter(() -> activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20))), " down=10,20"));
        assertTrue(any(GameRule.updatesAfter(() -> activity.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 10, 20, 100, 200))), " down2=100,200"));
        List<String> moved = GameRule.updatesAfter(() -> activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 101, 201, 301, 401)));
        assertTrue(any(moved, " motion=11,21") && any(moved, " motion2=101,201"));
        // The third pointer's coordinates appear in no update, so only two pointer sets are
        // filled.
        assertFalse(any(moved, "301"));
        // A third pointer going down is dropped the same way.
        assertFalse(any(GameRule.updatesAfter(() -> activity.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 2), 11, 21, 101, 201, 302, 402))), "302"));
        // Lifting pointer index 1 reports its coordinates as the second set's up.
        assertTrue(any(GameRule.updatesAfter(() -> activity.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), 11, 21, 102, 202))), " up2=102,202"));
        assertTrue(any(GameRule.updatesAfter(() -> activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22))), " up=12,22"));
    }

    @Test
    public void trackballIsTakenOnlyAsTheInputMethod()
    {
        Application activity = game.start().get();
        // A relative trackball roll of 0.5 across and -0.25 down.
        MotionEvent roll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -0.25f, 0);

        // Under touchscreen the activity does not consume the roll and the game gets no trackball
        // motion.
        assertFalse(any(GameRule.updatesAfter(() -> assertFalse(activity.dispatchTrackballEvent(roll))), "trackball="));

        InputManager.setInputMethod(InputManager.INPUT_METHOD_TRACKBALL);
        // Once trackball is the method the roll is consumed and reported with two decimals.
        assertTrue(any(GameRule.updatesAfter(() -> assertTrue(activity.dispatchTrackballEvent(roll))), " trackball=0.50,-0.25"));
        MotionEvent release = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        // Releasing the trackball is reported as a push.
        assertTrue(any(GameRule.updatesAfter(() -> assertTrue(activity.dispatchTrackballEvent(release))), " push"));
    }

    @Test
    public void keysGiveUnitMotionReleaseAsPushAndBack()
    {
        Application activity = game.start().get();
        // Each row is a key code with the x and y motion the test expects: arrows and WASD give
        // unit steps.
        int[][] keys = {
                {KeyEvent.KEYCODE_DPAD_UP, 0, -1}, {KeyEvent.KEYCODE_W, 0, -1},
                {KeyEvent.KEYCODE_DPAD_DOWN, 0, 1}, {KeyEvent.KEYCODE_S, 0, 1},
                {KeyEvent.KEYCODE_DPAD_LEFT, -1, 0}, {KeyEvent.KEYCODE_A, -1, 0},
                {KeyEvent.KEYCODE_DPAD_RIGHT, 1, 0}, {KeyEvent.KEYCODE_D, 1, 0}};
        for (int[] key : keys)
        {
            // The key press is not consumed, yet it gives motion; for W the update carries "
            // trackball=0.00,-1.00".
            List<String> held = GameRule.updatesAfter(() -> assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0]))));
            assertTrue(any(held, String.format(" trackball=%d.00,%d.00", key[1], key[2])));
            assertFalse(any(held, " push"));
            // Releasing the key, not pressing it, gives the push.
            assertTrue(any(GameRule.updatesAfter(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key[0]))), " push"));
        }
        // The back key is reported as extra=1.
        assertTrue(any(GameRule.updatesAfter(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))), " extra=1"));
    }

    private static ShadowSensorManager addTiltSensors()
    {
        // The shadow sensor manager starts with no sensors; tilt needs both these types present.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return shadow;
    }

    @Test
    public void tiltRegistersWhileChosenAndSmoothsMotion()
    {
        ShadowSensorManager sensors = addTiltSensors();
        org.robolectric.android.controller.ActivityController<Application> controller = game.start();
        // A start under touchscreen registers no sensor listener.
        assertTrue(sensors.getListeners().isEmpty());

        InputManager.setInputMethod(InputManager.INPUT_METHOD_TILT);
        // One listener serves both sensors once tilt is chosen.
        assertEquals(1, sensors.getListeners().size());
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Flat and facing north: no pitch or roll, so only the 0.7 radian offset shows, averaged
        // with the two empty samples: -(0 + 0.7) * 50 / 3
        List<String> tilted = GameRule.updatesAfter(() -> {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {0, 20, -40}).build());
        });
        // The update list is the failure message, so a mismatch shows what the game received.
        assertTrue(tilted.toString(), any(tilted, ",-11.67"));

        // Pausing drops the listener and resuming adds it back while tilt stays chosen.
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        assertEquals(1, sensors.getListeners().size());

        // Leaving tilt unregisters the listener.
        InputManager.setInputMethod(InputManager.INPUT_METHOD_TOUCHSCREEN);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void startDetectsTheInputHardware()
    {
        // These qualifiers give a QWERTY keyboard and trackball navigation for detection at start.
        RuntimeEnvironment.setQualifiers("qwerty-trackball");
        // The first activity runs through its whole lifecycle before the second start.
        game.start().pause().stop().destroy();
        assertTrue(InputManager.isTrackballSupported());
        assertFalse(InputManager.isHardwareDPadSupported());
        assertTrue(InputManager.isKeyboardSupported());
        assertFalse(InputManager.isTiltSupported());
        assertTrue(InputManager.isDistinctMTouchSupported());

        // The second start has no keys, a D-pad and both tilt sensors; with the model set the test
        // expects distinct multitouch to be reported unsupported.
        RuntimeEnvironment.setQualifiers("nokeys-dpad");
        addTiltSensors();
        ShadowBuild.setModel("Nexus One");
        game.start();
        assertFalse(InputManager.isTrackballSupported());
        assertTrue(InputManager.isHardwareDPadSupported());
        assertFalse(InputManager.isKeyboardSupported());
        assertTrue(InputManager.isTiltSupported());
        assertFalse(InputManager.isDistinctMTouchSupported());
    }

    @Test
    public void getBufferedInputHandsOverEveryFieldAndEmptiesTheBuffer() throws Exception
    {
        // Built without an activity; the private buffer is reached by reflection to fill every
        // field.
        InputManager manager = new InputManager();
        Field bufferField = InputManager.class.getDeclaredField("mInputBuffer");
        bufferField.setAccessible(true);
        InputBuffer source = (InputBuffer) bufferField.get(manager);
        InputBuffer expected = new InputBuffer();
        int value = 7;
        // Booleans become true and numbers take distinct values from 7 up, so a field copied to
        // the wrong place shows; the first int gets 7, a following float 8.0.
        for (Field field : InputBuffer.class.getFields())
        {
            Object set = field.getType() == boolean.class ? (Object) true
                    : field.getType() == int.class ? (Object) value++ : (Object) (float) value++;
            field.set(source, set);
            field.set(expected, set);
        }

        InputBuffer handed = new InputBuffer();
        // The first call should copy every field; the second should get only the defaults of a new
        // buffer, showing the first call emptied it.
        manager.getBufferedInput(handed);
        InputBuffer emptied = new InputBuffer();
        manager.getBufferedInput(emptied);
        InputBuffer fresh = new InputBuffer();
        for (Field field : InputBuffer.class.getFields())
        {
            assertEquals(field.getName(), field.get(expected), field.get(handed));
            assertEquals(field.getName(), field.get(fresh), field.get(emptied));
        }
    }

    @Test
    public void firstPointerEventsWhileItsUpIsPendingGoToTheSecondSet()
    {
        InputManager manager = new InputManager();
        // The first pointer's up stays pending in the buffer, so the down and move that follow
        // before a read go to the second set while the up keeps x 5.
        manager.onMotionEvent(touch(MotionEvent.ACTION_UP, 5, 6));
        manager.onMotionEvent(touch(MotionEvent.ACTION_DOWN, 7, 8));
        manager.onMotionEvent(touch(MotionEvent.ACTION_MOVE, 9, 10));
        InputBuffer input = new InputBuffer();
        manager.getBufferedInput(input);

        assertTrue(input.mUp && !input.mDown && !input.mMotion);
        assertEquals(5, input.mUpX);
        assertTrue(input.mDown2 && input.mMotion2);
        assertEquals(7, input.mDownX2);
        assertEquals(10, input.mMotionY2);
    }
}
