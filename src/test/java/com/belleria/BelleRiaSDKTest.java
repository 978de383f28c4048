/*
 * Calls BelleRiaSDK's static internal entry points under Robolectric, with each test starting from
 * a freshly configured SDK. configure first resets static state that outlives a test, then has
 * every MediaPlayer report a 5000 ms duration, a 100 ms preparation delay and a 640x360 size, then
 * starts an activity and configures, starts and resumes the SDK. Video handles come from
 * internalRequestVideo. The helpers read the SDK's private statics (sVideoRequests, sExitButton,
 * sVideoView) and request fields by reflection to check players and layout. Main-looper time moves
 * only when a test calls idle, so preparation, posted UI work and playback progress happen at
 * those points.
 */
package com.belleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.sollato.apps.diamonddiggersaga.DiamondDiggerExperimentationActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

/** Calls BelleRiaSDK's internal methods as the native engine does through JNI. */
@RunWith(RobolectricTestRunner.class)
public class BelleRiaSDKTest
{
	private static final String ASSET = "content://com.sollato.apps.diamonddiggersaga/placeholder.txt";
	private static final String STREAM = "http://localhost/video.mp4";

	private DiamondDiggerExperimentationActivity activity;

	@Before
	public void configure()
	{
		// Puts the SDK's static visibility flags into a known state. The assert checks that
		// internalTerminate in the previous test reset the ad counter, so the first request
		// answers 0.
		BelleRiaSDK.internalShowAdComponents(-1, true);
		BelleRiaSDK.internalShowExitButton(false);
		assertEquals(0, BelleRiaSDK.internalRequestAd());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 100));
		// Sets the size fields on each new player's shadow so the width and height queries answer
		// 640 and 360.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
		});
		// The activity must exist before internalConfigure, which answers true here.
		activity = Robolectric.buildActivity(DiamondDiggerExperimentationActivity.class).setup().get();
		assertTrue(BelleRiaSDK.internalConfigure(activity, true, false));
		BelleRiaSDK.internalOnStart();
		BelleRiaSDK.internalOnResume();
	}

	/**
	 * Undoes configure after every test, so static SDK state does not carry into the next one.
	 */
	@After
	public void terminate()
	{
		BelleRiaSDK.internalTerminate();
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Requests an asset, idles past the 100 ms preparation delay and asserts that it is ready, so
	 * callers always get a playable handle.
	 */
	private static int ready(String uri)
	{
		int handle = BelleRiaSDK.internalRequestVideo(uri, false, 0);
		idle(100);
		assertEquals(BelleRiaSDK.KVAST_STATUS_READY_TO_PLAY, BelleRiaSDK.internalGetVideoStatus(handle));
		return handle;
	}

	/**
	 * Reads the SDK's private map from handle to request. The entry is null once a request has
	 * been stopped or released.
	 */
	private static Object request(int handle)
	{
		Map<Integer, ?> requests = ReflectionHelpers.getStaticField(BelleRiaSDK.class, "sVideoRequests");
		return requests.get(handle);
	}

	private static MediaPlayer player(int handle)
	{
		return ReflectionHelpers.getField(request(handle), "mMP");
	}

	/**
	 * Counts distinct dialogs that are still showing, because Robolectric's list can repeat a
	 * dialog and keeps dismissed ones.
	 */
	private static long showingDialogs()
	{
		return ShadowDialog.getShownDialogs().stream().distinct().filter(dialog -> dialog.isShowing()).count();
	}

	private static View exitButton()
	{
		return ReflectionHelpers.getStaticField(BelleRiaSDK.class, "sExitButton");
	}

	@Test
	public void lifeCycleGatesPlaybackAndTerminateUnconfigures()
	{
		SensorManager sensors = activity.getSystemService(SensorManager.class);
		// The accelerometer is added before the second configure, so that configure registers
		// exactly one listener; terminate must remove it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		BelleRiaSDK.internalConfigure(activity, true, false);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		int handle = ready(ASSET);
		// While paused, play answers NOT_READY without touching the player, and resuming lets the
		// same call succeed.
		BelleRiaSDK.internalOnPause();
		assertEquals(BelleRiaSDK.KVAST_RESULT_NOT_READY, BelleRiaSDK.internalPlayVideo(handle, 0));
		BelleRiaSDK.internalOnResume();
		assertEquals(BelleRiaSDK.KVAST_RESULT_OK, BelleRiaSDK.internalPlayVideo(handle, 0));
		idle(0);
		assertEquals(State.STARTED, shadowOf(player(handle)).getState());

		// Stopping the SDK pauses the playing player rather than releasing it.
		BelleRiaSDK.internalOnStop();
		assertEquals(State.PAUSED, shadowOf(player(handle)).getState());
		BelleRiaSDK.internalOnResume();
		BelleRiaSDK.internalTerminate();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(0, BelleRiaSDK.internalRequestAd());
		// Leaves the SDK configured, as every other test does, before terminate runs in @After.
		BelleRiaSDK.internalConfigure(activity, true, false);
	}

	@Test
	public void streamBecomesReadyAfterBufferingAndAnswersQueries()
	{
		// With 90 as its third argument the stream is still pending after preparing. A 95%
		// buffering update keeps it pending, and 100% makes it ready.
		int handle = BelleRiaSDK.internalRequestVideo(STREAM, false, 90);
		idle(100);
		assertEquals(BelleRiaSDK.KVAST_STATUS_PENDING, BelleRiaSDK.internalGetVideoStatus(handle));
		// The listener the SDK registered is read from the player and called directly, because the
		// shadow sends no buffering updates.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player(handle), "mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(player(handle), 95);
		assertEquals(BelleRiaSDK.KVAST_STATUS_PENDING, BelleRiaSDK.internalGetVideoStatus(handle));
		buffering.onBufferingUpdate(player(handle), 100);
		assertEquals(BelleRiaSDK.KVAST_STATUS_READY_TO_PLAY, BelleRiaSDK.internalGetVideoStatus(handle));

		assertEquals(5000, BelleRiaSDK.internalGetVideoDuration(handle));
		// The width sits in the upper 32 bits: 640L << 32 is 2748779069440, and 360L << 32 is
		// 1546188226560.
		assertEquals(640L << 32, new BelleRiaSDK().internalQueryInt(0, handle));
		assertEquals(360L << 32, new BelleRiaSDK().internalQueryInt(1, handle));
		BelleRiaSDK.internalSetVideoPosition(handle, 1000);
		idle(0);
		assertEquals(1000, BelleRiaSDK.internalGetVideoPosition(handle));
		assertEquals(0, BelleRiaSDK.internalGetVideoVolume(handle));

		// An asset becomes ready right after preparing, without any buffering updates.
		int asset = ready(ASSET);
		assertEquals(5000, BelleRiaSDK.internalGetVideoDuration(asset));
	}

	@Test
	public void unknownHandlesAndQueriesAnswerDefaults()
	{
		// A real handle is used so that selector 2 is rejected for the selector alone; only 0 and
		// 1 are answered.
		int handle = ready(ASSET);
		assertEquals(BelleRiaSDK.KVAST_STATUS_FAILED_TO_LOAD, BelleRiaSDK.internalGetVideoStatus(99));
		assertEquals(-1, BelleRiaSDK.internalGetVideoDuration(99));
		assertEquals(0, BelleRiaSDK.internalGetVideoPosition(99));
		assertEquals(BelleRiaSDK.KVAST_RESULT_INVALID_PARAM, new BelleRiaSDK().internalQueryInt(0, 99));
		assertEquals(BelleRiaSDK.KVAST_RESULT_INVALID_PARAM, new BelleRiaSDK().internalQueryInt(2, handle));
		assertEquals(BelleRiaSDK.KVAST_RESULT_INVALID_PARAM, BelleRiaSDK.internalPlayVideo(99, 0));
		assertEquals(BelleRiaSDK.KVAST_RESULT_INVALID_PARAM, BelleRiaSDK.internalUpdateVideoWindow(99, 0, 0, 10, 10, true));
		assertFalse(BelleRiaSDK.internalReleaseVideo(99));
	}

	@Test
	public void failedRequestsAnswerHandleZeroAndPlayerErrorsFailTheVideo()
	{
		// Makes setting the stream as a data source throw, so the request answers handle 0; a
		// missing asset also answers 0.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
		assertEquals(0, BelleRiaSDK.internalRequestVideo(STREAM, false, 0));
		assertEquals(0, BelleRiaSDK.internalRequestVideo("content://com.sollato.apps.diamonddiggersaga/missing.mp4", false, 0));

		int handle = ready(ASSET);
		BelleRiaSDK.internalPlayVideo(handle, 0);
		idle(0);
		int other = BelleRiaSDK.internalRequestVideo(ASSET, false, 0);
		// An error on the second player fails only that request. The playing video keeps its
		// status and its four dialogs until its own player reports an error.
		shadowOf(player(other)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle(0);
		assertEquals(BelleRiaSDK.KVAST_STATUS_FAILED_TO_LOAD, BelleRiaSDK.internalGetVideoStatus(other));
		assertEquals(BelleRiaSDK.KVAST_STATUS_PLAYING, BelleRiaSDK.internalGetVideoStatus(handle));
		assertEquals(4, showingDialogs());
		shadowOf(player(handle)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle(0);
		assertEquals(BelleRiaSDK.KVAST_STATUS_FAILED_TO_LOAD, BelleRiaSDK.internalGetVideoStatus(handle));
	}

	@Test
	public void requestWindowIsPlacedFromTheComponentLayout()
	{
		// On the 320x470 screen, bottom-right puts a 100x50 window at (320-100, 470-50) = (220,
		// 420), and center puts it at ((320-100)/2, (470-50)/2) = (110, 210). Top and bottom
		// together with a 0x0 size fill the screen.
		int[][] cases = {
			// placement, width, height, expected x, y, w, h on the 320x470 screen
			{ BelleRiaSDK.KVAST_PLACEMENT_TOP | BelleRiaSDK.KVAST_PLACEMENT_LEFT, 100, 50, 0, 0, 100, 50 },
			{ BelleRiaSDK.KVAST_PLACEMENT_BOTTOM | BelleRiaSDK.KVAST_PLACEMENT_RIGHT, 100, 50, 220, 420, 100, 50 },
			{ BelleRiaSDK.KVAST_PLACEMENT_CENTER, 100, 50, 110, 210, 100, 50 },
			{ BelleRiaSDK.KVAST_PLACEMENT_TOP | BelleRiaSDK.KVAST_PLACEMENT_BOTTOM, 0, 0, 0, 0, 320, 470 },
		};
		for (int[] c : cases)
		{
			// For component 0 the placement goes in the fifth argument and the width and height in
			// the ninth and tenth. Each new request takes its window from this layout.
			BelleRiaSDK.setComponentLayout(0, false, false, false, c[0], 0, 0, 0, c[1], c[2]);
			Object request = request(BelleRiaSDK.internalRequestVideo(ASSET, false, 0));
			String placed = ReflectionHelpers.getField(request, "mVideoX") + "," + ReflectionHelpers.getField(request, "mVideoY") + " "
				+ ReflectionHelpers.getField(request, "mVideoW") + "x" + ReflectionHelpers.getField(request, "mVideoH");
			assertEquals(c[3] + "," + c[4] + " " + c[5] + "x" + c[6], placed);
		}
	}

	@Test
	public void playPauseResumeStopAndReleaseDriveThePlayerAndLayers()
	{
		int handle = ready(ASSET);
		BelleRiaSDK.internalSetOrientation(handle, 2);
		assertEquals(BelleRiaSDK.KVAST_RESULT_OK, BelleRiaSDK.internalPlayVideo(handle, 0));
		idle(0);
		assertEquals(BelleRiaSDK.KVAST_STATUS_PLAYING, BelleRiaSDK.internalGetVideoStatus(handle));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(4, showingDialogs());
		assertTrue(BelleRiaSDK.internalPauseVideo(handle));
		idle(0);
		assertEquals(State.PAUSED, shadowOf(player(handle)).getState());
		assertTrue(BelleRiaSDK.internalResumeVideo(handle));
		idle(0);
		assertEquals(State.STARTED, shadowOf(player(handle)).getState());

		// After the 160x160 window, the video view comes out 160x90: the 640x360 video is scaled
		// to the 160 width, and 160*360/640 = 90.
		assertEquals(BelleRiaSDK.KVAST_RESULT_OK, BelleRiaSDK.internalUpdateVideoWindow(handle, 0, 0, 160, 160, false));
		BelleRiaSDK.updateAdLayout(true);
		idle(0);
		View video = ReflectionHelpers.getStaticField(BelleRiaSDK.class, "sVideoView");
		assertEquals(160, video.getLayoutParams().width);
		assertEquals(90, video.getLayoutParams().height);

		// Stopping removes the request from the map, hides every dialog and sets the requested
		// orientation back to unspecified.
		assertTrue(BelleRiaSDK.internalStopVideo(handle));
		idle(0);
		assertNull(request(handle));
		assertEquals(0, showingDialogs());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		int next = ready(ASSET);
		BelleRiaSDK.internalPlayVideo(next, 0);
		// Idling for the full 5000 ms duration lets playback end. The request then reports
		// FINISHED and stays in the map until it is released.
		idle(5000);
		assertEquals(BelleRiaSDK.KVAST_STATUS_FINISHED, BelleRiaSDK.internalGetVideoStatus(next));
		assertTrue(BelleRiaSDK.internalReleaseVideo(next));
		idle(0);
		assertNull(request(next));
		assertEquals(0, showingDialogs());
	}

	@Test
	public void exitButtonShowsOnlyWithBothFlagsAndLayoutNotIgnoredAndTapReachesEngine()
	{
		int ad = BelleRiaSDK.internalRequestAd();
		BelleRiaSDK.internalSetCurrentAd(ad);
		int handle = ready(ASSET);
		// The video handle follows the ad id, so both are drawn from one counter.
		assertEquals(ad + 1, handle);
		BelleRiaSDK.internalPlayVideo(handle, 1);
		idle(0);
		// Until internalShowExitButton(true) is called, the button exists but is invisible.
		assertEquals(View.INVISIBLE, exitButton().getVisibility());
		BelleRiaSDK.internalShowExitButton(true);
		idle(0);
		assertEquals(View.VISIBLE, exitButton().getVisibility());
		BelleRiaSDK.internalShowAdComponents(4, false);
		idle(0);
		assertEquals(View.INVISIBLE, exitButton().getVisibility());
		BelleRiaSDK.internalShowAdComponents(4, true);
		// With the third layout flag true, the button stays hidden even with both show flags set.
		// refreshAdComponents applies the new layout to the views already shown.
		BelleRiaSDK.setComponentLayout(2, false, true, false, 0, 0, 0, 0, 0, 0);
		BelleRiaSDK.refreshAdComponents();
		idle(0);
		assertEquals(View.INVISIBLE, exitButton().getVisibility());
		BelleRiaSDK.setComponentLayout(2, false, false, false, 0, 0, 0, 0, 0, 0);
		BelleRiaSDK.refreshAdComponents();
		idle(0);
		assertEquals(View.VISIBLE, exitButton().getVisibility());

		// Clears the log so that only the click's own message can match.
		ShadowLog.clear();
		exitButton().performClick();
		assertTrue(ShadowLog.getLogsForTag("BelleRiaSDK").stream().anyMatch(log -> log.msg.equals("Exit button pressed by user")));
	}

	@Test
	public void exitButtonGravityFollowsItsPlacement()
	{
		// When opposite bits are both set, bottom wins over top and left over right. Center maps
		// to both center gravities.
		int[][] cases = {
			{ BelleRiaSDK.KVAST_PLACEMENT_TOP | BelleRiaSDK.KVAST_PLACEMENT_RIGHT, Gravity.TOP | Gravity.RIGHT },
			{ BelleRiaSDK.KVAST_PLACEMENT_TOP | BelleRiaSDK.KVAST_PLACEMENT_BOTTOM | BelleRiaSDK.KVAST_PLACEMENT_LEFT | BelleRiaSDK.KVAST_PLACEMENT_RIGHT, Gravity.BOTTOM | Gravity.LEFT },
			{ BelleRiaSDK.KVAST_PLACEMENT_CENTER, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL },
		};
		for (int[] c : cases)
		{
			BelleRiaSDK.setComponentLayout(2, false, false, false, c[0], 0, 0, 0, 0, 0);
			// Rebuilds the ad view so the button takes the new layout. Releasing and idling
			// afterwards clears it before the next case.
			BelleRiaSDK.internalSetupAdView();
			assertEquals(c[1], ((FrameLayout.LayoutParams) exitButton().getLayoutParams()).gravity);
			BelleRiaSDK.internalReleaseVideo(0);
			idle(0);
		}
	}

	@Test
	public void goToUriStartsViewIntent()
	{
		assertTrue(BelleRiaSDK.internalGoToURI("https://localhost/offer"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://localhost/offer"), intent.getData());
	}

	@Test
	public void postUriLogsTheStartOfTheAnswer() throws Exception
	{
		// Port 0 lets the system pick a free port. The handler answers every path with status 200
		// and the body "tracked".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "tracked".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		try
		{
			assertTrue(BelleRiaSDK.internalPostURI("http://127.0.0.1:" + server.getAddress().getPort() + "/pixel"));
			// The answer is logged asynchronously, so this polls up to 100 times at 50 ms, about 5
			// seconds, idling the main looper in case the SDK posts the log through it.
			for (int i = 0; i < 100 && ShadowLog.getLogsForTag("BelleRiaSDK").stream().noneMatch(log -> log.msg.startsWith("Post URI response")); i++)
			{
				Thread.sleep(50);
				idle(0);
			}
			assertTrue(ShadowLog.getLogsForTag("BelleRiaSDK").stream().anyMatch(log -> log.msg.startsWith("Post URI response: tracked")));
		}
		finally
		{
			server.stop(0);
		}
	}
}
