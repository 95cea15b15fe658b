package com.ralvirex.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher intent, prints what the main screen shows and writes a
 * screenshot to target/screenshot.png. The README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestGeocoder.class)
public class StartTest {

	@Test
	public void startShowsMapScreenWithAddress() throws Exception {
		TaxiProApp app = (TaxiProApp) RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5007);
		here.setLongitude(-0.1246);
		here.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
		android.location.Address found = new android.location.Address(Locale.UK);
		found.setSubThoroughfare("1");
		found.setThoroughfare("Bridge Street");
		found.setAddressLine(0, "1 Bridge Street");
		found.setAddressLine(1, "London");
		found.setAddressLine(2, "SW1A 2JR");
		found.setLatitude(here.getLatitude());
		found.setLongitude(here.getLongitude());
		TestGeocoder.addresses = Collections.singletonList(found);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		TaxiPro activity = Robolectric.buildActivity(TaxiPro.class, launch).setup().get();
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		View actionBar = activity.getSupportActionBar().getCustomView();
		String line1 = ((TextView) activity.findViewById(R.id.txtAddressLine1)).getText().toString();
		String line2 = ((TextView) activity.findViewById(R.id.txtAddressLine2)).getText().toString();
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle() + " "
				+ (actionBar != null ? describe(actionBar) : ""));
		System.out.println("Footer: " + line1 + " / " + line2);

		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());

		assertEquals("1 Bridge Street", line1);
		assertTrue(line2.contains("London"));
	}

	private static String describe(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				text.append(describe(group.getChildAt(i)));
			}
		}
		return text.toString();
	}
}
