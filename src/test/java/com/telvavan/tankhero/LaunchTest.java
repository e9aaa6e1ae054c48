/*
 * Drives the app's activity through Robolectric lifecycle steps and checks the native calls that
 * GameRule records. The first test checks the order of those calls, and checks that the count of
 * game loop updates stops while the activity is paused and grows again after it resumes. The
 * second test builds a GameManager directly and checks that two resumes in a row still end in a
 * single shutdown.
 */
package com.telvavan.tankhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Rule
    public GameRule game = new GameRule();

    @Test
    public void gameLoopFollowsTheActivityLifecycle() throws Exception
    {
        ActivityController<Application> controller = game.start();
        assertEquals("applicationInit", GameRule.nativeCalls().get(0));

        // A second or more of the game loop, at one update every 32 ms
        GameRule.await(() -> GameRule.updates().size() >= 31);
        assertEquals("nativeGameInit", GameRule.nativeCalls().get(1));

        controller.pause();
        assertTrue(GameRule.nativeCalls().contains("nativeGamePause"));
        int pausedAt = GameRule.updates().size();
        // At one update every 32 ms, 200 ms would allow about six updates, so an unchanged count
        // shows that the loop stopped.
        Thread.sleep(200);
        assertEquals(pausedAt, GameRule.updates().size());

        controller.resume();
        GameRule.await(() -> GameRule.updates().size() > pausedAt + 3);
        assertTrue(GameRule.nativeCalls().contains("nativeGameResume"));

        controller.pause().stop().destroy();
        List<String> calls = GameRule.nativeCalls();
        // The game must shut down before the application, and these must be the last two calls
        // recorded.
        assertEquals("nativeGameShutdown", calls.get(calls.size() - 2));
        assertEquals("applicationShutdown", calls.get(calls.size() - 1));
    }

    @Test
    public void aSecondResumeWithoutAPauseKeepsTheOneGameThread()
    {
        game.start();
        GameManager manager = new GameManager(new InputManager());
        manager.onResume();
        manager.onResume();
        manager.onDestroy();
        // A second game thread started by the extra resume would add a second nativeGameShutdown
        // when the manager is destroyed.
        assertEquals(1, GameRule.nativeCalls().stream().filter("nativeGameShutdown"::equals).count());
    }
}
