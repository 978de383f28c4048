/*
 * Stand-in for the game engine's e-mail view (the native engine is not rebuilt here): only the
 * activity field that the game sets.
 */
package com.king.phoenix.toolbelt.email;

import android.app.Activity;

public class NativeEmailView
{
	public static Activity mActivity;
}
