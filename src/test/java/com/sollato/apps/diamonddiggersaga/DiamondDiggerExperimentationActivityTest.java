/*
 * Starts DiamondDiggerExperimentationActivity under Robolectric and checks the layout it builds,
 * the splash view's drawing, and how PlatformProxy's private methods act on the activity. start is
 * shared with AdTruthTest. Splash removal runs on the game thread, so tests call finishGameThread
 * before looking at the layout.
 */
package com.sollato.apps.diamonddiggersaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.king.phoenix.toolbelt.email.NativeEmailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DiamondDiggerExperimentationActivityTest
{
	static DiamondDiggerExperimentationActivity start()
	{
		return Robolectric.buildActivity(DiamondDiggerExperimentationActivity.class).setup().get();
	}

	/** Calls one of PlatformProxy's private methods, as the engine does through JNI. */
	static Object callProxy(DiamondDiggerExperimentationActivity activity, String name, Object... args) throws Exception
	{
		Constructor<PlatformProxy> constructor = PlatformProxy.class.getDeclaredConstructor(DiamondDiggerExperimentationActivity.class);
		constructor.setAccessible(true);
		// Methods are matched by name only, not by parameter count. Each call builds a new proxy,
		// so no proxy state carries from one call to the next.
		for (Method method : PlatformProxy.class.getDeclaredMethods())
		{
			if (method.getName().equals(name))
			{
				method.setAccessible(true);
				return method.invoke(constructor.newInstance(activity), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void finishGameThread(DiamondDiggerExperimentationActivity activity) throws Exception
	{
		// The game thread is a single-thread executor, so this latch opens only after every task
		// queued before it has run. The wait is limited to 5 seconds; the main looper is then
		// idled so work posted back to it runs.
		CountDownLatch done = new CountDownLatch(1);
		activity.runOnGameThread(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLaysSplashOverGameViewAndPrintsHashKeys() throws Exception
	{
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg);
		// The signature has to be set before start, because the activity prints its hash keys
		// while starting.
		info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		PrintStream out = System.out;
		// System.out is swapped to capture what start prints, and restored in finally even if
		// start throws.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		DiamondDiggerExperimentationActivity activity;
		try
		{
			activity = start();
		}
		finally
		{
			System.setOut(out);
		}
		ViewGroup layout = activity.getViewGroup();
		assertEquals(2, layout.getChildCount());
		assertSame(activity.getGameView(), layout.getChildAt(0));
		assertEquals("SplashView", layout.getChildAt(1).getClass().getSimpleName());
		assertSame(activity, NativeEmailView.mActivity);
		// SHA-1 of the bytes 1, 2, 3, in Base64.
		assertTrue(printed.toString(), printed.toString().contains("Hash Key: cDeAcZjCKn0rCAc3HXY3eahP388="));
	}

	@Test
	public void splashIsRemovedThroughGameThreadOnceAndShownAgain() throws Exception
	{
		DiamondDiggerExperimentationActivity activity = start();
		ViewGroup layout = activity.getViewGroup();
		View splash = layout.getChildAt(1);

		callProxy(activity, "removeSplashScreen");
		finishGameThread(activity);
		assertNull(splash.getParent());
		assertEquals(1, layout.getChildCount());

		// A second removal is harmless: the game view stays as the only child.
		callProxy(activity, "removeSplashScreen");
		finishGameThread(activity);
		assertEquals(1, layout.getChildCount());

		// showSplashScreen puts the same splash object back at index 1 directly, without going
		// through the game thread.
		callProxy(activity, "showSplashScreen");
		assertSame(splash, layout.getChildAt(1));
	}

	@Test
	public void splashDrawsGradientAndLogoScaledByOrientation()
	{
		View splash = start().getViewGroup().getChildAt(1);
		// The logo is 200x100: landscape makes its height 40% of the view, portrait its width 50%.
		String[][] cases = { { "400", "200", "(120.0,60.0) with height=80.0 and width=160.0" }, { "200", "400", "(50.0,175.0) with height=50.0 and width=100.0" } };
		// The logo is centred. Landscape 400x200 gives height 80 and width 160 at ((400-160)/2,
		// (200-80)/2) = (120, 60). Portrait 200x400 gives width 100 and height 50 at (50,
		// (400-50)/2) = (50, 175).
		for (String[] c : cases)
		{
			int width = Integer.parseInt(c[0]), height = Integer.parseInt(c[1]);
			// The view is laid out at each size before drawing, so its width and height match the
			// canvas.
			splash.layout(0, 0, width, height);
			Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
			splash.draw(canvas);
			String drawn = shadowOf(canvas).getDescription();
			assertTrue(drawn, drawn.contains("orange_gradient_background at (0.0,0.0) with height=" + height + ".0 and width=" + width + ".0"));
			assertTrue(drawn, drawn.contains("loading_logo at " + c[2]));
		}
	}

	@Test
	public void targetFpsReachesActivityAndMainActivityIsHandedBack() throws Exception
	{
		DiamondDiggerExperimentationActivity activity = start();
		callProxy(activity, "setTargetFps", 30);
		// The proxy passes the rate on to GameActivity.setTargetFps, which logs it under the
		// GameActivity tag.
		assertTrue(ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(l -> l.msg.equals("setTargetFps 30")));
		assertSame(activity, callProxy(activity, "getMainActivity"));
	}
}
