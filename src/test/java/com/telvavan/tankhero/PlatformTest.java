/*
 * Checks, under Robolectric, how the app picks an EGL context and config, hands renderer callbacks
 * to native code, reads assets, reports storage paths, opens links, detects devices and drives
 * ads. EGL10 and GL10 are faked with java.lang.reflect.Proxy handlers. The EGL fake records the
 * attribute arrays passed to it, so a test can check what the code asked for, and it offers fixed
 * configs whatever the request. Calls that the game makes from its own thread are replayed on a
 * new thread, and then the main looper is idled so that the UI work they posted runs.
 */
package com.telvavan.tankhero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.heavendevils.tankhero.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
    @Rule
    public GameRule game = new GameRule();

    /** An EGL config with red, green, blue, alpha, depth and stencil sizes. */
    static class Config extends EGLConfig
    {
        /**
         * Indexed in the order of SIZE_ATTRIBUTES, so sizes[i] answers a query for
         * SIZE_ATTRIBUTES[i], e.g. index 4 is the depth size.
         */
        final int[] sizes;

        Config(int... rgbads)
        {
            sizes = rgbads;
        }
    }

    private static final int[] SIZE_ATTRIBUTES = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
            EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};

    /** An EGL that offers the given configs to every request and records the requests. */
    private static EGL10 egl(List<int[]> requests, Config... offered)
    {
        return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "eglChooseConfig":
                    // In eglChooseConfig(display, attribList, configs, configSize, numConfig) the
                    // request is args[1], the output array is args[2] and the count is args[4].
                    // All offered configs are copied whatever was asked for, so picking among them
                    // is left to the chooser.
                    requests.add((int[]) args[1]);
                    System.arraycopy(offered, 0, (Object[]) args[2], 0, offered.length);
                    ((int[]) args[4])[0] = offered.length;
                    return true;
                // In eglGetConfigAttrib(display, config, attribute, value), the size at the
                // attribute's position in SIZE_ATTRIBUTES is written to value. Any other attribute
                // leaves value untouched and still reports success.
                case "eglGetConfigAttrib":
                    for (int i = 0; i < SIZE_ATTRIBUTES.length; i++)
                    {
                        if (SIZE_ATTRIBUTES[i] == (Integer) args[2])
                        {
                            ((int[]) args[3])[0] = ((Config) args[1]).sizes[i];
                        }
                    }
                    return true;
                case "eglCreateContext":
                    // In eglCreateContext(display, config, share, attribList) the list is recorded
                    // even when it is null, and no context is returned.
                    requests.add((int[]) args[3]);
                    return null;
                // Any other method, such as eglDestroyContext, answers false.
                default:
                    return false;
            }
        });
    }

    private static void setGlEsVersion(int version)
    {
        ConfigurationInfo info = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0 and 0x10000 means 1.0.
        info.reqGlEsVersion = version;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setDeviceConfigurationInfo(info);
    }

    @Test
    public void glEsVersionChoosesTheContextAndConfigs()
    {
        setGlEsVersion(0x20000);
        game.start().pause().stop().destroy();
        assertTrue(GraphicsManager.useES2Context());
        List<int[]> requests = new ArrayList<>();
        // createContext runs before chooseConfig, so requests.get(0) is the context list and
        // requests.get(1) is the config request.
        new ContextFactory().createContext(egl(requests), null, null);
        new ConfigChooser().chooseConfig(egl(requests, new Config(5, 6, 5, 0, 24, 8)), null);
        // 0x3098 is EGL_CONTEXT_CLIENT_VERSION, so ES 2 asks for a context with the list {client
        // version, 2, end}.
        assertArrayEquals(new int[] {0x3098, 2, EGL10.EGL_NONE}, requests.get(0));
        // Positions 12 and 13 of the config request hold EGL_RENDERABLE_TYPE and 4, which is
        // EGL_OPENGL_ES2_BIT.
        assertEquals(EGL10.EGL_RENDERABLE_TYPE, requests.get(1)[12]);
        assertEquals(4, requests.get(1)[13]);

        setGlEsVersion(0x10000);
        game.start();
        assertFalse(GraphicsManager.useES2Context());
        requests.clear();
        new ContextFactory().createContext(egl(requests), null, null);
        new ConfigChooser().chooseConfig(egl(requests, new Config(5, 6, 5, 0, 24, 8)), null);
        // With ES 1, no attribute list is passed for the context, and the config request ends at
        // position 12 without naming a renderable type.
        assertNull(requests.get(0));
        assertEquals(EGL10.EGL_NONE, requests.get(1)[12]);
    }

    @Test
    public void configChooserPrefers565ThenRelaxesStencilAlphaAndDepth()
    {
        // With the flag fixed to ES 1, the result depends only on the offered configs, which the
        // fake returns for every request.
        GraphicsManager.setUseES2Context(false);
        List<int[]> requests = new ArrayList<>();
        Config rgb565 = new Config(5, 6, 5, 0, 16, 0);
        // A 565 config wins over 8888, even though the 8888 config has more depth and stencil.
        assertSame(rgb565, new ConfigChooser().chooseConfig(egl(requests, new Config(8, 8, 8, 8, 24, 8), rgb565), null));
        Config deepDepth = new Config(5, 6, 5, 0, 24, 4);
        // Between two 565 configs, the one with 24-bit depth wins even though its stencil is
        // smaller.
        assertSame(deepDepth, new ConfigChooser().chooseConfig(egl(requests, new Config(5, 6, 5, 0, 16, 8), deepDepth), null));
        Config noAlpha = new Config(8, 8, 8, 0, 24, 0);
        // With no 565 config offered, 888 without alpha and with depth 24 wins over 8888 with
        // depth 16.
        assertSame(noAlpha, new ConfigChooser().chooseConfig(egl(requests, new Config(8, 8, 8, 8, 16, 0), noAlpha), null));
        Config noDepth = new Config(5, 6, 5, 0, 0, 0);
        // A 565 config with no depth at all is still taken when it is the only one.
        assertSame(noDepth, new ConfigChooser().chooseConfig(egl(requests, noDepth), null));
        // A 4444 config matches no preference, so the chooser gives null.
        assertNull(new ConfigChooser().chooseConfig(egl(requests, new Config(4, 4, 4, 4, 16, 0)), null));
    }

    @Test
    public void rendererAndContextReachTheNativeRenderer()
    {
        game.start();
        // glGetString(GL_RENDERER) answers "Test Renderer"; every other GL call answers null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") && (Integer) args[0] == GL10.GL_RENDERER ? "Test Renderer" : null);
        RendererImpl renderer = new RendererImpl();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 800, 480);
        renderer.onDrawFrame(gl);
        new ContextFactory().destroyContext(egl(new ArrayList<>()), null, null);

        assertEquals("Test Renderer", GraphicsManager.getRendererString());
        List<String> calls = GameRule.nativeCalls();
        // Counting from nativeRendererInit skips renderer calls recorded earlier, and the filter
        // drops other calls in between, so only the order of init, resize, draw and shutdown is
        // checked.
        int init = calls.indexOf("nativeRendererInit");
        assertEquals(List.of("nativeRendererInit", "nativeRendererResize 800x480", "nativeRendererDraw", "nativeRendererShutdown"),
                calls.stream().skip(init).filter(call -> call.startsWith("nativeRenderer")).toList());
    }

    @Test
    public void assetsAreReadFromTheApk() throws Exception
    {
        game.start();
        // The test asset in the source tree is the expected content of PNG asset 1.
        byte[] expected = Files.readAllBytes(Paths.get("src/test/assets/png/asset_1.png"));

        assertTrue(AssetFileManager.assetFileExists(AssetFileManager.ASSET_TYPE_PNG, 1));
        AssetFile asset = AssetFileManager.getAssetFile(AssetFileManager.ASSET_TYPE_PNG, 1);
        assertEquals(expected.length, asset.numBytes);
        byte[] read = new byte[asset.numBytes];
        ((ByteBuffer) asset.bytebuffer.duplicate().rewind()).get(read);
        assertArrayEquals(expected, read);

        // Larger than the 2 MB buffer: the buffer grows and holds it whole
        AssetFile big = AssetFileManager.getAssetFile(AssetFileManager.ASSET_TYPE_PNG, 3);
        assertEquals(2 * 1024 * 1024 + 3, big.numBytes);
        byte[] end = new byte[3];
        ((ByteBuffer) big.bytebuffer.duplicate().position(big.numBytes - 3)).get(end);
        assertEquals("end", new String(end));

        // PNG index 2 does not exist and type 99 is unknown. Both report no file and give an
        // AssetFile with zero bytes and a null buffer, not a null AssetFile.
        int[][] missing = {{AssetFileManager.ASSET_TYPE_PNG, 2}, {99, 1}};
        for (int[] typeAndIndex : missing)
        {
            assertFalse(AssetFileManager.assetFileExists(typeAndIndex[0], typeAndIndex[1]));
            AssetFile none = AssetFileManager.getAssetFile(typeAndIndex[0], typeAndIndex[1]);
            assertEquals(0, none.numBytes);
            assertNull(none.bytebuffer);
        }
    }

    @Test
    public void storagePathsAndState()
    {
        Application activity = game.start().get();
        assertEquals(activity.getFilesDir().getAbsolutePath(), FileManager.getInternalStoragePath());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), FileManager.getExternalStoragePath());
        // The shadow sets what Environment reports as the storage state, so readiness follows
        // MEDIA_MOUNTED and a removed card gives false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FileManager.isExternalStorageReady());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(FileManager.isExternalStorageReady());
    }

    /** Calls in from another thread, as the game does, then lets the UI thread run. */
    private static void fromGameThread(Runnable call) throws InterruptedException
    {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        // join waits for the call itself, and idling the main looper then runs whatever that call
        // posted to the UI thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void linksOpenTheirAddressesAndExitFinishes() throws Exception
    {
        Application activity = game.start().get();
        Object[][] links = {
                {(Runnable) Application::linkToTwitter, "https://twitter.com/intent/user?screen_name=example_studio"},
                {(Runnable) Application::linkToFacebook, "http://www.facebook.com/example.studio"},
                {(Runnable) Application::linkToGPlus, "https://plus.google.com/u/0/000000000000000000000"},
                {(Runnable) Application::linkToApp, "market://details?id=com.example.snakevsblock"},
                {(Runnable) Application::linkToPromo, "market://details?id=com.example.snakevsblock"}};
        for (Object[] link : links)
        {
            // The shadow hands out each started intent once, so every pass of the loop sees the
            // one intent its link opened.
            fromGameThread((Runnable) link[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link[1], started.getDataString());
        }

        assertFalse(activity.isFinishing());
        // Finishing shows up only after the posted work has run on the main looper.
        fromGameThread(Application::exitApplication);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unsupportedDeviceShowsTheErrorDialogAndGoesOn()
    {
        // The model is set before start so that the device check sees it when the activity is
        // created.
        ShadowBuild.setModel("HTC Wildfire");
        game.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Two updates show that the game loop still runs while the error dialog is up.
        GameRule.await(() -> GameRule.updates().size() >= 2);
    }

    @Test
    public void tabletMeansAnXlargeScreen()
    {
        // Each qualifier change is followed by a fresh start, and the flag is read after it:
        // xlarge gives true, large gives false.
        RuntimeEnvironment.setQualifiers("xlarge");
        game.start().pause().stop().destroy();
        assertTrue(Application.isTabletDevice());
        RuntimeEnvironment.setQualifiers("large");
        game.start();
        assertFalse(Application.isTabletDevice());
    }

    @Test
    public void dualScreenIsAskedOfSonysClassOn1024x912()
    {
        game.start().pause().stop().destroy();
        assertFalse(Application.isDualScreen());
        // At mdpi one dp is one pixel, so this screen is 1024x912; the default screen gives false.
        RuntimeEnvironment.setQualifiers("w1024dp-h912dp-mdpi");
        game.start();
        assertTrue(Application.isDualScreen());
    }

    @Test
    public void adsShowAndHideTheBannerAndShowInterstitials()
    {
        org.robolectric.android.controller.ActivityController<Application> controller = game.start();
        Application activity = controller.get();
        // Right after start the banner is not yet in the layout, but the "Ads" log shows that the
        // banner and the interstitial have each loaded an ad.
        assertNull(activity.findViewById(R.id.adView));
        assertEquals(List.of("banner loadAd", "interstitial loadAd"), GameRule.logs("Ads"));

        AdDriver.showBanner();
        View banner = activity.findViewById(R.id.adView);
        // showBanner places the adView under a FrameLayout and starts a TranslateAnimation on it,
        // and hideBanner detaches it again.
        assertTrue(banner.getParent() instanceof FrameLayout);
        assertTrue(banner.getAnimation() instanceof TranslateAnimation);
        AdDriver.hideBanner();
        assertNull(banner.getParent());

        AdDriver.showInterstitial();
        // Showing the interstitial logs the show and then a fresh load, so another is ready for
        // the next call.
        assertEquals(List.of("banner loadAd", "interstitial loadAd", "interstitial show", "interstitial loadAd"), GameRule.logs("Ads"));

        controller.pause().stop().destroy();
        AdDriver.showBanner();
        AdDriver.hideBanner();
        AdDriver.showInterstitial();
        // After destroy the three calls change nothing: the banner stays detached and no log line
        // is added.
        assertNull(banner.getParent());
        assertEquals(4, GameRule.logs("Ads").size());

        // A banner without an interstitial: showInterstitial shows nothing
        Activity bannerOnly = Robolectric.buildActivity(Activity.class).setup().get();
        bannerOnly.setContentView(R.layout.main);
        // Null as the third argument leaves out the interstitial, so only a banner load is logged,
        // at index 4 after the earlier four lines.
        AdDriver.onCreate(bannerOnly, R.id.adView, null);
        AdDriver.showInterstitial();
        AdDriver.onDestroy();
        assertEquals("banner loadAd", GameRule.logs("Ads").get(4));
        assertEquals(5, GameRule.logs("Ads").size());
    }
}
