/*
 * Drives video and ad playback for a native engine on Android: the static internal* methods
 * configure the SDK, request, play, pause, stop and release videos, and build the ad overlay
 * layers, while results flow back through the native post_video_event, on_screen_changed and
 * on_exit_or_skip methods. Each video request wraps a MediaPlayer in an InternalVideoRequest
 * stored in sVideoRequests under an integer handle taken from a counter that ad requests share.
 * Playback stacks full-screen dialogs for the ad background, the video, the linear ad video, the
 * ad foreground and a media-control layer holding the exit button. Shared static state is guarded
 * by synchronizing on sContext and view work is posted with runOnUiThread, so internalConfigure
 * must run before anything else and internalTerminate clears the state.
 */
package com.belleria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Kvast SDK
 */
public class BelleRiaSDK {
	// Ad component indices
	private static final int AD_COMPONENT_VIDEO = 0;
	private static final int AD_COMPONENT_LINEAR = 1;
	private static final int AD_COMPONENT_EXIT_BUTTON = 2;
	/**
	 * Length of sLayouts; setComponentLayout silently ignores any component index at or beyond
	 * this count.
	 */
	private static final int AD_COMPONENT_COUNT = 3;
	
	/**
	 * Placement values are bit flags that callers combine, for example KVAST_PLACEMENT_TOP |
	 * KVAST_PLACEMENT_RIGHT = 40; the layout code tests only the TOP, BOTTOM, LEFT and RIGHT bits,
	 * so any value without them, including KVAST_PLACEMENT_CENTER, ends up centred on both axes.
	 */
	public static final int KVAST_PLACEMENT_H_CENTER = 1;
	public static final int KVAST_PLACEMENT_V_CENTER = 2;
	public static final int KVAST_PLACEMENT_CENTER = 3;
	public static final int KVAST_PLACEMENT_BOTTOM = 4;
	public static final int KVAST_PLACEMENT_TOP = 8;
	public static final int KVAST_PLACEMENT_LEFT = 16;
	public static final int KVAST_PLACEMENT_RIGHT = 32;
	
	// Visibility flags for ad components
	private static final int AD_COMPONENT_EXIT_BUTTON_FLAG  = (1 << AD_COMPONENT_EXIT_BUTTON);
	/**
	 * Each flag is 1 shifted left by the component index, giving video 1, linear 2 and exit button
	 * 4; these bits are set and cleared in sAdComponentGlobalVisibilityFlags and
	 * sAdComponentCurrentVisibilityFlags.
	 */
	private static final int AD_COMPONENT_VIDEO_FLAG = (1 << AD_COMPONENT_VIDEO);
	private static final int AD_COMPONENT_LINEAR_FLAG = (1 << AD_COMPONENT_LINEAR);
	
	/**
	 * One video request: owns its MediaPlayer, tracks load and play status for status queries, and
	 * records the window rectangle and orientation that internalPlayVideo copies into the shared
	 * static playback fields.
	 */
	private static class InternalVideoRequest {
		public MediaPlayer mMP;
		public String mURI;
		public int mErrorReported;
		public int mBufferPercentage;
		public boolean mBuffered;
		public boolean mPrepared;
		public boolean mReported;
		public int mHandle;
		public int mStatus;
		public boolean mIsLinearAd;
		public int mVideoX;
		public int mVideoY;
		public int mVideoW;
		public int mVideoH;
		public boolean mVideoFullscreen;
		public int mOrientation;
		private int mPreviousOrientation;
				
