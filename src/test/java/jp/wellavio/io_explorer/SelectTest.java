/*
 * Checks list selection. Tapping a row's check box or long-pressing a row brings up the action
 * toolbar: the copy button appears and the up button goes away. Unchecking everything brings the
 * up button back. Copy, move and delete stay enabled for any number of checked items, while rename
 * is enabled only for exactly one. Select all and deselect all work from both the toolbar buttons
 * and the action-mode menu.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.CheckBox;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

/** Selecting rows by check box and long press; select all / deselect all; the action toolbar. */
public class SelectTest extends AppTest {
	@Test
	public void checkBoxesLongPressSelectAllAndActionToolbar() throws Exception {
		new File(storage, "dir").mkdir();
		write(new File(storage, "a.txt"), "a");
		write(new File(storage, "b.txt"), "b");
		launch();
		AbsListView list = list();

		// The check box comes from a view built by the adapter's getView, so the click goes
		// through the row's own listener.
		checkBox(0).performClick();
		await(() -> activity.findViewById(R.id.buttonCpy) != null);
		assertNull(activity.findViewById(R.id.buttonUp));
		assertEquals(1, list.getCheckedItemCount());
		assertTrue(checkBox(0).isChecked());
		assertRenameEnabled(true);

		// rename takes one item only
		checkBox(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getCheckedItemCount());
		assertRenameEnabled(false);

		activity.findViewById(R.id.buttonSelAll).performClick();
		// Seven rows in all: the four public folders, dir, a and b.
		await(() -> list.getCheckedItemCount() == 7);
		assertTrue(checkBox(1).isChecked());
		assertRenameEnabled(false);

		activity.findViewById(R.id.buttonDeselAll).performClick();
		await(() -> activity.findViewById(R.id.buttonUp) != null);
		assertEquals(0, list.getCheckedItemCount());
		assertFalse(checkBox(0).isChecked());

		// a long press starts the action mode with that row checked; its menu selects and deselects all
		View row = list.getChildAt(1);
		// The touch lands at the centre of the row at position 1.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper past the long-press timeout, plus a 500 ms margin, fires the
		// long-press callback before ACTION_UP is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
		// The UP event keeps the DOWN event's down time, so both belong to one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		await(() -> activity.findViewById(R.id.buttonCpy) != null);
		assertEquals(1, list.getCheckedItemCount());
		assertTrue(list.isItemChecked(1));
		assertRenameEnabled(true);
		// The action-mode menu is inflated into a standalone MenuBuilder, and its items are passed
		// straight to the activity's handler.
		Menu menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.action_mode, menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.action_selall));
		await(() -> list.getCheckedItemCount() == 7);
		activity.onOptionsItemSelected(menu.findItem(R.id.action_deselall));
		await(() -> activity.findViewById(R.id.buttonUp) != null);
		assertEquals(0, list.getCheckedItemCount());
	}

	private CheckBox checkBox(int position) {
		// Builds a fresh row view on each call, so the check box shows the state the adapter binds
		// at that moment.
		return (CheckBox) list().getAdapter().getView(position, null, list()).findViewById(R.id.checkBox_Select);
	}

	/** Copy, move and delete take any checked items. */
	private void assertRenameEnabled(boolean rename) {
		assertTrue(activity.findViewById(R.id.buttonCpy).isEnabled());
		assertTrue(activity.findViewById(R.id.buttonMov).isEnabled());
		assertTrue(activity.findViewById(R.id.buttonDel).isEnabled());
		// Rename is the only button whose enabled state changes with the number of checked items.
		assertEquals(rename, activity.findViewById(R.id.buttonRnm).isEnabled());
	}
}
