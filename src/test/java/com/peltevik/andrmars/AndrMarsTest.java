/*
 * Robolectric tests drive the AndrMars activity through its own entry points: touches dispatched
 * to the activity, dialog items and buttons clicked through shadows, and frames drawn onto an
 * off-screen canvas until the run flag drops. Each test gets a fresh activity from start(), and
 * every input helper idles the main looper so that posted work and new dialogs exist before the
 * next step. Checks read the app's fields directly, such as rover position, heading, rock count
 * and interpreter index. They also compare drawn text pixel by pixel against the app's off-screen
 * bitmap, and exercise the expression reader and macro storage on their own.
 */
package com.peltevik.andrmars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndrMarsTest {
	ActivityController<AndrMars> controller;
	AndrMars app;
	Canvas screen;

	@Before
	public void start() {
		// Storage is reported mounted before setup so that macro files can be written and read;
		// the last test shows readFile giving null once it is removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(AndrMars.class).setup();
		app = controller.get();
		// The int casts truncate any fraction of the field size; run() draws the view onto this
		// canvas.
		screen = new Canvas(Bitmap.createBitmap((int) app.xmax, (int) app.ymax, Bitmap.Config.ARGB_8888));
	}

	void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling runs whatever the tap posted, so run state and dialogs are settled before the
		// test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the field frame after frame, as the display does, until the run stops. */
	void run() {
		// The 20000-frame cap bounds a run that never stops, so the assertion below fails instead
		// of the test hanging.
		for (int frame = 0; app.esrun && frame < 20000; frame++) {
			app.myview.draw(screen);
		}
		assertFalse(app.esrun);
	}

	AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the menu from its corner and chooses an entry; gives the newest dialog after it. */
	AlertDialog menu(int item) {
		// The menu opens from the top-right corner, 5 pixels in from the right edge and the top.
		tap(app.xmax - 5, 5);
		choose(latest(), item);
		return latest();
	}

	void choose(AlertDialog dialog, int item) {
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The example's editor, after choosing it in the examples list and OK. */
	AlertDialog example(int which) {
		// Menu entry 0 is the examples list.
		AlertDialog list = menu(0);
		choose(list, which);
		press(list, DialogInterface.BUTTON_POSITIVE);
		return latest();
	}

	EditText editor(AlertDialog dialog) {
		return dialog.findViewById(R.id.editTextmacros);
	}

	/** True when every pixel that text fills solidly in the app's paint is in that colour on the field. */
	boolean shows(String text, float x, float y) {
		// The text is drawn alone on a transparent bitmap the size of bmoff. Only pixels exactly
		// in the paint colour count, so partly covered edge pixels are ignored.
		int w = app.bmoff.getWidth(), h = app.bmoff.getHeight();
		Bitmap alone = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(alone).drawText(text, x, y, app.paint);
		int[] want = new int[w * h], field = new int[w * h];
		alone.getPixels(want, 0, w, 0, 0, w, h);
		app.bmoff.getPixels(field, 0, w, 0, 0, w, h);
		int solid = 0;
		for (int i = 0; i < want.length; i++) {
			if (want[i] == app.paint.getColor()) {
				solid++;
				if (field[i] != want[i]) {
					return false;
				}
			}
		}
		// Requiring at least one solid pixel keeps text drawn off the bitmap from passing
		// vacuously.
		return solid > 0;
	}

	@Test
	public void startShowsTitleAndRoverAtBottomCentre() {
		String title = "AndrMars " + app.mversion;
		assertTrue(shows(title, (app.xmax - app.paint.measureText(title)) / 2, app.ymax / 3));
		// The rover starts at the horizontal centre, xmax/16 above the bottom edge.
		assertEquals(app.xmax / 2, app.mcur.x, 0);
		assertEquals(app.ymax - app.xmax / 16, app.mcur.y, 0);
		assertFalse(app.esrun);
	}

	@Test
	public void tapRunsDefaultMacroOnce() {
		double y0 = app.mcur.y;
		tap(app.xmax / 2, app.ymax / 2);
		assertTrue(app.esrun);
		run();
		// The default macro moves the rover up 100 steps of its speed v; with v of 2, a start at y
		// 1000 ends at 800. A second tap after the run has ended does not start it again.
		assertEquals(y0 - 100 * app.mcur.v, app.mcur.y, 1e-6);
		tap(app.xmax / 2, app.ymax / 2);
		assertFalse(app.esrun);
	}

	@Test
	public void cornerTapOpensMenu() {
		tap(app.xmax - 5, 5);
		CharSequence[] items = shadowOf(latest()).getItems();
		assertEquals(7, items.length);
		assertArrayEquals(app.getResources().getTextArray(R.array.dialog_mymenu), items);
		assertFalse(app.esrun);
	}

	@Test
	public void exampleOpensEditorWithItsText() {
		// Example 4 is a barrier followed by a long go.
		assertEquals("barrier 4,8,3\ngo 200", editor(example(4)).getText().toString());
	}

	@Test
	public void editorOkStoresAndRunsToGoalWithRock() {
		AlertDialog edit = example(3);
		String text = editor(edit).getText().toString();
		press(edit, DialogInterface.BUTTON_POSITIVE);
		// OK in the editor writes its text to defaultmacro.txt and then starts the run.
		assertEquals(text, Fmacros.readFile(app, "defaultmacro.txt"));
		assertTrue(app.esrun);
		run();
		assertTrue(app.mcur.mirameta());
		assertEquals(1, app.numrockspick);
		assertTrue(shows(app.getString(R.string.bienhecho), app.xmax / 32, app.ymax / 28));
		// The rock count is drawn below the message, at ymax/32 plus dx.
		assertTrue(shows(app.getString(R.string.numrocas) + " 1", app.xmax / 32, app.ymax / 32 + app.dx));
	}

	@Test
	public void barrierStopsRunWithCollision() {
		press(example(4), DialogInterface.BUTTON_POSITIVE);
		run();
		assertFalse(app.mcur.mirameta());
		assertTrue(shows(app.getString(R.string.colis), app.xmax / 32, app.ymax / 28));
		// The collision point is marked in the opaque colour 0xFFFFE600 on the off-screen bitmap.
		assertEquals(0xFFFFE600, app.bmoff.getPixel(app.mcur.mxcolli, app.mcur.mycolli));
	}

	@Test
	public void saveStoresMacroUnderTypedName() {
		app.fmac.metext = "go 5";
		AlertDialog save = menu(2);
		((EditText) shadowOf(save).getView()).setText("mine");
		press(save, DialogInterface.BUTTON_POSITIVE);
		assertEquals("go 5", Fmacros.readFile(app, "mine.txt"));

		app.fmac.metext = null;
		// With no macro text there is nothing to save and no new dialog appears, so latest() is
		// still the save dialog that was already dismissed.
		assertFalse(menu(2).isShowing());
	}

	@Test
	public void openListsStoredFilesAndEditsTheChosenOne() {
		// With no stored files, opening shows no visible dialog.
		assertFalse(menu(3).isShowing());

		app.fmac.saveFile(app, "go 7", "a.txt");
		app.fmac.saveFile(app, "rot 9", "b.txt");
		AlertDialog open = menu(3);
		CharSequence[] items = shadowOf(open).getItems();
		// The listing order is not assumed: a sorted copy is compared, and the entry is picked by
		// its index in the unsorted list.
		CharSequence[] sorted = items.clone();
		Arrays.sort(sorted);
		assertArrayEquals(new CharSequence[] {"a.txt", "b.txt"}, sorted);
		choose(open, Arrays.asList(items).indexOf("b.txt"));
		assertEquals("rot 9", editor(latest()).getText().toString());
	}

	@Test
	public void helpAboutAndExit() {
		assertEquals(app.getString(R.string.msayuda), shadowOf(menu(4)).getMessage().toString());
		assertEquals(app.getString(R.string.app_name) + " " + app.mversion, shadowOf(menu(5)).getTitle().toString());
		menu(6);
		assertTrue(app.isFinishing());
	}

	@Test
	public void pauseStopsRunAndReleasesWakeLock() {
		// The wake lock is held once the activity is set up. Pausing stops the run and releases
		// it, and resuming takes it again.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		tap(app.xmax / 2, app.ymax / 2);
		controller.pause();
		assertFalse(app.esrun);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Loads a macro as the editor's OK does and runs it. */
	void runMacro(String text) {
		app.fmac.metext = text;
		app.arrancametext();
		run();
	}

	@Test
	public void interpreterSkipsCommentsRepeatsDoAndStopsAtEndOrUnknown() {
		double y0 = app.mcur.y, v = app.mcur.v;
		runMacro("// a comment\ndo 3\ngo 10\nenddo");
		// Comment lines are skipped and do 3 repeats go 10, so y falls by 30 times v; after the
		// end the line index is back at 0.
		assertEquals(y0 - 30 * v, app.mcur.y, 1e-6);
		assertEquals(0, app.indiceejecuta);
		runMacro("// one\n// two\ngo 10");
		assertEquals(y0 - 10 * v, app.mcur.y, 1e-6);

		// jump is not a command, so the run stops there: the rotation applies, but the go after it
		// never moves the rover.
		runMacro("rot 90\njump 10\ngo 10");
		assertEquals(90, app.mcur.rot, 1e-6);
		assertEquals(app.xmax / 2, app.mcur.x, 1e-6);
		// Each run starts again from the start position and heading, so stopping on the first line
		// leaves heading 0 and the starting y.
		runMacro("jump\ngo 10");
		assertEquals(0, app.mcur.rot, 0);
		assertEquals(y0, app.mcur.y, 0);

		// Runs stopped inside a do leave no open blocks behind for the next run.
		for (int i = 0; i < 11; i++) {
			// Each of these runs stops inside an open do; if open blocks carried over, they would
			// pile up from run to run.
			runMacro("do 2\njump");
		}
	}

	float eval(String expression) {
		// The spaces pad the end of the expression, and the read position restarts at 0 for each
		// call.
		app.pl = expression + "          ";
		app.ipl = 0;
		return app.mpars();
	}

	@Test
	public void expressionReader() throws InterruptedException {
		assertEquals(14, eval("2+3*4"), 1e-6);
		assertEquals(-135, eval("-90-45"), 1e-6);
		assertEquals(20, eval("(2+3)*4"), 1e-6);
		assertEquals(4, eval("sqrt(16)"), 1e-6);
		assertEquals(8, eval("pow(2,3)"), 1e-6);
		assertEquals(2, eval("if(1,2,3)"), 1e-6);
		assertEquals(3, eval("if(0,2,3)"), 1e-6);
		assertEquals(1, eval("3<5"), 0);
		assertEquals(0, eval("5<3"), 0);
		assertEquals(0, eval("1&0"), 0);
		assertEquals(1, eval("1|0"), 0);
		// A malformed number and an unknown symbol both read as 0.
		assertEquals(0, eval("1.2.3"), 0);
		assertEquals(0, eval("2+#"), 0);
		// A tab must not stop the reader moving on: read on a side thread, a hang leaves NaN.
		float[] tab = {Float.NaN};
		// A daemon thread lets the JVM exit even if the reader hangs. join gives it 10 seconds,
		// after which NaN fails the assertion.
		Thread reader = new Thread(() -> tab[0] = eval("2\t+3"));
		reader.setDaemon(true);
		reader.start();
		reader.join(10000);
		assertEquals(5, tab[0], 0);
	}

	@Test
	public void fmacrosSplitsLinesAndNeedsMountedStorage() {
		Fmacros f = new Fmacros(app);
		f.metext = "go 1\nrot 2";
		f.pasametextamamacros();
		// Splitting puts one list entry per line, and empty text leaves a zero count and an empty
		// list.
		assertEquals(Arrays.asList("go 1", "rot 2"), f.mamacros);
		f.metext = "";
		f.pasametextamamacros();
		assertEquals(0, f.num_macros);
		assertTrue(f.mamacros.isEmpty());

		f.saveFile(app, "go 1", "x.txt");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Once storage is reported removed, readFile gives null even for a file that was just
		// saved.
		assertNull(Fmacros.readFile(app, "x.txt"));
	}
}
