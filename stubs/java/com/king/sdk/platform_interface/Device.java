/*
 * Stand-in for the game engine's platform layer (the native engine is not rebuilt here).
 */
package com.king.sdk.platform_interface;

import android.content.Context;
import android.util.Log;

public class Device
{
	public static void init(Context context)
	{
		Log.i("Device", "init " + context.getPackageName());
	}
}
