/*
 * Creates a hidden, JavaScript-enabled WebView inside the activity's frame layout and later loads
 * a URL into it, both on the UI thread. On Android 2.2 and below, the constructor first tries to
 * open the WebView cache database. If that fails, it creates no WebView and firstStart does
 * nothing.
 */
package com.sollato.apps.diamonddiggersaga;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

public class AdTruth
{
	private DiamondDiggerExperimentationActivity mMainActivity;
	private WebView mWebView;

	public AdTruth(final DiamondDiggerExperimentationActivity mainActivity)
	{
		mMainActivity = mainActivity;

		boolean webViewIsCorrupt = false;
		// on android 2.2 FroYo and below we need to check for a corrupt webviewCache.db
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) 
		{
			webViewIsCorrupt = webViewIsProbablyCorrupt(mainActivity);
		}

		if (!webViewIsCorrupt)
		{
			mMainActivity.runOnUiThread(new Runnable()
			{
				@SuppressLint("SetJavaScriptEnabled")
				@Override
				public void run()
				{
					mWebView = new WebView(mainActivity);
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.setVisibility(View.GONE);
					mMainActivity.getViewGroup().addView(mWebView);
				}
			});
		}
	}

	public void firstStart(final String url)
	{
		mMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// mWebView stays null when the cache check failed, so the load is skipped.
				if (mWebView != null)
				{
					mWebView.loadUrl(url);
				}
			}
		});
	}

	// Returns true if the webview cache database cannot be opened
	public static final boolean webViewIsProbablyCorrupt(Context context)
	{
		// Returns false only when the database opens and is closed again; a null result or any
		// Throwable falls through to true.
		try
		{
			SQLiteDatabase db = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
			if (db != null)
			{
				db.close();
				return false;
			}
		}
		catch (Throwable t)
		{
			Log.w("DiamondDiggerExperimentationActivity", t);
		}
		return true;
	}
}