		/**
		 * Must be called with sContext set, since it reads the display size and takes the next
		 * handle from the shared counter; the window defaults to the whole display at 0,0 and
		 * fullscreen until internalRequestVideo overwrites it from the component layout.
		 */
		public InternalVideoRequest(String uri, boolean isLinearAd, int bufferPercentage) {
			mMP = new MediaPlayer();
			// The handle comes from the same counter internalRequestAd uses, so video and ad
			// handles never collide; because the counter starts at 1, a handle of 0 is never
			// issued and callers treat 0 as failure.
			mHandle = sRequestCounter++;
			mURI = uri;
			mErrorReported = KVAST_RESULT_OK;
			mBufferPercentage = bufferPercentage;
			mBuffered = false;
			mPrepared = false;
			mReported = false;
			mStatus = KVAST_STATUS_PENDING;
			mIsLinearAd = isLinearAd;
			mVideoX = 0;
			mVideoY = 0;
			mVideoW = sContext.getWindowManager().getDefaultDisplay().getWidth();
			mVideoH = sContext.getWindowManager().getDefaultDisplay().getHeight(); 
			mVideoFullscreen = true;
			mOrientation = ORIENTATION_AUTOMATIC;
			mPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		
		public boolean isPrepared() { return mPrepared; }
		public boolean isBuffered() { return mBuffered; }
								
		/**
		 * Each player query is wrapped so a released or not-yet-prepared player yields a fallback
		 * value (0 for size and position, -1 for duration) instead of throwing.
		 */
		public int getWidth() { try { return mMP.getVideoWidth(); } catch (Exception e) { return 0; } }
		public int getHeight() { try { return mMP.getVideoHeight(); } catch (Exception e) { return 0; } }
		
		public long getDuration() { try { return mMP.getDuration(); } catch (Exception e) { return -1; } }
		
		public long getPosition() { try { return mMP.getCurrentPosition(); } catch (Exception e) { return 0; } }
		public void setPosition(long position) { try { mMP.seekTo((int)position); } catch (Exception e) { } }
		
		/**
		 * Reports the device music-stream volume from AudioManager, not a per-player volume, so
		 * every request returns the same value.
		 */
		public int getVolume() { try { return ((AudioManager)sContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC); } catch (Exception e) { return 0; } }
		
		/**
		 * Only applies the forced orientation; playback itself is started by internalPlayVideo
		 * after this call. With ORIENTATION_AUTOMATIC nothing happens and the activity keeps its
		 * current orientation.
		 */
		public void start() {
			synchronized(sContext) {
				// Force orientation.. kinda ugly
				if (mOrientation != ORIENTATION_AUTOMATIC) {
					// The current requested orientation is saved on the calling thread before the
					// change is posted, so release() can later restore exactly this value.
					mPreviousOrientation = sContext.getRequestedOrientation();
					sContext.runOnUiThread(new Runnable() { 
						public void run() {
							switch (mOrientation) {
							case ORIENTATION_PORTRAIT: sContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
							case ORIENTATION_LANDSCAPE: sContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
							}
						}});
				}
			}
		}
		
		/**
		 * If this request's player is the one currently shown, the matching static player and view
		 * references are cleared first, so later code sees no active player rather than a released
		 * one.
		 */
		public void release() {
			synchronized(sContext) {
				if (mMP != null) {
					if (sMediaPlayer == mMP) {
						sMediaPlayer = null;
						sVideoView = null;
					}
					if (sAdMediaPlayer == mMP) {
						sAdMediaPlayer = null;
						sAdVideoView = null;
					}
					// reset() before release() returns the player to its idle state; mMP is then
					// nulled so a second release() call skips this block.
					mMP.reset();
					mMP.release();
					mMP = null;
				}
				// Undoes the orientation forced by start(); with ORIENTATION_AUTOMATIC nothing was
				// forced, so nothing is restored.
				if (mOrientation != ORIENTATION_AUTOMATIC) {
					sContext.runOnUiThread(new Runnable() {
						public void run() {
							sContext.setRequestedOrientation(mPreviousOrientation);
						}});
				}
			}
		}
		
		/**
		 * Wires the listeners, then sets the data source and starts asynchronous preparation; it
		 * returns true as soon as prepareAsync is issued, and false only on IOException. Readiness
		 * is reported later from the listeners through KVAST_EVENT_VIDEO_RECEIVED.
		 */
		public boolean prepareVideo() {						
			mStatus = KVAST_STATUS_PENDING;
			mMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					if (sLogging)
						Log.i(TAG,"InternalVideoRequest.prepareVideo.onPrepared");
					boolean report = false;
					synchronized(sContext) {
						mPrepared = true;
						// Buffering is skipped when no buffer percentage was asked for or the URI
						// is not an http(s) one; such videos become READY_TO_PLAY as soon as they
						// are prepared.
						if (mBufferPercentage == 0 || !mURI.startsWith("http")) {
							// The player is briefly started and paused; an IllegalStateException
							// here is ignored and the request is still marked buffered.
							try { mp.start(); mp.pause(); } catch (IllegalStateException e) { }
							mBuffered = true;
							mReported = true;
							mStatus = KVAST_STATUS_READY_TO_PLAY;
							if (sLogging)
								Log.i(TAG,"Video received and ready to play = " + mHandle);
							report = true;
						}
					}
					if (report) post_video_event(mHandle,KVAST_EVENT_VIDEO_RECEIVED,KVAST_RESULT_OK);
				}
			});
			// Only whether mBufferPercentage is positive matters; the thresholds used below are
			// fixed at 90 and 100 percent.
			if (mBufferPercentage > 0) {
				mMP.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						boolean report = false;
						synchronized(sContext) {
							// Two stages: the first update at 90 percent or more after preparation
							// marks the video buffered, and a later update reporting exactly 100
							// marks it ready. For example, updates of 85, 95, 100 report at 100;
							// if the first update after preparation is already 100, it only sets
							// mBuffered and the report waits for the next 100.
							if (percent >= 90 && !mBuffered && mPrepared) { 
								try { mp.start(); mp.pause(); } catch (IllegalStateException e) { }
								mBuffered = true;
							} else if (!mReported && mBuffered && mPrepared && percent == 100) {
								mReported = true;
								mStatus = KVAST_STATUS_READY_TO_PLAY;
								report = true;
								if (sLogging)
									Log.i(TAG,"Video received and ready to play = " + mHandle);
							}
						}
						if (report) post_video_event(mHandle,KVAST_EVENT_VIDEO_RECEIVED,KVAST_RESULT_OK);
					}
				});
			}
			// Runs for normal completion and also after onError, because onError returns false;
			// mErrorReported distinguishes the two, so a failed video never posts
			// FINISHED_PLAYING.
			mMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (sLogging)
						Log.i(TAG,"onCompletion error:" + ((mErrorReported != KVAST_RESULT_OK) ? "YES" : "NO"));
					// Dialogs and views may only be touched on the UI thread, so all teardown is
					// posted there; the request itself stays in sVideoRequests until
					// internalStopVideo or internalReleaseVideo removes it.
					sContext.runOnUiThread(new Runnable() { 
						int time = 0;
						boolean report = false;
						public void run() {
							synchronized(sContext) {
								// Only the player that is shown owns the dialog and view of its kind.
								if (mp != (mIsLinearAd ? sAdMediaPlayer : sMediaPlayer)) return;
								if (mIsLinearAd) {
									if (sAdMediaPlayer != null) time = sAdMediaPlayer.getDuration();
									if (sAdVideoDialog != null) { sAdVideoDialog.dismiss(); sAdVideoDialog = null; }
									if (sAdVideoView != null) {
										sAdVideoView.onMovieFinished();
										((ViewGroup)sAdVideoView.getParent()).removeView(sAdVideoView);
										sAdVideoView = null;
										// FINISHED is reported only when the view was still
										// attached and no error occurred; the event's result
										// argument carries the video duration in milliseconds.
										if (mErrorReported == KVAST_RESULT_OK) {
											mStatus = KVAST_STATUS_FINISHED;
											if (sLogging)
												Log.i(TAG,"Video finished playing = " + mHandle);
											report = true;
										}
									}
								} else {
									if (sMediaPlayer != null) time = sMediaPlayer.getDuration();
									if (sVideoDialog != null) { sVideoDialog.dismiss(); sVideoDialog = null; }
									if (sVideoView != null) {
										sVideoView.onMovieFinished();
										((ViewGroup)sVideoView.getParent()).removeView(sVideoView);
										sVideoView = null;
										if (mErrorReported == KVAST_RESULT_OK) {
											mStatus = KVAST_STATUS_FINISHED;
											if (sLogging)
												Log.i(TAG,"Video finished playing = " + mHandle);
											report = true;
										}
									}
								}
							}
							if (report) post_video_event(mHandle,KVAST_EVENT_VIDEO_FINISHED_PLAYING,time);
						}
					});
				}
			});
			// Marks the request failed so internalGetVideoStatus reports FAILED_TO_LOAD, then
			// posts KVAST_EVENT_VIDEO_FAILED after leaving the lock.
			mMP.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					synchronized(sContext) {
						if (sLogging)
							Log.i(TAG,"onError: '" + what + "'");
						mErrorReported = KVAST_RESULT_INTERNAL_ERROR;
						mStatus = KVAST_STATUS_FAILED_TO_LOAD;
						showDebugToast("Video failed to play = " + mHandle);
					}
					post_video_event(mHandle,KVAST_EVENT_VIDEO_FAILED,KVAST_RESULT_OK);
					// Returning false tells MediaPlayer the error was not handled, so it goes on
					// to call the completion listener, which tears down any view for this request.
					return false;
				}
			});
			// reset() is required before setDataSource when the player was used before;
			// prepareAsync returns immediately and the prepared, buffering or error listener fires
			// later.
			try {
				synchronized(sContext) {
					if (mMP != null) {
						mMP.reset();
						if (mURI.startsWith("content://")) {
							// Strip the "content://" prefix, the package name and the following separator
							String uri = mURI.substring(sContext.getPackageName().length() + 11);
							Log.i(TAG,"Asset uri: " + uri);
							AssetFileDescriptor descriptor = sContext.getAssets().openFd(uri);
							try {
								mMP.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
							} finally {
								descriptor.close();
							}
						} else {
							mMP.setDataSource(mURI);
						}
						// Only the assets branch closes its descriptor before preparing; the
						// player keeps its own reference to the data.
						mMP.prepareAsync();
					}
				}
				return true;
			} catch (IOException e) {
				if (sLogging)
					Log.e(TAG,"IOException " + e);
				return false;
			}
		}
		
		/**
		 * Entry point used by internalRequestVideo; a false result makes that method release the
		 * request and return handle 0.
		 */
		public boolean execute() {
			if (sLogging)
				Log.i(TAG,"InternalVideoRequest.execute");
			return prepareVideo();
		}
	}
		
	/**
	 * Adapts the main video player in sMediaPlayer, never the linear ad player, to the
	 * MediaController interface; every call is a no-op or returns 0 or false while no main video
	 * is playing.
	 */
	private static class InternalMediaPlayerControl implements MediaController.MediaPlayerControl {
		public void start() {
			if (sMediaPlayer != null) sMediaPlayer.start();
		}
		public void pause() {
			if (sMediaPlayer != null) sMediaPlayer.pause();
		}
		public int getDuration() {
			if (sMediaPlayer != null) return sMediaPlayer.getDuration();
			else return 0;
		}
		public int getCurrentPosition() {
			if (sMediaPlayer != null) return sMediaPlayer.getCurrentPosition();
			else return 0;
		}
		public void seekTo(int position) {
			if (sMediaPlayer != null) sMediaPlayer.seekTo(position);
		}
		public boolean isPlaying() {
			if (sMediaPlayer != null) return sMediaPlayer.isPlaying();
			else return false;
		}
		public int getBufferPercentage() {
			// Always 0, whatever the player has buffered.
			return 0;
		}
		public boolean canPause() {
			return true;
		}
		public boolean canSeekBackward() {
			return true;
		}
		public boolean canSeekForward() {
			return true;
		}
		public int getAudioSessionId() {
			if (sMediaPlayer != null) return sMediaPlayer.getAudioSessionId();
			else return 0;
		}
	};
	
	/**
	 * Single shared instance; it holds no state of its own and always reads the current
	 * sMediaPlayer.
	 */
	protected static InternalMediaPlayerControl sMediaPlayerControl = new InternalMediaPlayerControl();
		
	/**
	 * Bit in internalPlayVideo's flags: when set, the back key on the media-control layer calls
	 * on_exit_or_skip; when clear, the exit button is hidden and the key listener removed.
	 */
	private static final int KVAST_PLAY_USE_OS_CONTROLS = 0x01;

	/**
	 * Scaling modes read by updateView: FULL fits the whole image inside, FILL covers the area and
	 * may overflow one side, STRETCH ignores the aspect ratio.
	 */
	public static final int KVAST_SCALING_FULL = 0;
	public static final int KVAST_SCALING_FILL = 1;
	public static final int KVAST_SCALING_STRETCH = 2;

	/**
	 * A request moves PENDING to READY_TO_PLAY when prepared (and buffered if asked), or to
	 * FAILED_TO_LOAD on error; internalPlayVideo moves READY_TO_PLAY to PLAYING, and completion or
	 * internalStopVideo sets FINISHED.
	 */
	public static final int KVAST_STATUS_PENDING = 0;
	public static final int KVAST_STATUS_FAILED_TO_LOAD = 1;
	public static final int KVAST_STATUS_READY_TO_PLAY = 2;
	public static final int KVAST_STATUS_PLAYING = 3;
	public static final int KVAST_STATUS_FINISHED = 4;

	/**
	 * Zero means success, positive values mean nothing happened yet, and negative values are
	 * errors.
	 */
	public static final int KVAST_RESULT_NO_EVENT = 1;
	public static final int KVAST_RESULT_NOT_READY = 2;
	public static final int KVAST_RESULT_OK = 0;
	public static final int KVAST_RESULT_INTERNAL_ERROR = -2;
	public static final int KVAST_RESULT_INVALID_PARAM = -3;
	public static final int KVAST_RESULT_NOT_INITIALIZED = -1;
	public static final int KVAST_RESULT_ALREADY_INITIALIZED = -4;

	public static final int KVAST_LEVEL_BEHIND = 0;
	public static final int KVAST_LEVEL_INFRONT = 1;
	
	public static final int KVAST_EVENT_AD_RECEIVED = 0;
	public static final int KVAST_EVENT_AD_STARTED_PLAYING = 1;
	public static final int KVAST_EVENT_AD_FINISHED_PLAYING = 2;
	public static final int KVAST_EVENT_AD_SKIPPED = 3;
	public static final int KVAST_EVENT_AD_REQUEST_FAILED = -1;
	
	/**
	 * Sent through post_video_event, whose third argument depends on the event: a result code for
	 * RECEIVED and FAILED, a time in milliseconds for FINISHED_PLAYING and SKIPPED, and an
	 * orientation code for STARTED_PLAYING and RESUMED.
	 */
	public static final int KVAST_EVENT_VIDEO_RECEIVED = 0;
	public static final int KVAST_EVENT_VIDEO_STARTED_PLAYING = 1;
	public static final int KVAST_EVENT_VIDEO_FINISHED_PLAYING = 2;
	public static final int KVAST_EVENT_VIDEO_SKIPPED = 3;
	public static final int KVAST_EVENT_VIDEO_FAILED = -1;
	public static final int KVAST_EVENT_VIDEO_VOLUME_CHANGED = 4;
	public static final int KVAST_EVENT_VIDEO_ORIENTATION_CHANGED = 5;
	public static final int KVAST_EVENT_VIDEO_PAUSED = 6;
	public static final int KVAST_EVENT_VIDEO_RESUMED = 7;
	
	/**
	 * Query names accepted by internalQueryInt; any other value returns
	 * KVAST_RESULT_INVALID_PARAM.
	 */
	private static final int KVAST_QUERY_MEDIA_WIDTH = 0;
	private static final int KVAST_QUERY_MEDIA_HEIGHT = 1;
	
	/**
	 * Per-request orientation modes, also reused as the orientation argument of the started and
	 * resumed video events.
	 */
	private static final int ORIENTATION_PORTRAIT = 1;
	private static final int ORIENTATION_LANDSCAPE = 2;
	private static final int ORIENTATION_AUTOMATIC = 0;
	
	/**
	 * Layout settings for one ad component, indexed by the AD_COMPONENT_* constants; a width or
	 * height of 0 means the full screen size, and placement 0 centres the component.
	 */
	private static class ComponentLayout {
		public int component;
		public boolean defaultValue;
		public boolean fullscreen;
		public boolean ignoreComponent;
		public int placement;
		public int scaling;
		public int x;
		public int y;
		public int width;
		public int height;
	};
	
	/**
	 * Entries stay null until internalConfigure fills them, so setComponentLayout and
	 * refreshAdComponents need configuration first.
	 */
	private static ComponentLayout [] sLayouts = new ComponentLayout[AD_COMPONENT_COUNT];
		
	private static final String TAG = "BelleRiaSDK";

	/**
	 * Host activity and the lock object for all shared state; internalTerminate sets it to null,
	 * after which any method that synchronizes on it throws NullPointerException until
	 * internalConfigure runs again.
	 */
	private static Activity sContext;
	public static boolean sLogging = true;
	public static boolean sShowDebugToast = true;
	/**
	 * Starts false, so internalPlayVideo refuses to play until internalOnResume has run once;
	 * pause or stop clears it and suspends the views.
	 */
	private static boolean sIsRunning = false;

	/**
	 * Starts with every bit set, so all components are allowed until internalShowAdComponents
	 * hides some; the exit button shows only if this bit and the current bit below are both set.
	 */
	private static int sAdComponentGlobalVisibilityFlags = -1;
	/**
	 * Starts at 0, so the exit button stays hidden until internalShowExitButton(true) sets its
	 * bit.
	 */
	private static int sAdComponentCurrentVisibilityFlags = 0;
	
	private static VideoView sVideoView;
	private static VideoView sAdVideoView;
	private static boolean sVideoFullscreen = true;
	private static boolean sAdVideoFullscreen = true;
	private static Dialog sVideoDialog;
	private static Dialog sAdVideoDialog;
	private static Dialog sAdForegroundDialog;
	private static Dialog sMediaControlDialog;
	private static Button sExitButton;
	
	/**
	 * Requests by handle; created in internalConfigure, and a request is removed only by
	 * internalStopVideo or internalReleaseVideo.
	 */
	private static HashMap<Integer,InternalVideoRequest> sVideoRequests;
		
	/**
	 * Next handle for both video and ad requests; reset to 1 by internalTerminate.
	 */
	private static int sRequestCounter = 1;
	/**
	 * Last angle reported by the orientation listener, used to skip repeated callbacks with the
	 * same value.
	 */
	private static int sOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	
	/**
	 * The main and linear ad players are tracked separately, each with the window rectangle it was
	 * last given, so both can be on screen at once.
	 */
	private static MediaPlayer sMediaPlayer;
	private static int sVideoX;
	private static int sVideoY;
	private static int sVideoW;
	private static int sVideoH;
	private static MediaPlayer sAdMediaPlayer;
	private static int sAdVideoX;
	private static int sAdVideoY;
	private static int sAdVideoW;
	private static int sAdVideoH;
	
	/**
	 * Last aspect ratios used to size the video views; updateVideoSize resizes only when one of
	 * them changes or sizing is forced.
	 */
	private static float sVideoAspect = 0.f;
	private static float sAdVideoAspect = 0.f;
	private static float sScreenAspect = 0.f;
	private static float sWindowAspect = 0.f;
	
	/**
	 * Last display size passed to on_screen_changed; starting at 0 makes the first updateVideoSize
	 * call report the size again.
	 */
	private static int sScreenWidth = 0;
	private static int sScreenHeight = 0;
	
	private static OrientationEventListener sOrientationListener;
	
	private static MediaBackgroundView sAdBackgroundView;
	private static MediaBackgroundView sAdForegroundView;
	private static MediaBackgroundView sTouchView;
	private static Dialog sAdBackgroundDialog;
	/**
	 * Package-visible handle of the current ad, set by internalSetCurrentAd and not read elsewhere
	 * in this class.
	 */
	static int sCurrentAdHandle = 0;
	
	/**
	 * Needs a non-null sContext; the toast is posted to the UI thread so this can be called from
	 * any thread.
	 */
	public static void showDebugToast(final String message) {
		if (sShowDebugToast) {
			sContext.runOnUiThread(new Runnable() { 
				public void run() {
					Toast toast = Toast.makeText(sContext, message, Toast.LENGTH_SHORT);
					toast.show();
				}});	
		}
	}
	
	// -- Native application methods
	
	public static native void on_tap_ad(); 
	/**
	 * Implemented in native code; the methods listed after on_app_activity_result are the channel
	 * through which this class reports results back to it.
	 */
	public static native void on_tap_link();
	public static native void on_exit_or_skip();
	public static native boolean init(Activity context, int horizontal_ppi, boolean bResetCache, boolean prefetch);
	public static native void term();	
	public static native void on_app_resume();
	public static native void on_app_pause();
	public static native void on_app_start();
	public static native void on_app_stop();
	public static native void on_screen_changed(int width, int height);
	public static native void on_app_activity_result(int request, int result, Intent intent);
	private static native boolean post_video_event(int request, int event, int result);
	private static native boolean post_ad_event(int request, int event);
	private static native boolean parse_vast(int request, byte[] data);
	private static native boolean on_download_complete(int request, byte[] data);
	private static native boolean on_download_failed(int request, String message);
	
	/**
	 * A square display counts as landscape, because only a strictly greater height returns true.
	 */
	public static boolean isPortrait() {
		return sContext.getWindowManager().getDefaultDisplay().getHeight() > sContext.getWindowManager().getDefaultDisplay().getWidth();
	}
	
	/**
	 * Overwrites every field except component and has no effect until the next request or setup
	 * reads the layout; internalRequestVideo reads the video and linear entries,
	 * internalSetupAdView the exit button placement.
	 */
	public static void setComponentLayout(int component, boolean defaultValue, boolean ignoreComponent, boolean fullscreen, int placement, int scaling, int x, int y, int width, int height) {
		if (component < 0 || component >= AD_COMPONENT_COUNT) return;
		sLayouts[component].defaultValue = defaultValue;
		sLayouts[component].ignoreComponent = ignoreComponent;
		sLayouts[component].fullscreen = fullscreen;
		sLayouts[component].placement = placement;
		sLayouts[component].scaling = scaling;
		sLayouts[component].x = x;
		sLayouts[component].y = y;
		sLayouts[component].width = width;
		sLayouts[component].height = height;
	}
	
	/**
	 * Public wrapper that updates the current exit-button visibility bit.
	 */
	public static void showExitButton(boolean show) {
		internalShowExitButton(show);
	}
	
	private static String getPackageName() {
		return sContext.getPackageName();
	}
	
	/**
	 * Reports a changed display size to native code, then resizes the main and linear ad video
	 * views to keep their aspect ratio inside their windows; returns true only if the display size
	 * changed. Must run on the UI thread because it sets layout parameters.
	 */
	public static boolean updateVideoSize(boolean forced) {
		boolean screenUpdated = false;
		int screenWidth = sContext.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = sContext.getWindowManager().getDefaultDisplay().getHeight();
		float screenAspect = (float)screenWidth / screenHeight;
		
		// on_screen_changed is called outside the lock and only when width or height differ from
		// the stored values.
		if (screenWidth != sScreenWidth || screenHeight != sScreenHeight) {
			sScreenWidth = screenWidth;
			sScreenHeight = screenHeight;
			on_screen_changed(screenWidth,screenHeight);
			screenUpdated = true;
		}
		
		// Both blocks share sScreenAspect and sWindowAspect, so when the main video block stores
		// its values, the ad block resizes only if its own values differ from those just stored.
		synchronized(sContext) {
			if (sMediaPlayer != null && sVideoView != null) {
				int videoWidth = sMediaPlayer.getVideoWidth();
				int videoHeight = sMediaPlayer.getVideoHeight();
				float videoAspect = (float)videoWidth / videoHeight;
				int windowWidth = sVideoW;
				int windowHeight = sVideoH;
				float windowAspect = (float)windowWidth / windowHeight;
				// Also resizes on any change of screen aspect, because a rotation can leave the
				// window size unchanged while the display swaps width and height.
				if (forced || videoAspect != sVideoAspect || screenAspect != sScreenAspect || windowAspect != sWindowAspect) {
					if (sLogging)
						Log.i(TAG,"Video orientation or aspect changed");
					sVideoAspect = videoAspect;
					sScreenAspect = screenAspect;
					sWindowAspect = windowAspect;
					ViewGroup.LayoutParams lp = sVideoView.getLayoutParams();
					// Fits the video inside its window. Example: a 1920x1080 video (aspect about
					// 1.78) in a 1280x800 window (1.6) is wider, so it becomes 1280 wide and about
					// 720 high; a 4:3 video in the same window becomes 1066 wide and 800 high.
					if (videoAspect > windowAspect) {
						lp.width = windowWidth;
						lp.height = (int)(windowWidth / videoAspect);
					} else {
						lp.width = (int)(windowHeight * videoAspect);
						lp.height = windowHeight;
					}
					sVideoView.setLayoutParams(lp);
				}
			}
			// Same fitting as above for the linear ad player, using its own window size.
			if (sAdMediaPlayer != null && sAdVideoView != null) {
				int videoWidth = sAdMediaPlayer.getVideoWidth();
				int videoHeight = sAdMediaPlayer.getVideoHeight();
				float videoAspect = (float)videoWidth / videoHeight;
				int windowWidth = sAdVideoW;
				int windowHeight = sAdVideoH;
				float windowAspect = (float)windowWidth / windowHeight;
				if (forced || videoAspect != sAdVideoAspect || screenAspect != sScreenAspect || windowAspect != sWindowAspect) {
					if (sLogging)
						Log.i(TAG,"Video orientation or aspect changed");
					sAdVideoAspect = videoAspect;
					sScreenAspect = screenAspect;
					sWindowAspect = windowAspect;
					ViewGroup.LayoutParams lp = sAdVideoView.getLayoutParams();
					if (videoAspect > windowAspect) {
						lp.width = windowWidth;
						lp.height = (int)(windowWidth / videoAspect);
					} else {
						lp.width = (int)(windowHeight * videoAspect);
						lp.height = windowHeight;
					}
					sAdVideoView.setLayoutParams(lp);
				}
			}
		}
		return screenUpdated;
	}
	
	/**
	 * Posts a layout pass to the UI thread: video views are always rechecked, while the ad
	 * background and foreground images are resized only when the display size changed or the
	 * caller forces it.
	 */
	public static void updateAdLayout(final boolean forced) {
		sContext.runOnUiThread(new Runnable() {
			public void run() {
				// updateVideoSize is called first so the video views are also resized whenever
				// forced is true.
				if (updateVideoSize(forced) || forced) {
					synchronized(sContext) {
						if (sAdBackgroundView != null && sAdBackgroundDialog != null) {
							updateView(sAdBackgroundView);
						}
						if (sAdForegroundView != null && sAdForegroundDialog != null) {
							updateView(sAdForegroundView);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Sizes and positions an ad image view from its image size, scaling mode and placement bits;
	 * nothing happens until the view has a non-zero image and handle. The aspect comparisons use
	 * the screen aspect, not the view's own.
	 */
	private static void updateView(MediaBackgroundView view) {
		int imageWidth = view.getImageWidth();
		int imageHeight = view.getImageHeight();
		
		if (imageWidth != 0 && imageHeight != 0 && view.mHandle != 0) {
			int screenWidth = sContext.getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = sContext.getWindowManager().getDefaultDisplay().getHeight();
						
			float screenAspect = (float)screenWidth / screenHeight;
			float adAspect = (float)imageWidth / imageHeight;
	
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();

			// Fall back to the screen size when the view has no size of its own
			int viewWidth = view.mW;
			int viewHeight = view.mH;
			if (viewWidth == 0 || viewHeight == 0) {
				viewWidth = screenWidth; viewHeight = screenHeight;
			}
			// Example for all three modes: an 800x600 image (1.33) on a 1280x720 screen (1.78)
			// with no view size gives STRETCH 1280x720, FILL 1280x960, and FULL 960x720.
			if (view.mScaling == KVAST_SCALING_STRETCH) {
				lp.width = viewWidth; lp.height = viewHeight;
				if (sLogging)
					Log.i(TAG,"Setting view layout to stretch (" + lp.width + "," + lp.height + ")");					
			} else if (view.mScaling == KVAST_SCALING_FILL) {
				// FILL covers the area, so one side may exceed the view and be clipped by the
				// parent.
				if (adAspect > screenAspect) {
					lp.width = (int)(viewHeight * adAspect); lp.height = viewHeight;
				} else {
					lp.width = viewWidth; lp.height = (int)(viewWidth / adAspect);
				}
				if (sLogging)
					Log.i(TAG,"Setting view layout to fill (" + lp.width + "," + lp.height + ")");
			} else {
				// FULL is the fallback for any scaling value other than STRETCH or FILL and keeps
				// the whole image visible.
				if (adAspect > screenAspect) {
					lp.width = viewWidth; lp.height = (int)(viewWidth / adAspect);
				} else {
					lp.width = (int)(viewHeight * adAspect); lp.height = viewHeight;
				}
				if (sLogging)
					Log.i(TAG,"Setting view layout to full (" + lp.width + "," + lp.height + ")");
			}
			
	    	// BOTTOM wins over TOP and LEFT over RIGHT when both are set; this is the same rule as
	    	// getGravityFromPlacement.
	    	int gravity;
	    	if ((view.mPlacement & KVAST_PLACEMENT_BOTTOM) != 0) {
	    		if (sLogging)
	    			Log.i(TAG,"Setting view layout to bottom (" + lp.width + "," + lp.height + ")");
	    		gravity = Gravity.BOTTOM;
	    	} else if ((view.mPlacement & KVAST_PLACEMENT_TOP) != 0) {
	    		if (sLogging)
		    		Log.i(TAG,"Setting view layout to top (" + lp.width + "," + lp.height + ")");
		    	gravity = Gravity.TOP;
	    	} else {
	    		if (sLogging)
		    		Log.i(TAG,"Setting view layout to vertical center (" + lp.width + "," + lp.height + ")");
		    	gravity = Gravity.CENTER_VERTICAL;
	    	}
	    	if ((view.mPlacement & KVAST_PLACEMENT_LEFT) != 0) {
	    		if (sLogging)
    	    		Log.i(TAG,"Setting view layout to left (" + lp.width + "," + lp.height + ")");
	    		gravity |= Gravity.LEFT;
	    	} else if ((view.mPlacement & KVAST_PLACEMENT_RIGHT) != 0) {
	    		if (sLogging)
		    		Log.i(TAG,"Setting view layout to right (" + lp.width + "," + lp.height + ")");
		    	gravity |= Gravity.RIGHT;
	    	} else {
	    		if (sLogging)
		    		Log.i(TAG,"Setting view layout to horizontal center (" + lp.width + "," + lp.height + ")");
		    	gravity |= Gravity.CENTER_HORIZONTAL;
	    	}
	    	lp.gravity = gravity;
			view.setLayoutParams(lp);
			view.requestLayout();
        }
	}

	/**
	 * Only logs; playback state is restored in internalOnResume, not here.
	 */
	protected static boolean internalOnStart() {
		if (sLogging)
			Log.i(TAG,"internalOnStart");
		return true;
	}
	
	/**
	 * Guarded by sIsRunning, so a stop after a pause, or a repeated stop, does nothing; both video
	 * views are suspended and orientation tracking stops until internalOnResume.
	 */
	protected static boolean internalOnStop() {
		if (sLogging)
			Log.i(TAG,"internalOnStop");
		synchronized(sContext) {
			if (sIsRunning) {
				sIsRunning = false;
				if (sAdVideoView != null) sAdVideoView.suspend();
				if (sVideoView != null) sVideoView.suspend();
				if (sOrientationListener != null) sOrientationListener.disable();
			}
			return true;
		}
	}
	
	/**
	 * Same steps as internalOnStop; whichever of the two runs first does the work.
	 */
	protected static boolean internalOnPause() {
		if (sLogging)
			Log.i(TAG,"internalOnPause");
		synchronized(sContext) {
			if (sIsRunning) {
				sIsRunning = false;
				if (sAdVideoView != null) sAdVideoView.suspend();
				if (sVideoView != null) sVideoView.suspend();
				if (sOrientationListener != null) sOrientationListener.disable();
			}
			return true;
		}
	}
	
	/**
	 * Resumes only when not already running, re-enables orientation tracking and sets sIsRunning,
	 * which internalPlayVideo requires.
	 */
	protected static boolean internalOnResume() {
		if (sLogging)
			Log.i(TAG,"internalOnResume");
		synchronized(sContext) {
			if (!sIsRunning) {
				if (sVideoView != null) sVideoView.resume();
				if (sAdVideoView != null) sAdVideoView.resume();
				if (sOrientationListener != null) sOrientationListener.enable();
				sIsRunning = true;
			}
			return true;
		}
	}
	
	/**
	 * Resets the static state to its initial values under the old context's lock; sContext is
	 * cleared last, after which internalConfigure must run before any other internal method.
	 */
	protected static void internalTerminate() {
		synchronized(sContext) {
			sLogging = true;
			sShowDebugToast = true;
			sIsRunning = false;
			sMediaPlayer = null;
			sAdMediaPlayer = null;
			sAdVideoView = null;
			sVideoView = null;
			sAdBackgroundView = null;
			sAdForegroundView = null;
			sTouchView = null;
			sAdBackgroundDialog = null;
			sVideoDialog = null;
			sAdVideoDialog = null;
			sAdForegroundDialog = null;
			sMediaControlDialog = null;
			sExitButton = null;
			sRequestCounter = 1;
			if (sOrientationListener != null) sOrientationListener.disable();
			sOrientationListener = null;
			sOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
			sVideoAspect = 0.f;
			sAdVideoAspect = 0.f;
			sScreenAspect = 0.f;
			sWindowAspect = 0.f;
			sScreenWidth = 0;
			sScreenHeight = 0;
			// Not req.release(): its posted orientation restore would run after sContext is cleared.
			for (InternalVideoRequest req : sVideoRequests.values()) {
				if (req.mMP != null) req.mMP.release();
			}
			sVideoRequests = null;
			// The lock is still held on the old activity object, so clearing the field here does
			// not release the monitor early.
			sContext = null;
		}
	}
	
	/**
	 * Looks up the request and puts the video width or height into the upper 32 bits of the
	 * returned long; an unknown name, handle 0 or a missing request returns
	 * KVAST_RESULT_INVALID_PARAM.
	 */
	protected long internalQueryInt(int name,int handle) {
		long result = KVAST_RESULT_INVALID_PARAM;
		if (name == KVAST_QUERY_MEDIA_WIDTH) {
			synchronized(sContext) {
				InternalVideoRequest req = sVideoRequests.get(handle);
				if (handle != 0 && req != null && req.mHandle == handle) {
					result = ((long)(req.getWidth())) << 32;
				}
			}
		} else if (name == KVAST_QUERY_MEDIA_HEIGHT) {
			synchronized(sContext) {
				InternalVideoRequest req = sVideoRequests.get(handle);
				if (handle != 0 && req != null && req.mHandle == handle) {
					result = ((long)(req.getHeight())) << 32;
				}
			}
		}
		return result;
	}
		
	/**
	 * Sets the logging and toast switches first so the rest of setup obeys them, then stores the
	 * activity, creates fresh component layouts and the request map, starts orientation tracking
	 * and reports the display size to native code.
	 */
	protected static boolean internalConfigure(Activity context, boolean showLogging, boolean showToasts) {
		sShowDebugToast = showToasts;
		sLogging = showLogging;
		
		if (sLogging)
			Log.i(TAG,"internalConfigure");
		
		// A second call only logs a warning; it replaces the context and discards all existing
		// layouts and requests.
		if (sContext != null) {
			Log.w(TAG,"internalConfigure - new context?!");
		}
		
		sContext = context;
		// New layouts start with zero sizes and placement 0, meaning full-screen and centred until
		// setComponentLayout changes them.
		for (int i = 0; i < AD_COMPONENT_COUNT; ++i) {
			sLayouts[i] = new ComponentLayout();
			sLayouts[i].component = i;
		}
		sVideoRequests = new HashMap<Integer,InternalVideoRequest>();
		
		// Listen for orientation changes to update size of video views...
		sOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
		// OrientationEventListener reports angles in degrees, so any small tilt that changes the
		// angle triggers a non-forced layout update, not only a quarter turn.
		sOrientationListener = new OrientationEventListener(sContext, SensorManager.SENSOR_DELAY_UI) {
			@Override public void onOrientationChanged(int orientation) {
				if (sOrientation != orientation) {
					updateAdLayout(false);
					sOrientation = orientation;
				}
			}
		};
		sOrientationListener.enable();

		// The display size is reported here without updating sScreenWidth and sScreenHeight, so
		// the first updateVideoSize call reports it once more.
		int screenWidth = sContext.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = sContext.getWindowManager().getDefaultDisplay().getHeight();
		on_screen_changed(screenWidth,screenHeight);
		return true;
	}
	
	/**
	 * Creates a request, places its window from the linear or video component layout, and starts
	 * asynchronous loading; returns the new handle, or 0 if loading could not start.
	 */
	protected static int internalRequestVideo(String uriPath, boolean isLinearAd, int bufferPercentage) {
		if (sLogging)
			Log.i(TAG,"internalRequestVideo: '" + uriPath + "'");
		
		int result;
		synchronized(sContext) {
			InternalVideoRequest req = new InternalVideoRequest(uriPath,isLinearAd,bufferPercentage);
			
			ComponentLayout layout;
			if (isLinearAd) layout = sLayouts[AD_COMPONENT_LINEAR];
			else layout = sLayouts[AD_COMPONENT_VIDEO];
	
			// Assume fullscreen by default 
			int screenWidth = sContext.getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = sContext.getWindowManager().getDefaultDisplay().getHeight();
			// Example on a 1280x720 screen: a 640x360 layout with BOTTOM|RIGHT placement gets x
			// 640 and y 360, while with placement 0 it is centred at x 320 and y 180.
			int vw = layout.width == 0 ? screenWidth : layout.width;
			int vh = layout.height == 0 ? screenHeight : layout.height;
			int vy, vx;
			// TOP is checked before BOTTOM and LEFT before RIGHT, so conflicting bits resolve
			// toward the top-left.
			if ((layout.placement & KVAST_PLACEMENT_TOP) != 0) vy = 0;
			else if ((layout.placement & KVAST_PLACEMENT_BOTTOM) != 0) vy = screenHeight - vh;
			else vy = screenHeight/2 - vh/2;
			if ((layout.placement & KVAST_PLACEMENT_LEFT) != 0) vx = 0;
			else if ((layout.placement & KVAST_PLACEMENT_RIGHT) != 0) vx = screenWidth - vw;
			else vx = screenWidth/2 - vw/2;
			
			req.mVideoX = vx;
			req.mVideoY = vy;
			req.mVideoFullscreen = layout.fullscreen;
			req.mVideoW = vw;
			req.mVideoH = vh;
			
			// On failure the new player is released and the request is never stored, though its
			// handle number is already consumed.
			if (!req.execute()) {
				req.release();
				if (sLogging)
					Log.w(TAG,"internalRequestVideo - Failed to set up new request");
				result = 0;
			} else {
				sVideoRequests.put(req.mHandle, req);
				if (sLogging)
					Log.i(TAG,"Requested video, handle = " + req.mHandle);
				result = req.mHandle;
			}
		}
		return result;
	}
	
	/**
	 * The returned value only says the handle was known when called; the pause runs later on the
	 * UI thread and posts KVAST_EVENT_VIDEO_PAUSED only if it succeeded.
	 */
	protected static boolean internalPauseVideo(int handle) {
		if (sLogging)
			Log.i(TAG,"internalPauseVideo - Pausing video request " + handle);
		boolean ret = false;
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (req != null) {
				ret = true;
			}
		}
		sContext.runOnUiThread(new Runnable() { 
			public void run() {
				boolean report = false;
				synchronized(sContext) {
					InternalVideoRequest req = sVideoRequests.get(handle);
					// Pauses sMediaPlayer, the main video player, whichever request the handle
					// names; it is skipped when no main video is playing.
					if (req != null && sMediaPlayer != null) {
						report = true;
						try {
							sMediaPlayer.pause();
						} catch (IllegalStateException e) {
							report = false;
						}
					}
				}
				if (report)
					post_video_event(handle,KVAST_EVENT_VIDEO_PAUSED,KVAST_RESULT_OK);
			}});
		return ret;
	}
	
	/**
	 * Mirrors internalPauseVideo but starts sMediaPlayer; the resume event carries the current
	 * orientation code as its result.
	 */
	protected static boolean internalResumeVideo(int handle) {
		if (sLogging)
			Log.i(TAG,"internalResumeVideo - Resuming video request " + handle);
		boolean ret = false;
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (req != null) {
				ret = true;
			}
		}
		sContext.runOnUiThread(new Runnable() { 
			public void run() {
				boolean report = false;
				synchronized(sContext) {
					InternalVideoRequest req = sVideoRequests.get(handle);
					if (req != null && sMediaPlayer != null) {
						report = true;
						try {
							sMediaPlayer.start();
						} catch (IllegalStateException e) {
							report = false;
						}
					}
				}
				if (report)
					post_video_event(handle,KVAST_EVENT_VIDEO_RESUMED,isPortrait() ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
			}});
		return ret;
	}
	
	/**
	 * Ends playback on the UI thread, releases the request and removes it from the map, then posts
	 * KVAST_EVENT_VIDEO_SKIPPED with the position reached in milliseconds; the return value only
	 * reflects whether the handle was known.
	 */
	protected static boolean internalStopVideo(int handle) {
		if (sLogging)
			Log.i(TAG,"internalStopVideo - Stopping video request " + handle);
		boolean ret = false;
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (req != null) {
				ret = true;
			}
		}
		sContext.runOnUiThread(new Runnable() { 
			public void run() {
				boolean report = false;
				// The position is read before release() clears the player, so the skip event
				// reports where playback stopped.
				int time = 0;
				synchronized(sContext) {
					InternalVideoRequest req = sVideoRequests.get(handle);
					if (req != null) {
						// Teardown happens only if that kind's view is still attached; if it is
						// already gone the request stays in the map and no event is sent.
						if (req.mIsLinearAd) {
							if (sAdMediaPlayer != null) time = sAdMediaPlayer.getCurrentPosition();
							if (sAdVideoDialog != null) { sAdVideoDialog.dismiss(); sAdVideoDialog = null; }
							if (sAdVideoView != null) {
								sAdVideoView.onMovieFinished();
								((ViewGroup)sAdVideoView.getParent()).removeView(sAdVideoView);
								sAdVideoView = null;
								// release() runs before the status is set, which also clears
								// sAdMediaPlayer or sMediaPlayer if they point at this request's
								// player.
								req.release();
								sVideoRequests.remove(handle);
								if (req.mErrorReported == KVAST_RESULT_OK) {
									req.mStatus = KVAST_STATUS_FINISHED;
									if (sLogging)
										Log.i(TAG,"Video finished (from stop) = " + req.mHandle);
									report = true;
								}
							}
						} else {
							if (sMediaPlayer != null) time = sMediaPlayer.getCurrentPosition();
							if (sVideoDialog != null) { sVideoDialog.dismiss(); sVideoDialog = null; }
							if (sVideoView != null) {
								sVideoView.onMovieFinished();
								((ViewGroup)sVideoView.getParent()).removeView(sVideoView);
								sVideoView = null;
								req.release();
								sVideoRequests.remove(handle);
								if (req.mErrorReported == KVAST_RESULT_OK) {
									req.mStatus = KVAST_STATUS_FINISHED;
									if (sLogging)
										Log.i(TAG,"Video finished (from stop) = " + req.mHandle);
									report = true;
								}
							}
							// The overlay dialogs are dismissed but their fields are kept, so
							// internalPlayVideo can show the background dialog again and rebuild
							// the others.
							if (sMediaControlDialog != null) { sMediaControlDialog.dismiss(); }
							if (sAdBackgroundDialog != null) { sAdBackgroundDialog.dismiss(); }
							if (sAdForegroundDialog != null) { sAdForegroundDialog.dismiss(); }
						}
					}
				}
				if (report)
					post_video_event(handle,KVAST_EVENT_VIDEO_SKIPPED,time);
			}});
		return ret;
	}
	
	/**
	 * Releases the player and removes the request at once on the calling thread, then posts
	 * removal of that kind's view and all overlay dialogs; returns false for an unknown handle,
	 * though the UI teardown still runs.
	 */
	protected static boolean internalReleaseVideo(int handle) {
		if (sLogging)
			Log.i(TAG,"internalReleaseVideo - Releasing video request " + handle);
		boolean ret = false;
		boolean isLinearAd = false;
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (req != null) {
				isLinearAd = req.mIsLinearAd;
				req.release();
				sVideoRequests.remove(handle);
				ret = true;
			}
		}
		final boolean isLinearAd2 = isLinearAd;
		// Unlike internalStopVideo, this also nulls the overlay dialogs and views, so the next
		// play call rebuilds them through internalSetupAdView.
		sContext.runOnUiThread(new Runnable() { 
			public void run() {
				synchronized(sContext) {
					if (isLinearAd2) {
						if (sAdVideoDialog != null) { sAdVideoDialog.dismiss(); sAdVideoDialog = null; }
						if (sAdVideoView != null) {
							sAdVideoView.onMovieFinished();
							((ViewGroup)sAdVideoView.getParent()).removeView(sAdVideoView);
							sAdVideoView = null;
						}
					} else {
						if (sVideoDialog != null) { sVideoDialog.dismiss(); sVideoDialog = null; }
						if (sVideoView != null) {
							sVideoView.onMovieFinished();
							((ViewGroup)sVideoView.getParent()).removeView(sVideoView);
							sVideoView = null;
						}
					}
					if (sMediaControlDialog != null) { sMediaControlDialog.dismiss(); sMediaControlDialog = null; sExitButton = null; }
					if (sAdBackgroundDialog != null) { sAdBackgroundDialog.dismiss(); sAdBackgroundDialog = null; }
					if (sAdForegroundDialog != null) { sAdForegroundDialog.dismiss(); sAdForegroundDialog = null; }
					sAdBackgroundView = null;
					sAdForegroundView = null;
					sTouchView = null;
				}
			}});
		return ret;
	}
	
	/**
	 * The four accessors below return a default for handle 0 or an unknown handle: duration -1,
	 * position 0, volume 0, and no seek.
	 */
	protected static long internalGetVideoDuration(int handle) {
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (handle != 0 && req != null && req.mHandle == handle) {
				return req.getDuration();
			}
			return -1;
		}
	}
	
	protected static long internalGetVideoPosition(int handle) {
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (handle != 0 && req != null && req.mHandle == handle) {
				return req.getPosition();
			}
			return 0;
		}
	}
	
	protected static void internalSetVideoPosition(int handle, long position) {
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (handle != 0 && req != null && req.mHandle == handle) {
				req.setPosition(position);
			}
			return;
		}
	}
	
	protected static int internalGetVideoVolume(int handle) {
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (handle != 0 && req != null && req.mHandle == handle) {
				return req.getVolume();
			}
			return 0;
		}
	}
	
	/**
	 * An unknown handle reports FAILED_TO_LOAD, the same value as a real load failure.
	 */
	protected static int internalGetVideoStatus(int handle) {
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (handle != 0 && req != null && req.mHandle == handle) {
				return req.mStatus;
			}
			return KVAST_STATUS_FAILED_TO_LOAD;
		}
	}
	
	/**
	 * Takes effect only if set before playback, since start() reads mOrientation when
	 * internalPlayVideo runs and release() restores the saved orientation.
	 */
	protected static void internalSetOrientation(int handle, int orientation) {
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (req != null) {
				req.mOrientation = orientation;
			}
		}
	}
	
	protected static int internalRequestDownload(String uri,int maxSize) {
		// Not implemented
		assert false;
		return 0;
	}
	
	/**
	 * Changes only the current exit-button bit; the UI refresh is posted only when the flags
	 * actually changed.
	 */
	protected static boolean internalShowExitButton(boolean show) {
		int oldFlags = sAdComponentCurrentVisibilityFlags;
		if (show) {
			sAdComponentCurrentVisibilityFlags |= AD_COMPONENT_EXIT_BUTTON_FLAG;
		} else {
			sAdComponentCurrentVisibilityFlags &= ~AD_COMPONENT_EXIT_BUTTON_FLAG;
		}
		if (oldFlags != sAdComponentCurrentVisibilityFlags)
			refreshAdComponents();
		return true;
	}
		
	/**
	 * componentFlags uses the AD_COMPONENT_*_FLAG bits; of these, only the exit button bit is read
	 * by refreshAdComponents.
	 */
	protected static boolean internalShowAdComponents(int componentFlags, boolean show) {
		int oldFlags = sAdComponentGlobalVisibilityFlags;
		if (show) {
			sAdComponentGlobalVisibilityFlags |= componentFlags;
		} else {
			sAdComponentGlobalVisibilityFlags &= ~componentFlags;
		}
		if (oldFlags != sAdComponentGlobalVisibilityFlags)
			refreshAdComponents();
		return true;
	}
	
	/**
	 * The exit button is made visible only when the global and current bits are both set and the
	 * exit layout is not marked ignoreComponent; otherwise it is made invisible.
	 */
	protected static void refreshAdComponents() {
		if (sContext != null) {
			sContext.runOnUiThread(new Runnable() { 
				public void run() {
					// sContext is checked again because internalTerminate may clear it between
					// posting and running.
					if (sContext != null) {
						synchronized(sContext) {
							if ((sAdComponentGlobalVisibilityFlags & AD_COMPONENT_EXIT_BUTTON_FLAG) != 0 &&
								(sAdComponentCurrentVisibilityFlags & AD_COMPONENT_EXIT_BUTTON_FLAG) != 0 && !sLayouts[AD_COMPONENT_EXIT_BUTTON].ignoreComponent) {
								if (sExitButton != null && sExitButton.getVisibility() != View.VISIBLE) sExitButton.setVisibility(View.VISIBLE);
							} else {
								if (sExitButton != null && sExitButton.getVisibility() != View.INVISIBLE) sExitButton.setVisibility(View.INVISIBLE);
							}
						}
					}
				}});
		}
	}
	
	protected static boolean internalShowLink(boolean show) {
		// Not implemented
		assert false;
		return false;
	}
	
	protected static boolean internalShowAdTime(boolean show,float timeInSec,int index,int count) {
		// Not implemented
		assert false;
		return false;
	}
	
	/**
	 * Allocates a handle from the shared counter without storing any request; returns 0 when the
	 * SDK is not configured.
	 */
	protected static int internalRequestAd() {
		if (sContext == null) return 0;
		synchronized(sContext) {
			int handle = sRequestCounter;
			sRequestCounter++;
			if (sLogging)
				Log.i(TAG,"internalRequestAd: '" + handle + "'");
			showDebugToast("Ad requested = " + handle);
			return handle;
		}
	}
	
    /**
     * Example: placement TOP|RIGHT (40) gives Gravity.TOP | Gravity.RIGHT, and
     * KVAST_PLACEMENT_CENTER (3) gives CENTER_VERTICAL | CENTER_HORIZONTAL.
     */
    private static int getGravityFromPlacement(int placement) {
    	int gravity;
    	if ((placement & KVAST_PLACEMENT_BOTTOM) != 0) {
    		gravity = Gravity.BOTTOM;
    	} else if ((placement & KVAST_PLACEMENT_TOP) != 0) {
	    	gravity = Gravity.TOP;
    	} else {
	    	gravity = Gravity.CENTER_VERTICAL;
    	}
    	if ((placement & KVAST_PLACEMENT_LEFT) != 0) {
    		gravity |= Gravity.LEFT;
    	} else if ((placement & KVAST_PLACEMENT_RIGHT) != 0) {
	    	gravity |= Gravity.RIGHT;
    	} else {
	    	gravity |= Gravity.CENTER_HORIZONTAL;
    	}
    	return gravity;
    }
    
	/**
	 * No validation; any value, including 0, is stored.
	 */
	protected static void internalSetCurrentAd(int handle) {
		if (sLogging)
			Log.i(TAG,"internalSetCurrentAd: '" + handle + "'");
		sCurrentAdHandle = handle;
	}
	
	/**
	 * Creates on demand, without showing them, the three full-screen layers: a black background
	 * holding sAdBackgroundView, a foreground holding sAdForegroundView, and a media-control layer
	 * with a clickable touch view and the exit button. Must run on the UI thread; internalPlayVideo
	 * calls it and then shows the dialogs.
	 */
	protected static void internalSetupAdView() {
		if (sLogging)
			Log.i(TAG,"Setting up views for ad");

		if (sAdBackgroundDialog == null) {
	        if (sLogging)
	            Log.i(TAG,"Creating background layer");
	
			// Non-cancelable, so the back key cannot dismiss the layer; dimming is turned off and
			// FLAG_NOT_TOUCH_MODAL lets touches outside the window's bounds reach the windows
			// behind it.
			sAdBackgroundDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	        sAdBackgroundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        sAdBackgroundDialog.setCancelable(false);
			sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			Window window = sAdBackgroundDialog.getWindow();
			WindowManager.LayoutParams windowLp = window.getAttributes();
			windowLp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			windowLp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			window.setAttributes(windowLp);
	        sAdBackgroundView = new MediaBackgroundView(sContext);
	        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
	        		ViewGroup.LayoutParams.FILL_PARENT,
	        		ViewGroup.LayoutParams.FILL_PARENT,
	        		Gravity.CENTER);
	        sAdBackgroundDialog.addContentView(sAdBackgroundView, lp);
	        sAdBackgroundView.clearAnimation();
			sAdBackgroundDialog.getWindow().setWindowAnimations(0);
			sAdBackgroundView.updateImage(null, KVAST_PLACEMENT_CENTER, KVAST_SCALING_STRETCH, 0,0,0,0,0);
		}

		if (sAdForegroundDialog == null) {
	        if (sLogging)
	            Log.i(TAG,"Creating foreground layer");
	
			sAdForegroundDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	        sAdForegroundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        sAdForegroundDialog.setCancelable(false);
			Window window = sAdForegroundDialog.getWindow();
			WindowManager.LayoutParams windowLp = window.getAttributes();
			windowLp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			windowLp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			window.setAttributes(windowLp);
	        sAdForegroundView = new MediaBackgroundView(sContext);
	        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
	        		ViewGroup.LayoutParams.FILL_PARENT,
	        		ViewGroup.LayoutParams.FILL_PARENT,
	        		Gravity.CENTER);
	        sAdForegroundView.clearAnimation();
	        sAdForegroundDialog.addContentView(sAdForegroundView, lp);
	        sAdForegroundView.clearAnimation();
			sAdForegroundDialog.getWindow().setWindowAnimations(0);
			sAdForegroundView.updateImage(null, KVAST_PLACEMENT_CENTER, KVAST_SCALING_STRETCH, 0,0,0,0,0);
		}
		        
        // The exit button is built with this layer, so it exists only while sMediaControlDialog
        // does; internalPlayVideo nulls both before rebuilding them.
        if (sMediaControlDialog == null) {
	        if (sLogging)
	            Log.i(TAG,"Creating media controls layer");
	
			sMediaControlDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			sMediaControlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			sMediaControlDialog.setCancelable(false);
			// A null background keeps this layer transparent so the video and ad layers below stay
			// visible.
			sMediaControlDialog.getWindow().setBackgroundDrawable(null);
			Window window = sMediaControlDialog.getWindow();
			WindowManager.LayoutParams windowLp = window.getAttributes();
			windowLp.gravity = Gravity.CENTER;
			windowLp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(windowLp);
	        sTouchView = new MediaBackgroundView(sContext);
	        sTouchView.setClickable(true); // For tracking mouse clicks on media
	        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT,
	                ViewGroup.LayoutParams.FILL_PARENT,
	                Gravity.CENTER);
	        sTouchView.clearAnimation();
	        sMediaControlDialog.addContentView(sTouchView, lp);
	        sTouchView.clearAnimation();
			sMediaControlDialog.getWindow().setWindowAnimations(0);
			sTouchView.updateImage(null, KVAST_PLACEMENT_CENTER, KVAST_SCALING_STRETCH, 0,0,0,0,0);
			sTouchView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (sLogging)
						Log.i(TAG,"Media control layer clicked");
				}
			});
			
    		sExitButton = new Button(sContext);
    		sExitButton.setBackgroundResource(R.drawable.exit_button);
    		
			int w,h;
			int screenWidth = sContext.getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = sContext.getWindowManager().getDefaultDisplay().getHeight();
			// The square button side is one twentieth of the longer screen side, with margins of
			// an eighth of that; on 1280x720 it is 64x64 with 8-pixel margins.
			if (screenWidth > screenHeight) { w = screenWidth / 20; h = screenWidth / 20; }
			else { w = screenHeight / 20; h = screenHeight / 20;  }
			int gravity = getGravityFromPlacement(sLayouts[AD_COMPONENT_EXIT_BUTTON].placement);
			FrameLayout.LayoutParams exitLp = new FrameLayout.LayoutParams(w,h,gravity);
			exitLp.setMargins(w/8,h/8,w/8,h/8);
			sMediaControlDialog.addContentView(sExitButton, exitLp);
    		sExitButton.setLayoutParams(exitLp);
    		sExitButton.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					if (sLogging)
						Log.i(TAG,"Exit button pressed by user");
					on_exit_or_skip();
				}});
    		// Starts hidden; refreshAdComponents decides whether it is shown.
    		sExitButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opens the URI with an ACTION_VIEW intent; if no activity can handle it, startActivity throws
	 * ActivityNotFoundException instead of returning.
	 */
	protected static boolean internalGoToURI(String sURI) {
		if (sLogging)
			Log.i(TAG,"Go to URI: " + sURI);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURI));
		sContext.startActivity(browserIntent);
		return true;
	}
	
	/**
	 * The returned string always has len characters; positions the single read() does not fill
	 * remain the zero character.
	 */
	public static String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
	    Reader reader = new InputStreamReader(stream, "UTF-8");        
	    char[] buffer = new char[len];
	    reader.read(buffer);
	    return new String(buffer);
	}
	
	/**
	 * Sends a GET and returns only the first 64 characters of the body; the status code is only
	 * logged, and an error status makes getInputStream throw IOException.
	 */
	private static String downloadUrl(String myurl) throws IOException {
	    InputStream is = null;
	    int len = 64; // Only the start of the response is read
	    String contentAsString = "";
	    try {
	        URL url = new URL(myurl);
	        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	        // Waits up to 15 seconds to connect and 10 seconds between reads before an exception
	        // ends the request.
	        conn.setReadTimeout(10000 /* milliseconds */);
	        conn.setConnectTimeout(15000 /* milliseconds */);
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        conn.connect();
	        int response = conn.getResponseCode();
	        if (sLogging) {
		        Log.d(TAG,"Post response: " + response);
	        }
	        is = conn.getInputStream();
	        contentAsString = readIt(is, len);
	    } finally {
	        if (is != null) is.close();
	    } 
	    return contentAsString;
	}
	
	/**
	 * Runs the GET off the UI thread; onPostExecute runs back on the UI thread and only logs the
	 * result.
	 */
	private static class PostTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
            // Returned when downloadUrl throws IOException, so a failure shows up only as this
            // logged text.
            String output = "Unable to retrieve tracking URL. URL may be invalid.";
            try {
                output = downloadUrl(urls[0]);
            } catch (IOException e) {
            }
            return output;
		}
		@Override
        protected void onPostExecute(String result) {
			if (sLogging) {
				Log.i(TAG,"Post URI response: " + result);
			}
		}
	}
	
	/**
	 * Returns true as soon as the background task is queued, whatever the request's outcome.
	 */
	protected static boolean internalPostURI(String sURI) {
		if (sLogging) {
			Log.i(TAG,"Post URI: " + sURI);
		}
		new PostTask().execute(sURI);
		return true;
	}
	
	/**
	 * Stores the new rectangle on the request and, for the matching kind, in the static window
	 * fields read by updateVideoSize; only width and height affect the sizing there. Returns
	 * KVAST_RESULT_INVALID_PARAM for an unknown handle.
	 */
	protected static int internalUpdateVideoWindow(int handle, int x, int y, int width, int height, boolean fullscreen) {
		if (sLogging)
			Log.i(TAG,"Updating video window: " + handle + " " + x + "x" + y + " " + width + "x" + height);
		int result;
		synchronized(sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (req != null && req.mHandle == handle) {
				req.mVideoX = x;
				req.mVideoY = y;
				req.mVideoW = width;
				req.mVideoH = height;
				req.mVideoFullscreen = fullscreen;
				if (req.mIsLinearAd) {
					sAdVideoX = req.mVideoX;
					sAdVideoY = req.mVideoY;
					sAdVideoW = req.mVideoW;
					sAdVideoH = req.mVideoH;
					sAdVideoFullscreen = req.mVideoFullscreen;
				} else {
					sVideoX = req.mVideoX;
					sVideoY = req.mVideoY;
					sVideoW = req.mVideoW;
					sVideoH = req.mVideoH;
					sVideoFullscreen = req.mVideoFullscreen;
				}
				// The background colour is updated only when a main video dialog exists; black for
				// fullscreen, transparent otherwise.
				if (sVideoDialog != null) {
					sContext.runOnUiThread(new Runnable() { 
						public void run() {
							if (req.mVideoFullscreen) {
								if (req.mIsLinearAd) sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
								else sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
								sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
							} else {
								if (req.mIsLinearAd) sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
								else sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
								sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
							}
						}});
				}
				result = KVAST_RESULT_OK;
			} else {
				if (sLogging)
					Log.w(TAG,"internalUpdateVideoWindow failed because of invalid handle = " + handle);
				result = KVAST_RESULT_INVALID_PARAM;
			}
		}
		return result;
	}
	
	/**
	 * Validates on the calling thread and returns KVAST_RESULT_OK once the work is posted; the
	 * dialogs are built and playback starts later on the UI thread, reported by
	 * KVAST_EVENT_VIDEO_STARTED_PLAYING.
	 */
	protected static int internalPlayVideo(int handle, int flags) {
		synchronized (sContext) {
			InternalVideoRequest req = sVideoRequests.get(handle);
			if (req == null || req.mHandle != handle) {
				if (sLogging)
					Log.w(TAG,"internalPlayVideo failed because of invalid handle = " + handle);
				return KVAST_RESULT_INVALID_PARAM;
			}
			// Playing is refused until the request is READY_TO_PLAY, so a PLAYING or FINISHED
			// request cannot be started again through this method.
			if (req.mStatus != KVAST_STATUS_READY_TO_PLAY) {
				if (sLogging)
					Log.w(TAG,"internalPlayVideo failed because video wasn't actually ready to play");
				return KVAST_RESULT_NOT_READY;
			}
			if (!sIsRunning) {
				if (sLogging)
					Log.w(TAG,"internalPlayVideo failed because application is not in running state");
				return KVAST_RESULT_NOT_READY;
			}
		}
		
		// Between posting and running, the app may pause or the request may be released, so both
		// are checked again and the call ends without any event if either happened.
		sContext.runOnUiThread(new Runnable() { 
			public void run() {
				boolean report = false;
				synchronized(sContext) {
					if (!sIsRunning) return;
					if (sLogging)
						Log.i(TAG,"internalPlayVideo = " + handle);
					InternalVideoRequest req = sVideoRequests.get(handle);
					if (req != null && req.mHandle == handle) {
						if (req.mIsLinearAd) {
							sAdMediaPlayer = req.mMP;
							sAdVideoX = req.mVideoX;
							sAdVideoY = req.mVideoY;
							sAdVideoW = req.mVideoW;
							sAdVideoH = req.mVideoH;
							sAdVideoFullscreen = req.mVideoFullscreen;
						} else {
							sMediaPlayer = req.mMP;
							sVideoX = req.mVideoX;
							sVideoY = req.mVideoY;
							sVideoW = req.mVideoW;
							sVideoH = req.mVideoH;
							sVideoFullscreen = req.mVideoFullscreen;
						}
						// The control and foreground layers are discarded and recreated by
						// internalSetupAdView so they are rebuilt on top, with the exit button
						// using the current exit layout; the background layer is reused if it
						// exists.
						if (sMediaControlDialog != null) {
							sMediaControlDialog.dismiss();
							sMediaControlDialog = null;
							sExitButton = null;
						}
						if (sAdForegroundDialog != null) {
							sAdForegroundDialog.dismiss();
							sAdForegroundDialog = null;
						}
						internalSetupAdView();
						if (req.mIsLinearAd) {
					        if (sAdVideoDialog == null) {
						        if (sLogging)
						            Log.i(TAG,"Creating ad video dialog = " + handle);
								sAdVideoDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						        sAdVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						        sAdVideoDialog.setCancelable(false);
								sAdVideoDialog.getWindow().setBackgroundDrawable(null);
					        }
							// A new view is created on every play call and added to the existing
							// dialog for that kind.
							sAdVideoView = new VideoView(sContext,sAdMediaPlayer);
					        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					                ViewGroup.LayoutParams.FILL_PARENT,
					                ViewGroup.LayoutParams.FILL_PARENT,
					                Gravity.CENTER);
							sAdVideoDialog.addContentView(sAdVideoView,lp);
							sAdVideoView.setLayoutParams(lp);
					        if (sAdVideoFullscreen) {
					        	sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
					        	if (sAdBackgroundDialog != null) sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
					        } else {
					        	sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
					        	if (sAdBackgroundDialog != null) sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
					        }
						} else {
							if (sVideoDialog == null) {
						        if (sLogging)
						            Log.i(TAG,"Creating video dialog = " + handle);
								sVideoDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						        sVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						        sVideoDialog.setCancelable(false);
								sVideoDialog.getWindow().setBackgroundDrawable(null);
							}
							sVideoView = new VideoView(sContext,sMediaPlayer);
					        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					                ViewGroup.LayoutParams.FILL_PARENT,
					                ViewGroup.LayoutParams.FILL_PARENT,
					                Gravity.CENTER);
							sVideoDialog.addContentView(sVideoView,lp);
							sVideoView.setLayoutParams(lp);
					        if (sVideoFullscreen) {
					        	sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
					        	if (sAdBackgroundDialog != null) sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
					        } else {
					        	sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
					        	if (sAdBackgroundDialog != null) sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
					        }
						}
						// Applies the request's forced orientation before the dialogs are shown.
						req.start();
						// Dialogs are shown from background to control layer so each one shown
						// later sits above the earlier ones and the control layer receives touches
						// first.
						sAdBackgroundDialog.show();
						if (sVideoDialog != null) sVideoDialog.show();
						if (sAdVideoDialog != null) sAdVideoDialog.show();
						sAdForegroundDialog.show();
						sMediaControlDialog.show();
						// Starts the player chosen by the request's kind, which was just stored in
						// the static field.
						if (req.mIsLinearAd) sAdMediaPlayer.start();
						else sMediaPlayer.start();
						if (sVideoView != null) { sVideoView.onMovieStarted(); }
						if (sAdVideoView != null) { sAdVideoView.onMovieStarted(); }
						// Setting the key listener here or clearing it in the else branch makes
						// each play call replace the previous call's back-key choice.
						if ((flags & KVAST_PLAY_USE_OS_CONTROLS) != 0) {
							if (sMediaControlDialog != null) {
								sMediaControlDialog.setOnKeyListener(new Dialog.OnKeyListener() {
									public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
										boolean handled = false; 
									      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
									    	  handled = true;
									    	  on_exit_or_skip();
									      }
									      return handled;
									}
								});
							}
						} else {
							if (sExitButton != null) sExitButton.setVisibility(View.INVISIBLE);
							if (sMediaControlDialog != null) sMediaControlDialog.setOnKeyListener(null);
						}
						// The status changes inside the lock, before the event is posted.
						req.mStatus = KVAST_STATUS_PLAYING;
						report = true;
						if (sLogging)
							Log.i(TAG,"Video started playing = " + handle);
					}
				}
				// A forced layout pass sizes the new video views and ad layers, then the start
				// event reports the current orientation code.
				if (report) {
					updateAdLayout(true);
					post_video_event(handle,KVAST_EVENT_VIDEO_STARTED_PLAYING,isPortrait() ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
				}
			}});
		// Only the validation above can fail; problems found later on the UI thread return no
		// result.
		return KVAST_RESULT_OK;
	}
	
}
