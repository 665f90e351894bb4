/*
 * Sorts one folder holding a subfolder and three files, using the column header buttons and the
 * items of the sort menu. It also switches between list and grid through the view menu. Both sort
 * paths share one state: pressing the active key again, from either path, flips the order. A
 * button's label carries "▲" or "▼" only while its key is active. The view choice is stored in the
 * default shared preferences as "view_show_mode" and is read again by a new start.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sorting by the column header and the sort menu; list and grid view. */
public class SortViewTest extends AppTest {
	/**
	 * Built once per test by menu() and reused, so every sort item comes from the same options
	 * menu.
	 */
	private Menu menu;

	@Test
	public void headerAndMenuSortAndSecondPressReverses() throws Exception {
		// a folder of its own, away from the phone's public folders
		File folder = new File(storage, "sort");
		new File(folder, "dir").mkdirs();
		// Sizes and times give each key its own order: a is 10 bytes and newest, b is 30 bytes and
		// oldest, and c is 20 bytes and in between.
		write(new File(folder, "a.pdf"), "0123456789").setLastModified(3000000000000L);
		write(new File(folder, "b.txt"), "012345678901234567890123456789").setLastModified(1000000000000L);
		write(new File(folder, "c.doc"), "01234567890123456789").setLastModified(2000000000000L);
		launch();
		openRow("sort");
		assertEquals(Arrays.asList("dir", "a", "b", "c"), rows());
		assertEquals("　名前▲", label(R.id.buttonSortOrder_name));

		// Type ascending orders the files by extension (doc, pdf, txt), giving c, a, b after the
		// folder. The second press reverses the files to b, a, c, while "dir" keeps first place.
		header(R.id.buttonSortOrder_type, "dir", "c", "a", "b");
		assertEquals("　種類▲", label(R.id.buttonSortOrder_type));
		assertEquals("　名前　", label(R.id.buttonSortOrder_name));
		header(R.id.buttonSortOrder_type, "dir", "b", "a", "c");
		assertEquals("　種類▼", label(R.id.buttonSortOrder_type));

		// Size ascending gives a (10), c (20), b (30) after the folder; the second choice reverses
		// this and puts the folder last.
		sortMenu(R.id.sort_size, "dir", "a", "c", "b");
		assertEquals("　サイズ▲", label(R.id.buttonSortOrder_size));
		assertEquals("　種類　", label(R.id.buttonSortOrder_type));
		sortMenu(R.id.sort_size, "b", "c", "a", "dir");
		assertEquals("　サイズ▼", label(R.id.buttonSortOrder_size));

		// The date header starts ascending, oldest first. The date menu item then counts as the
		// second press and reverses the order.
		header(R.id.buttonSortOrder_date, "dir", "b", "c", "a");
		sortMenu(R.id.sort_date, "a", "c", "b", "dir");
		assertEquals("　日付▼", label(R.id.buttonSortOrder_date));

		// Moving from date to name starts ascending again, and the name header then acts as the
		// second press and reverses it.
		sortMenu(R.id.sort_name, "dir", "a", "b", "c");
		header(R.id.buttonSortOrder_name, "c", "b", "a", "dir");
		assertEquals("　名前▼", label(R.id.buttonSortOrder_name));
	}

	@Test
	public void menuSwitchesListAndGridAndTheChoiceIsSaved() throws Exception {
		new File(storage, "photos").mkdir();
		write(new File(storage, "a long file name that wraps.txt"), "x");
		launch();
		assertTrue(list() instanceof ListView);

		viewMenu();
		// Six items means the two entries made here plus the four public folders already in
		// storage.
		await(() -> list() instanceof GridView && list().getAdapter() != null && list().getAdapter().getCount() == 6);
		// The default 0 makes this check fail if the key was never written.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("view_show_mode", 0));
		assertTrue(columnHeader().isHidden());
		View row = list().getAdapter().getView(0, null, list());
		assertEquals(R.drawable.large_ico_folder, shadowOf(((ImageView) row.findViewById(R.id.imageView_Icon)).getDrawable()).getCreatedFromResId());
		TextView name = (TextView) list().getAdapter().getView(5, null, list()).findViewById(R.id.textView_DisplayName);
		assertEquals("a long file name that wraps", name.getText().toString());
		// The grid shows the name without its extension and wraps it to at most two lines.
		assertEquals(2, name.getMaxLines());

		// a new start opens in the saved grid view
		controller.pause().stop().destroy();
		// The old activity is destroyed, so the new one must take grid mode from the stored value.
		launch();
		await(() -> list() instanceof GridView);
		assertTrue(columnHeader().isHidden());

		viewMenu();
		await(() -> list() instanceof ListView && list().getAdapter().getCount() == 6);
		assertFalse(columnHeader().isHidden());
		// The default 1 here makes a missing key fail the check for 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("view_show_mode", 1));
	}

	/**
	 * The column header fragment is hidden in grid mode and shown in list mode.
	 */
	private Fragment columnHeader() {
		return activity.getFragmentManager().findFragmentById(R.id.fsitem_list_column_fragment);
	}

	private String label(int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a column header button and waits until the rows reach the expected order.
	 */
	private void header(int id, String... expected) {
		activity.findViewById(id).performClick();
		await(() -> rows().equals(Arrays.asList(expected)));
	}

	/**
	 * Builds the menu lazily and fills it through the activity's own onCreateOptionsMenu, so its
	 * item ids match the real menu.
	 */
	private Menu menu() {
		if (menu == null) {
			menu = new MenuBuilder(activity);
			activity.onCreateOptionsMenu(menu);
		}
		return menu;
	}

	private void sortMenu(int id, String... expected) {
		// Sort items live in the submenu under action_sort and are found there by id.
		activity.onOptionsItemSelected(menu().findItem(R.id.action_sort).getSubMenu().findItem(id));
		List<String> want = Arrays.asList(expected);
		await(() -> rows().equals(want));
	}

	private void viewMenu() {
		activity.onOptionsItemSelected(menu().findItem(R.id.action_view));
	}
}
