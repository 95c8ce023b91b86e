package com.evnoza.greetingcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evnoza.activities.SplashActivity;
import com.evnoza.greetingcard.activities.CardActivity;
import com.evnoza.greetingcard.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command (mvn test -Pstart), not a test: with the API stand-in running, it
 * launches the app the way Android does, lets the splash pass and saves a PNG of the home screen.
 * Beforehand it makes one card, as an earlier visit would have, so that the saved-project list
 * shows an entry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.server();

		ActivityController<CardActivity> card = Robolectric.buildActivity(CardActivity.class).setup();
		card.get().onStickerSelected("star.png");
		snapshot(card.get(), null);
		card.pause().stop().destroy();

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent next = shadowOf(splash).getNextStartedActivity();
		String name = splash.getPackageManager().resolveActivity(next, 0).activityInfo.name;
		assertEquals(MainActivity.class.getName(), name);
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		File png = new File("target/home-screen.png").getAbsoluteFile();
		snapshot(main, png);
		System.out.println("Home screen: " + png);
	}

	/** Lays out and draws the activity's window as a 480x800 screen would, into png if given. */
	private static void snapshot(Activity activity, File png) throws Exception {
		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		if (png != null) {
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
