/*
 * Does the native engine's part for the README's start: it starts the real activity under
 * Robolectric, then calls the project's code the way the engine does through JNI. Options:
 * --fps N, --url URL (for AdTruth.firstStart), --video URL and --asset NAME (videos to request;
 * NAME is a file in the assets folder), --placement N (exit button placement bits), --uri URI
 * (for internalGoToURI), --post URL (for internalPostURI, a server on this machine), --signature
 * HEX (the bytes of the package's signing certificate, which the installer gives on a device).
 * A request that answers handle 0 is reported, and the calls that need that video are left out.
 * Robolectric's MediaPlayer plays no real media: as the host's part, the example tells it each
 * video's duration and size, and sends the buffering updates that a network stream would.
 */
package com.sollato.apps.diamonddiggersaga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belleria.BelleRiaSDK;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs as a Robolectric test so that a real activity, looper and media shadows exist, while main
 * below lets it be started from the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample
{
	/**
	 * Runs the test below through JUnitCore in this JVM. The runner builds the test class itself,
	 * so the options are handed over in a system property, joined by newlines. Each failure's
	 * trace is printed, and the exit status is 0 only when the test passes.
	 */
	public static void main(String[] args)
	{
		System.setProperty("engine.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(EngineExample.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Returns the value after the last "--name" among the options, or the given default. A flag
	 * given as the final argument has no value and is ignored. With no options the split yields
	 * one empty string, so the default comes back. Example: "--fps 60 --fps 24" gives 24.
	 */
	private static String option(String name, String value)
	{
		String[] args = System.getProperty("engine.args", "").split("\n");
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals("--" + name)) value = args[i + 1];
		return value;
	}

	/**
	 * Invokes the first method declared directly on the class (not an inherited one) whose name
	 * and parameter count match, private ones included. Passing a Class calls a static method, and
	 * invoke ignores the receiver. Argument types are not compared, so among same-arity overloads
	 * the pick depends on getDeclaredMethods order.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception
	{
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getDeclaredMethods())
		{
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
			{
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void engine() throws Exception
	{
		// Sends android.util.Log output to the console, so the log lines of the SDK and the
		// activity appear among the example's own lines.
		ShadowLog.stream = System.out;
		// The signature must be in the package info before the activity is built, because starting
		// the activity prints hash keys computed from it. Signature reads the option as hex
		// characters.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.signatures = new Signature[] { new Signature(option("signature", "cafe01")) };
		DiamondDiggerExperimentationActivity activity = Robolectric.buildActivity(DiamondDiggerExperimentationActivity.class).setup().get();
		// Child 0 is the game view and child 1 is the splash laid over it.
		System.out.println("Activity started: " + activity.getViewGroup().getChildCount() + " views, top one " + activity.getViewGroup().getChildAt(1).getClass().getSimpleName());

		// PlatformProxy's constructor is not public, so it is opened by reflection, as its methods
		// are through call.
		Constructor<PlatformProxy> constructor = PlatformProxy.class.getDeclaredConstructor(DiamondDiggerExperimentationActivity.class);
		constructor.setAccessible(true);
		PlatformProxy proxy = constructor.newInstance(activity);
		call(proxy, "removeSplashScreen");
		// removeSplashScreen hands its work to the game thread. GameActivity runs that thread as a
		// single-thread executor, so a task queued afterwards runs only once the earlier one has
		// finished. The latch waits for that, and idling the main looper then runs anything the
		// game thread posted back.
		CountDownLatch done = new CountDownLatch(1);
		activity.runOnGameThread(done::countDown);
		done.await();
		idle(0);
		System.out.println("After removeSplashScreen: " + activity.getViewGroup().getChildCount() + " view(s)");
		call(proxy, "showSplashScreen");
		System.out.println("After showSplashScreen: top view " + activity.getViewGroup().getChildAt(activity.getViewGroup().getChildCount() - 1).getClass().getSimpleName());
		// Integer.parseInt throws on a non-numeric --fps, which ends the test before any SDK call.
		call(proxy, "setTargetFps", Integer.parseInt(option("fps", "30")));
		System.out.println("getMainActivity is the activity: " + (call(proxy, "getMainActivity") == activity));

		AdTruth adTruth = new AdTruth(activity);
		// Creating AdTruth adds a hidden WebView as the layout's last child, which is why the last
		// child is read back below.
		adTruth.firstStart(option("url", "http://localhost/adtruth"));
		idle(0);
		android.webkit.WebView webView = (android.webkit.WebView) activity.getViewGroup().getChildAt(activity.getViewGroup().getChildCount() - 1);
		System.out.println("AdTruth WebView: visibility " + webView.getVisibility() + ", JavaScript " + webView.getSettings().getJavaScriptEnabled() + ", loaded " + shadowOf(webView).getLastLoadedUrl());

		video(activity);
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Prints each dialog that is still showing as [A+B], listing the children of its content view
	 * in order. The set drops repeats, because Robolectric's list of shown dialogs can name a
	 * dialog more than once and also keeps dismissed ones.
	 */
	private static void printLayers()
	{
		StringBuilder layers = new StringBuilder();
		for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs()))
		{
			if (!dialog.isShowing()) continue;
			ViewGroup content = dialog.findViewById(android.R.id.content);
			for (int i = 0; i < content.getChildCount(); i++)
				layers.append(i == 0 ? " [" : "+").append(content.getChildAt(i).getClass().getSimpleName());
			layers.append(']');
		}
		System.out.println("Layers shown:" + (layers.length() == 0 ? " none" : layers));
	}

	/**
	 * internalQueryInt is an instance method, hence the object. It answers a long with the size in
	 * its upper 32 bits, so 640L << 32 shifts back to 640. Selector 0 asks for the width and
	 * selector 1 for the height.
	 */
	private static void printQueries(int handle) throws Exception
	{
		BelleRiaSDK sdk = new BelleRiaSDK();
		System.out.println("Video " + handle + ": status " + call(BelleRiaSDK.class, "internalGetVideoStatus", handle)
			+ ", duration " + call(BelleRiaSDK.class, "internalGetVideoDuration", handle)
			+ ", position " + call(BelleRiaSDK.class, "internalGetVideoPosition", handle)
			+ ", volume " + call(BelleRiaSDK.class, "internalGetVideoVolume", handle)
			+ ", size " + ((long) call(sdk, "internalQueryInt", 0, handle) >> 32) + "x" + ((long) call(sdk, "internalQueryInt", 1, handle) >> 32));
	}

	private static boolean requested(String video, int handle)
	{
		if (handle == 0) System.out.println("Request for " + video + " answered 0: its calls are left out");
		return handle != 0;
	}

	/** The engine's use of the video and ad SDK, in the order the game makes its calls. */
	private static void video(DiamondDiggerExperimentationActivity activity) throws Exception
	{
		List<MediaPlayer> players = new ArrayList<>();
		// Every source that Robolectric prepares gets a 5000 ms duration and a 100 ms preparation
		// delay, so the idle(100) after the requests lets preparation finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 100));
		// Collects players in creation order, so index 0 belongs to the stream, which is requested
		// first. The size fields are set on each shadow so that size queries answer 640x360.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
		});

		call(BelleRiaSDK.class, "internalConfigure", activity, true, true);
		call(BelleRiaSDK.class, "internalOnStart");
		call(BelleRiaSDK.class, "internalOnResume");
		// A request answers its handle, or 0 when it fails. The stream is requested with 90 as its
		// third argument, and after preparing it stays pending until buffering reaches 100%.
		int stream = (int) call(BelleRiaSDK.class, "internalRequestVideo", option("video", "http://localhost/video.mp4"), false, 90);
		// The asset is addressed as a content URI under the package's own name.
		String assetUri = "content://" + activity.getPackageName() + "/" + option("asset", "placeholder.txt");
		int asset = (int) call(BelleRiaSDK.class, "internalRequestVideo", assetUri, false, 0);
		idle(100);
		boolean streamReady = requested("the stream", stream);
		boolean assetReady = requested("the asset", asset);
		if (streamReady)
		{
			// The shadow produces no buffering of its own, so the listener the SDK registered is
			// read from the player and fed 95 and then 100 percent. The first call leaves the
			// stream pending; the second makes it ready to play.
			MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(players.get(0), "mOnBufferingUpdateListener");
			buffering.onBufferingUpdate(players.get(0), 95);
			buffering.onBufferingUpdate(players.get(0), 100);
			printQueries(stream);
		}
		if (assetReady) printQueries(asset);
		// Handle 99 is never issued, so this line shows the default answers: failed status,
		// duration -1 and position 0.
		printQueries(99);
		if (streamReady)
		{
			// The position is boxed as a Long. invoke unboxes and only widens, so this matches a
			// long parameter and would be rejected for an int one.
			call(BelleRiaSDK.class, "internalSetVideoPosition", stream, 1000L);
			idle(0);
			System.out.println("Position after internalSetVideoPosition(1000): " + call(BelleRiaSDK.class, "internalGetVideoPosition", stream));

			// Orientation 2 makes playback request landscape, and stopping sets the request back
			// to unspecified.
			call(BelleRiaSDK.class, "internalSetOrientation", stream, 2);
			call(BelleRiaSDK.class, "internalPlayVideo", stream, 1);
			idle(0);
			printLayers();
			System.out.println("Requested orientation: " + activity.getRequestedOrientation());
			call(BelleRiaSDK.class, "internalUpdateVideoWindow", stream, 0, 0, 640, 360, false);
			call(BelleRiaSDK.class, "internalPauseVideo", stream);
			call(BelleRiaSDK.class, "internalResumeVideo", stream);
			// Lets half a second of the 5000 ms playback pass on the main looper before the stop.
			idle(500);
			call(BelleRiaSDK.class, "internalStopVideo", stream);
			idle(0);
			printLayers();
		}
		if (assetReady)
		{
			call(BelleRiaSDK.class, "internalPlayVideo", asset, 0);
			idle(0);
			printLayers();
			// Idles for the whole 5000 ms duration so the asset plays to its end before it is
			// released.
			idle(5000);
			call(BelleRiaSDK.class, "internalReleaseVideo", asset);
			idle(0);
			printLayers();
		}

		// With a first argument of 2, setComponentLayout's placement bits set the exit button's
		// gravity; the --placement value is passed on as given.
		int placement = Integer.parseInt(option("placement", "40"));
		BelleRiaSDK.setComponentLayout(2, false, false, false, placement, 0, 0, 0, 0, 0);
		// Ad ids and video handles come from one counter, so the ad video's handle is the ad id
		// plus one.
		int ad = (int) call(BelleRiaSDK.class, "internalRequestAd");
		call(BelleRiaSDK.class, "internalSetCurrentAd", ad);
		int adVideo = (int) call(BelleRiaSDK.class, "internalRequestVideo", assetUri, false, 0);
		idle(100);
		if (requested("the ad video", adVideo))
		{
			call(BelleRiaSDK.class, "internalPlayVideo", adVideo, 1);
			idle(0);
			// The exit button is visible only when three things hold: component 4 is shown,
			// internalShowExitButton is true, and the component layout's third flag is false.
			// These two calls meet the first two conditions, and setComponentLayout above meets
			// the third.
			call(BelleRiaSDK.class, "internalShowAdComponents", 4, true);
			call(BelleRiaSDK.class, "internalShowExitButton", true);
			idle(0);
			// The button is a private static field of the SDK, read by reflection. Clicking it
			// makes the SDK log "Exit button pressed by user".
			View exit = ReflectionHelpers.getStaticField(BelleRiaSDK.class, "sExitButton");
			System.out.println("Exit button: " + (exit.getVisibility() == View.VISIBLE ? "visible" : "hidden") + ", gravity " + ((android.widget.FrameLayout.LayoutParams) exit.getLayoutParams()).gravity + ", tapping it");
			exit.performClick();
			call(BelleRiaSDK.class, "internalReleaseVideo", adVideo);
			idle(0);
		}

		call(BelleRiaSDK.class, "internalGoToURI", option("uri", "https://localhost/"));
		// internalGoToURI starts an ACTION_VIEW intent for the URI, which the shadow records
		// instead of opening anything.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		System.out.println("Started: " + intent.getAction() + " " + intent.getData());
		call(BelleRiaSDK.class, "internalPostURI", option("post", "http://localhost:8000/"));
		// The answer to the post arrives asynchronously and is logged as "Post URI response..."
		// under the SDK's tag. This loop polls up to 300 times at 100 ms, about 30 seconds, idling
		// the looper each round. It goes on without failing if no answer is logged.
		for (int i = 0; i < 300 && !ShadowLog.getLogsForTag("BelleRiaSDK").stream().anyMatch(log -> log.msg.startsWith("Post URI response")); i++)
		{
			Thread.sleep(100);
			idle(0);
		}

		// Shuts the SDK down in the reverse order of the start calls at the top of this method.
		call(BelleRiaSDK.class, "internalOnPause");
		call(BelleRiaSDK.class, "internalOnStop");
		call(BelleRiaSDK.class, "internalTerminate");
	}
}
