/*
 * Robolectric tests for LevelActivity, a sliding-tile puzzle: each test drives the name dialog,
 * then the size dialog, then taps tiles and checks the board, the dialogs and the saved
 * preferences. The helpers chain into one another: play reaches a fresh board, arrange replaces
 * the shuffle with a known layout, and win finishes that layout with one slide. Dialogs and click
 * handlers run through the main looper, so each step idles it before reading the result.
 */
package com.example.tilitoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TableRow;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics mode gives bitmaps real pixels, which the picture test reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelActivityTest {

	/**
	 * Idling first lets any dialog shown from posted work exist before the lookup.
	 */
	private static AlertDialog latest() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The name dialog's custom view is the EditText that holds the player's name.
	 */
	private static EditText nameField(AlertDialog dialog) {
		return (EditText) shadowOf(dialog).getView();
	}

	/** Starts the activity, confirms the name and picks the size at index level. */
	private static LevelActivity play(String name, int level) {
		LevelActivity activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
		AlertDialog dialog = latest();
		nameField(dialog).setText(name);
		ok(dialog);
		shadowOf(latest()).clickOnItem(level);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Lays the 3x3 board out in solved order, then swaps the blank (id 9) with the tile of id other. */
	private static void arrange(LevelActivity activity, int other) {
		// Slots 1 to 9 are filled by id, and slot 0 is then free to serve as the temporary in the
		// swap.
		ImageButton[] byId = new ImageButton[10];
		for (ArrayList<ImageButton> row : activity.buttons)
			for (ImageButton b : row)
				byId[b.getId()] = b;
		byId[0] = byId[9]; byId[9] = byId[other]; byId[other] = byId[0];
		activity.buttons.clear();
		// Position k, counted row by row from 0, gets id k+1, so with other = 8 the blank sits at
		// (2,1) and tile 8 at (2,2).
		for (int i = 0; i < 3; i++) {
			ArrayList<ImageButton> row = new ArrayList<ImageButton>();
			for (int j = 1; j <= 3; j++)
				row.add(byId[3 * i + j]);
			activity.buttons.add(row);
		}
		// The activity must lay the reordered lists out again so the views match the buttons list.
		activity.drawGrid();
	}

	/**
	 * Returns the blank's row-major position (row * 3 + column), or -1 if no button has id 9.
	 */
	private static int blankAt(LevelActivity activity) {
		for (int k = 0; k < 9; k++)
			if (activity.buttons.get(k / 3).get(k % 3).getId() == 9) return k;
		return -1;
	}

	/** Solves a board one slide from solved, as if it had taken millis. */
	private static LevelActivity win(String name, long millis) {
		LevelActivity activity = play(name, 0);
		arrange(activity, 8);
		// Moving startTime back makes the elapsed time about millis when the solving slide lands.
		activity.startTime = System.currentTimeMillis() - millis;
		// After arrange(activity, 8), tile 8 at (2,2) is beside the blank at (2,1), so this one
		// tap solves the board.
		activity.buttons.get(2).get(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static android.content.SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void startAsksForTheSavedName() {
		Robolectric.buildActivity(LevelActivity.class).setup();
		AlertDialog dialog = latest();
		assertEquals("Add meg a neved!", shadowOf(dialog).getTitle().toString());
		// With nothing saved under mystring the field starts as "anonymus".
		assertEquals("anonymus", nameField(dialog).getText().toString());

		prefs("MyPrefsFile").edit().putString("mystring", "Anna").commit();
		Robolectric.buildActivity(LevelActivity.class).setup();
		assertEquals("Anna", nameField(latest()).getText().toString());
	}

	@Test
	public void okSavesTheNameAndOffersTheSizes() {
		Robolectric.buildActivity(LevelActivity.class).setup();
		AlertDialog dialog = latest();
		nameField(dialog).setText("Tester");
		ok(dialog);
		assertEquals("Tester", prefs("MyPrefsFile").getString("mystring", null));
		AlertDialog sizes = latest();
		assertEquals("Valaszd ki a meretet!", shadowOf(sizes).getTitle().toString());
		// Index 2 is 5x5; the other tests use index 0 for the 3x3 board and index 1 for the 4x4
		// board.
		assertEquals(3, sizes.getListView().getCount());
		assertEquals("5x5", shadowOf(sizes).getItems()[2].toString());
	}

	@Test
	public void sizeBuildsTheBoardFromTheChosenPicture() {
		prefs("MyPrefsFile").edit().putInt("mypic", 3).commit();
		LevelActivity activity = play("Tester", 1);
		Bitmap pic = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pic_3);
		assertEquals(4, activity.layout.getChildCount());
		int hidden = 0, differ = 0;
		for (int i = 0; i < 4; i++) {
			TableRow row = (TableRow) activity.layout.getChildAt(i);
			assertEquals(4, row.getChildCount());
			for (int j = 0; j < 4; j++) {
				ImageButton b = (ImageButton) row.getChildAt(j);
				assertSame(activity.buttons.get(i).get(j), b);
				// k is the tile's place on the solved board, so the hidden blank, id 16, has k =
				// 15.
				int k = b.getId() - 1;
				if (b.getVisibility() == View.INVISIBLE) {
					hidden++;
					assertEquals(15, k);
				}
				// The tile's middle shows the middle of its part of the picture.
				Bitmap tile = ((BitmapDrawable) b.getDrawable()).getBitmap();
				// Tile k covers column k % 4 and row k / 4 of the picture, so its centre lies at
				// odd eighths: for k = 5, x = 3w/8 and y = 3h/8.
				int want = pic.getPixel((2 * (k % 4) + 1) * pic.getWidth() / 8, (2 * (k / 4) + 1) * pic.getHeight() / 8);
				assertEquals(want, tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2));
				if (want != pic.getPixel(pic.getWidth() / 2, pic.getHeight() / 2)) differ++;
			}
		}
		assertEquals(1, hidden);
		// A picture that differs from its own centre somewhere keeps the pixel check from passing
		// on a single-coloured image.
		assertTrue(differ > 0);
	}

	@Test
	public void everyShuffledBoardCanBeSolved() {
		// A 4x4 board can be solved when the tiles' inversions plus the blank's row is odd.
		for (int n = 0; n < 16; n++) {
			LevelActivity activity = play("Tester", 1);
			int[] ids = new int[16];
			int parity = 0;
			for (int k = 0; k < 16; k++) {
				ids[k] = activity.buttons.get(k / 4).get(k % 4).getId();
				// The row is counted from 0 at the top: a solved board has 0 inversions and the
				// blank in row 3, giving 3, which is odd.
				if (ids[k] == 16) parity += k / 4;
				else for (int m = 0; m < k; m++) if (ids[m] != 16 && ids[m] > ids[k]) parity++;
			}
			assertEquals(1, parity % 2);
		}
	}

	@Test
	public void onlyATileBesideTheBlankSlides() {
		LevelActivity activity = play("Tester", 0);
		arrange(activity, 5);
		// The blank is at position 4, the centre, because arrange swapped it with tile 5.
		activity.buttons.get(1).get(1).performClick();	// the blank
		activity.buttons.get(0).get(0).performClick();	// not beside it
		assertEquals(4, blankAt(activity));
		// Blank on the right, on the left, below, above.
		int[][] moves = {{1, 0, 3}, {1, 1, 4}, {0, 1, 1}, {1, 1, 4}};
		for (int[] m : moves) {
			int before = blankAt(activity);
			ImageButton tile = activity.buttons.get(m[0]).get(m[1]);
			tile.performClick();
			assertEquals(m[2], blankAt(activity));
			// The tapped button object itself moves into the blank's old position.
			assertSame(tile, activity.buttons.get(before / 3).get(before % 3));
		}
	}

	@Test
	public void theSolvingSlideShowsTheTimeAndOkFinishes() {
		LevelActivity activity = win("Tester", 125000);
		AlertDialog dialog = latest();
		assertEquals("Sikerult!", shadowOf(dialog).getTitle().toString());
		// 125000 ms is 2 minutes 5 seconds, shown with no zero padding as 2:5.
		assertEquals("Tester teljesitette 2:5 alatt!", shadowOf(dialog).getMessage().toString());
		ok(dialog);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutOpensInfo() {
		LevelActivity activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
		// The PopupMenu only supplies an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.slider_layout)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.about)));
		assertEquals("Info", shadowOf(latest()).getTitle().toString());
		// An item id the activity does not handle returns false.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.slider_layout)));
	}

	@Test
	public void theRecordKeepsTheFastestWinAndItsPlayer() {
		win("Anna", 125000);
		// At 200000 ms Gabor is slower, so Anna's record stays.
		win("Gabor", 200000);
		assertEquals("Anna ... 2:5", prefs("PlayerDetails").getString("HighScore", null));
		win("Tester", 50000);
		assertEquals("Tester ... 0:50", prefs("PlayerDetails").getString("HighScore", null));
		long milli = Long.parseLong(prefs("PlayerDetails").getString("HighScoreMilli", null));
		// The stored value is the measured time, so the clock running between the backdating and
		// the tap may add up to a second.
		assertTrue(milli >= 50000 && milli < 51000);
	}
}
