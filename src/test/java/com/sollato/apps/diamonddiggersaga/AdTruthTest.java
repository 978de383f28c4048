/*
 * Checks AdTruth on a started activity: its constructor adds a hidden WebView with JavaScript
 * enabled as the layout's third child, firstStart loads the given URL into it, and
 * webViewIsProbablyCorrupt answers false for a freshly started activity.
 */
package com.sollato.apps.diamonddiggersaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTruthTest
{
	@Test
	public void addsHiddenJavaScriptWebViewAndLoadsFirstStartUrl()
	{
		DiamondDiggerExperimentationActivity activity = DiamondDiggerExperimentationActivityTest.start();
		ViewGroup layout = activity.getViewGroup();
		AdTruth adTruth = new AdTruth(activity);
		// After start, the game view and splash are children 0 and 1, so the WebView comes third.
		assertEquals(3, layout.getChildCount());
		WebView webView = (WebView) layout.getChildAt(2);
		assertEquals(View.GONE, webView.getVisibility());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		adTruth.firstStart("http://localhost/first");
		assertEquals("http://localhost/first", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void cacheDatabaseThatOpensIsNotCorrupt()
	{
		assertFalse(AdTruth.webViewIsProbablyCorrupt(DiamondDiggerExperimentationActivityTest.start()));
	}
}
