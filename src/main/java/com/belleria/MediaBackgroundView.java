/*
 * An ImageView that stretches its image to fill its bounds. Its public fields record the
 * placement, scaling, handle and x/y/w/h values passed with the latest image update.
 */
package com.belleria;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class MediaBackgroundView extends ImageView
{
	private static String TAG = "BelleRiaSDK";
	
	public int mPlacement = BelleRiaSDK.KVAST_PLACEMENT_CENTER;
	public int mScaling = BelleRiaSDK.KVAST_SCALING_FULL;
	public int mHandle = 0;
	
	public int mX = 0;
	public int mY = 0;
	public int mW = 0;
	public int mH = 0;
	
	public MediaBackgroundView(Context context) 
	{
		super(context);
		
		this.setAdjustViewBounds(false);
		this.setWillNotDraw(false);
		this.setScaleType(ScaleType.FIT_XY);
		// Starts with no image, handle 0 and the default placement and scaling.
		this.updateImage(null, mPlacement, mScaling, 0, 0, 0, 0, 0);
	}
	
	public void updateImageFromResource(int resourceId, int placement, int scaling, int handle, int x, int y, int w, int h)
	{
		// Sets the background, not the image drawable, so getImageWidth and getImageHeight keep
		// reporting the drawable set by updateImage.
		this.setBackgroundResource(resourceId);
		
		mPlacement = placement;
		mScaling = scaling;
		mHandle = handle;
		
		mX = x;
		mY = y;
		mW = w;
		mH = h;
	}
	
	public void updateImage(Bitmap image, int placement, int scaling, int handle, int x, int y, int w, int h)
	{
		// A null image clears the drawable and resets the handle to 0, ignoring the handle passed
		// in.
		if (image == null)
		{
			this.setImageDrawable(null);			
			mHandle = 0;
		}
		else
		{
			this.setImageBitmap(image);
			mHandle = handle;
		}
		
		mPlacement = placement;
		mScaling = scaling;
		
		mX = x;
		mY = y;
		mW = w;
		mH = h;
	}
	
	public int getImageWidth()
	{
        return (getDrawable() == null) ? 0 : getDrawable().getIntrinsicWidth();
    }
    
	public int getImageHeight()
	{
        return (getDrawable() == null) ? 0 : getDrawable().getIntrinsicHeight();
    }
}
