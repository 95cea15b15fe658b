/*
 * Launches the app, pumps 1.5 seconds, prints the footer lines and action-bar text, saves a
 * screenshot, and then checks the footer address.
 */
package com.ralvirex.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the booking-server stand-in and the app from its launcher intent, prints what the main
 * screen shows and writes a screenshot to target/screenshot.png. The README's start command runs
 * this test alone.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void startShowsMapScreenWithAddress() throws Exception {
		startApp();
		pump(1500);

		String line1 = ((TextView) activity.findViewById(R.id.txtAddressLine1)).getText().toString();
		String line2 = ((TextView) activity.findViewById(R.id.txtAddressLine2)).getText().toString();
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle() + " "
				+ describe(activity.getSupportActionBar().getCustomView()));
		System.out.println("Footer: " + line1 + " / " + line2);

		// The window is measured and laid out at exactly 480 x 800 before drawing, so the bitmap
		// of the same size is filled whatever display the test runs on.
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

	/**
	 * Collects, depth first, the text of every TextView under a view, each followed by a space.
	 * Other leaf views add nothing, and a null view gives an empty string because both instanceof
	 * checks fail.
	 */
	private static String describe(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				text.append(describe(group.getChildAt(i)));
			}
		}
		return text.toString();
	}
}
