/*
 * Hosts the native game. onCreate loads the native library, starts the platform layer and builds a
 * FrameLayout in which a splash view is drawn over the game view. removeSplashScreen and
 * showSplashScreen take the splash out of that layout or put it back, on the UI thread.
 * getViewGroup hands the layout to other code, such as AdTruth, for extra views. SplashView paints
 * a stretched gradient with a centred logo sized to the screen orientation.
 */
package com.sollato.apps.diamonddiggersaga;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.king.core.GameActivity;
import com.king.phoenix.toolbelt.email.NativeEmailView;
import com.king.sdk.platform_interface.Device;

import java.security.MessageDigest;

public class DiamondDiggerExperimentationActivity extends GameActivity 
{
	private SplashView mSplashView;
	private FrameLayout mFrameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {        	    	
    	// Must run before any native method, including createNativeInstance below.
    	System.loadLibrary("DiamondDiggerSaga"); // This line loads the native code library
    	
		// Initialize platform
		Device.init(this);
		
        super.setHasSplashScreen(true);        
        mSplashView = new SplashView(this);
        super.setMinimizeInsteadOfForceQuit(true);
        super.onCreate(savedInstanceState, PlatformProxy.createNativeInstance(this));
        
		NativeEmailView.mActivity = this;
        
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(mSplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // Inserted at index 0 so the game view sits beneath the splash view added just before it.
        mFrameLayout.addView(getGameView(), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        setContentView(mFrameLayout);
        
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    this.getPackageName(), 
                    PackageManager.GET_SIGNATURES);
            // Prints a Base64 SHA digest of each signing certificate to standard output; any
            // exception ends the loop without stopping startup.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String appHash =
                    Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                System.out.println("Hash Key: " + appHash);
            }
        } catch (Exception e) {
        }
        
    }
    
    public void removeSplashScreen() 
    {
    	// The task is queued on the game thread first and only from there posted to the UI thread,
    	// so removal waits until the game thread runs it.
    	runOnGameThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						// The parent check makes a second call, or one after the splash is gone,
						// do nothing.
						if (mSplashView.getParent() == mFrameLayout)
						{
							mFrameLayout.removeView(mSplashView);
							Log.i("FictionFactory", "Splash screen removed");
						}
					}
				});
				
			}
    	});
    	
    }
    
    public void showSplashScreen() 
    {
    	runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				// Adding a view that already has a parent would throw, so it is added only when
				// detached; with no index it lands above the game view.
				if (mSplashView.getParent() != mFrameLayout)
				{
					mFrameLayout.addView(mSplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				}
			}
    	});
    }
    
    public ViewGroup getViewGroup()
    {    	
    	return mFrameLayout;
    }
    
    /**
     * This class draws the loading splash graphics.
     */
    private class SplashView extends View
    {
    	private Bitmap mLogo;
    	private Bitmap mGradient;
    	private final float PORTRAIT_SCALE = 0.5f;
    	private final float LANDSCAPE_SCALE = 0.4f;

    	
    	/**
    	 * Creates a new instance.
    	 * 
    	 * @param context - the application context.
    	 */
		public SplashView(Context context) 
		{
			super(context);
    		mLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_logo);
			mGradient = BitmapFactory.decodeResource(context.getResources(), R.drawable.orange_gradient_background);
		}
		
		@Override
		protected void onDraw(Canvas canvas) 
		{
			super.onDraw(canvas);
			if (mLogo != null && mGradient != null)
			{
				// The gradient is stretched over the whole view; drawing is skipped if either
				// bitmap failed to decode.
				RectF rect = new RectF(0,0,getWidth(),getHeight());
				canvas.drawBitmap(mGradient, null, rect, null);
				
				float scale; // We're scaling the logo up or down
				// The logo keeps its aspect ratio: in landscape its height becomes 40% of the view
				// height, otherwise its width becomes 50% of the view width. For a 1280x720 view
				// and a 400x200 logo, scale = 0.4*720/200 = 1.44, drawn 576x288 from (352,216) to
				// (928,504).
				if (getWidth() >  getHeight())
				{
					scale = LANDSCAPE_SCALE * getHeight() / mLogo.getHeight();
				}
				else
				{
					scale = PORTRAIT_SCALE * getWidth() / mLogo.getWidth();
				}
				
				float sizeX = scale * mLogo.getWidth();
				float sizeY = scale * mLogo.getHeight();
				
				rect = new RectF(getWidth() / 2.0f - sizeX/2, getHeight() / 2.0f - sizeY/2, (getWidth() / 2.0f + sizeX/2), getHeight() / 2.0f + sizeY/2);
				
				canvas.drawBitmap(mLogo, null, rect, null);
			}
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
}
