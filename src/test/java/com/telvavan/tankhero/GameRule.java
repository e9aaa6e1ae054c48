package com.telvavan.tankhero;

import static org.junit.Assert.assertTrue;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the Application activity as the host does, reads what the native stand-in was called
 * with, and destroys every activity it started after the test, so no game thread outlives it.
 */
public class GameRule extends ExternalResource
{
    private final List<ActivityController<Application>> mControllers = new ArrayList<>();

    public ActivityController<Application> start()
    {
        // setup() takes the activity through create, start and resume.
        ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
        mControllers.add(controller);
        return controller;
    }

    @Override
    protected void after()
    {
        for (ActivityController<Application> controller : mControllers)
        {
            // A test may already have destroyed its activity; that one is skipped.
            if (!controller.get().isDestroyed())
            {
                controller.destroy();
            }
        }
    }

    public static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<>();
        // Copied first because the game thread may still be logging.
        for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag(tag)))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> nativeCalls()
    {
        return logs("NativeLibrary");
    }

    public static List<String> updates()
    {
        List<String> updates = new ArrayList<>();
        for (String call : nativeCalls())
        {
            if (call.startsWith("nativeGameUpdate"))
            {
                updates.add(call);
            }
        }
        return updates;
    }

    /**
     * Runs the action and returns the game updates from then on, waiting for two of them, so the
     * second at least was made after the action.
     */
    public static List<String> updatesAfter(Runnable action)
    {
        int before = updates().size();
        action.run();
        await(() -> updates().size() >= before + 2);
        List<String> all = updates();
        // A view of this fresh copy, so later logging can't change it.
        return all.subList(before, all.size());
    }

    /** Waits up to five seconds for the condition, running the main looper meanwhile. */
    public static void await(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            // Runs posted main-thread work, such as billing callbacks, that would otherwise never
            // run.
            ShadowLooper.idleMainLooper();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        // Checked once more, so a condition that came true at the deadline still passes.
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
