/*
 * A SurfaceView that shows video from a MediaPlayer passed in by its creator, and pauses and
 * restarts that player as its surface is destroyed and recreated. mSurfaceExist and mMediaPaused
 * together decide whether resume may start playback. Surface creation and size changes ask
 * BelleRiaSDK to update the ad layout.
 */
package com.belleria;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback 
{	
	private MediaPlayer mMediaPlayer = null;
	private SurfaceHolder mHolder;
	
	private final static String TAG = "BelleRiaSDK";
	
	private boolean mMediaPaused = false;
	private boolean mSurfaceExist = false;
	
    public VideoView(Context context, MediaPlayer mediaPlayer)
    {
        super(context);
        mMediaPlayer = mediaPlayer;
        
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        this.setBackgroundColor(android.graphics.Color.BLACK);
        this.setWillNotDraw(true);
    }
    
    public void onMovieFinished()
    {
    	// While hidden, the view stays black and skips drawing; onMovieStarted makes the
    	// background transparent so the video shows.
    	this.setWillNotDraw(true);
    	this.setBackgroundColor(android.graphics.Color.BLACK);
    	this.setVisibility(View.GONE);
    } 
    
    public void onMovieStarted()
    {
    	this.setWillNotDraw(false);
    	this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    	this.setVisibility(View.VISIBLE);
    } 
        
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {	
    	if (BelleRiaSDK.sLogging)
    	{
			Log.d(TAG,"surfaceChanged called");
    	}
    	
		BelleRiaSDK.updateAdLayout(true);
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if (BelleRiaSDK.sLogging)
    	{
			Log.d(TAG,"surfaceDestroyed called");
    	}
		
		if (!mMediaPaused)
		{
			suspend();
		}
		
		// Cleared after suspending so that resume will not restart playback until a new surface
		// exists.
		mSurfaceExist = false;
	}
	
	public void surfaceCreated(SurfaceHolder holder) 
	{
		if (BelleRiaSDK.sLogging)
    	{
			Log.d(TAG,"surfaceCreated called");
    	}
		
		// Set before resume, which refuses to start without a surface; the player is then pointed
		// at the new surface.
		mSurfaceExist = true;
		
        if (mMediaPaused)
        {
        	resume();
        }
        
        mMediaPlayer.setDisplay(mHolder);
		BelleRiaSDK.updateAdLayout(true);
	}
		
	public void suspend()
	{
		try
		{
			if(!mMediaPaused)
			{
				mMediaPlayer.pause();
				// Set only after pause succeeds; if the player cannot pause, the
				// IllegalStateException leaves the flag false.
				mMediaPaused = true;
			}
		}
		catch (IllegalStateException e)
		{
			//we weren't playing anything anyway
		}
	}
	
	public void resume()
	{
		try
		{
			if (mSurfaceExist && mMediaPaused)
			{
				mMediaPaused = false;
				mMediaPlayer.start();
			}
		}
		catch (IllegalStateException e)
		{
			//we weren't playing anything anyway
		}
		
	}
}
