/*
 * Does the native engine's part for the README's start: it starts the real activity under
 * Robolectric, then calls the project's code the way the engine does through JNI. Options:
 * --fps N, --url URL (for AdTruth.firstStart).
 */
package com.sollato.apps.diamonddiggersaga;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class EngineExample
{
	public static void main(String[] args)
	{
		System.setProperty("engine.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(EngineExample.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static String option(String name, String value)
	{
		String[] args = System.getProperty("engine.args", "").split("\n");
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals("--" + name)) value = args[i + 1];
		return value;
	}

	private static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Method method : target.getClass().getDeclaredMethods())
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
		ShadowLog.stream = System.out;
		DiamondDiggerExperimentationActivity activity = Robolectric.buildActivity(DiamondDiggerExperimentationActivity.class).setup().get();
		System.out.println("Activity started: " + activity.getViewGroup().getChildCount() + " views, top one " + activity.getViewGroup().getChildAt(1).getClass().getSimpleName());

		Constructor<PlatformProxy> constructor = PlatformProxy.class.getDeclaredConstructor(DiamondDiggerExperimentationActivity.class);
		constructor.setAccessible(true);
		PlatformProxy proxy = constructor.newInstance(activity);
		call(proxy, "removeSplashScreen");
		CountDownLatch done = new CountDownLatch(1);
		activity.runOnGameThread(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("After removeSplashScreen: " + activity.getViewGroup().getChildCount() + " view(s)");
		call(proxy, "showSplashScreen");
		System.out.println("After showSplashScreen: top view " + activity.getViewGroup().getChildAt(activity.getViewGroup().getChildCount() - 1).getClass().getSimpleName());
		call(proxy, "setTargetFps", Integer.parseInt(option("fps", "30")));
		System.out.println("getMainActivity is the activity: " + (call(proxy, "getMainActivity") == activity));

		AdTruth adTruth = new AdTruth(activity);
		adTruth.firstStart(option("url", "http://localhost/adtruth"));
		shadowOf(Looper.getMainLooper()).idle();
		android.webkit.WebView webView = (android.webkit.WebView) activity.getViewGroup().getChildAt(activity.getViewGroup().getChildCount() - 1);
		System.out.println("AdTruth WebView: visibility " + webView.getVisibility() + ", JavaScript " + webView.getSettings().getJavaScriptEnabled() + ", loaded " + shadowOf(webView).getLastLoadedUrl());
	}
}
