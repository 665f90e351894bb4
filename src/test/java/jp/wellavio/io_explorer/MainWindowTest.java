/*
 * Launches with one file in storage and checks the first screen. The path bar must name internal
 * storage, and the list must show the public folders then the file. The sort button, up button and
 * volume bar must exist, and the drawer must list its sections in order.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.AbsListView;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** The main window opens on internal storage. */
public class MainWindowTest extends AppTest {
	@Test
	public void opensOnInternalStorageWithToolbarHeaderAndDrawer() throws Exception {
		write(new File(storage, "memo.txt"), "hello");
		launch();

		assertEquals("内部ストレージ", pathBar());
		// Folders come before files, and memo.txt is shown without its extension.
		assertEquals(Arrays.asList("DCIM", "Movies", "Music", "Pictures", "memo"), rows());
		assertNotNull(activity.findViewById(R.id.buttonSortOrder_name));
		assertNotNull(activity.findViewById(R.id.buttonUp));
		assertNotNull(activity.findViewById(R.id.volume_bar));
		AbsListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// The divider entries ストレージ, コンテンツ, お気に入り and 履歴 appear in the list alongside the real
		// entries.
		assertEquals(Arrays.asList("ストレージ", "内部ストレージ", "コンテンツ", "DCIM", "Pictures", "Movies", "Music",
				"お気に入り", "履歴"), names(drawer));
	}
}
