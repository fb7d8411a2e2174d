package com.peltevik.andrmars;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in Robolectric, its host here, as the README runs it: it starts AndrMars, taps
 * the field once, draws the screen frame after frame as the display would until the run stops,
 * writes the screen to target/andrmars.png and prints where the rover ended. Its name keeps it out
 * of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndrMars {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AndrMars app = Robolectric.buildActivity(AndrMars.class).setup().get();
		View screen = app.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		long now = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, app.xmax / 2, app.ymax / 2, 0));
		do {
			screen.draw(canvas);
		} while (app.esrun);
		File file = new File("target/andrmars.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Rover ended at x=" + app.mcur.x + ", y=" + app.mcur.y + " on a field of " + app.xmax
				+ " by " + app.ymax + " pixels, heading " + app.mcur.rot + " degrees; screen: " + file.getAbsolutePath());
	}
}
