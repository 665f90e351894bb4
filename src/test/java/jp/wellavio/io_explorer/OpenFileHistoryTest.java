/*
 * Tapping a file row starts a view intent for its MIME type and adds the file to the drawer's
 * history, newest first. A file type with no registered viewer gives a toast instead. The
 * historyListMax preference caps the history's length, and reopening a file moves it to the front
 * without a duplicate. A long press plus confirm removes an entry from both the drawer and the
 * saved list. Opening a history entry whose file is gone gives a not-found toast.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.wellavio.io_explorer.fsitem.FSItem;

/** Opening a file, and the drawer's history. */
public class OpenFileHistoryTest extends AppTest {
	@Test
	public void openingFilesStartsTheirViewerAndListsThemInTheHistory() throws Exception {
		File memo = write(new File(storage, "memo.txt"), "hello");
		File photo = write(new File(storage, "photo.jpg"), "jpeg");
		write(new File(storage, "report.pdf"), "pdf");
		Host.viewer("text/plain");
		Host.viewer("image/jpeg");
		launch();

		tapRow("memo");
		assertViewed(memo, "text/plain");
		tapRow("photo");
		assertViewed(photo, "image/jpeg");
		// The history section starts with its divider, then photo as the most recent, then memo.
		assertEquals(Arrays.asList("履歴", "photo", "memo"), history());

		tapRow("report");
		assertEquals("ファイルをオープンできるアプリケーションが見つかりませんでした。", ShadowToast.getTextOfLatestToast());
		// No viewer for PDF was registered, so nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Reopening memo from the drawer starts its viewer again, and the history order stays
		// photo, memo.
		drawer().performItemClick(null, drawerNames().indexOf("memo"), 0);
		assertViewed(memo, "text/plain");
		assertEquals(Arrays.asList("履歴", "photo", "memo"), history());
	}

	@Test
	public void historyKeepsTheNewestFirstHonoursItsLengthAndLongPressRemoves() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("historyListMax", "3").commit();
		for (String name : new String[] {"a", "b", "c", "d"}) {
			write(new File(storage, name + ".txt"), name);
		}
		Host.viewer("text/plain");
		launch();
		for (String name : new String[] {"a", "b", "c", "d", "b"}) {
			tapRow(name);
		}
		// Tracing a, b, c, d, b with a cap of 3: after d the list is d, c, b and a is dropped;
		// opening b again moves it to the front, giving b, d, c.
		assertEquals(Arrays.asList("履歴", "b", "d", "c"), history());
		// The saved list keeps the drawer's order but holds full file names.
		assertEquals(Arrays.asList("b.txt", "d.txt", "c.txt"), saved());

		ListView drawer = drawer();
		drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, drawerNames().indexOf("d"), 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("履歴リストから d を削除します。"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the confirm to close before reading either list.
		await(() -> !confirm.isShowing());
		assertEquals(Arrays.asList("履歴", "b", "c"), history());
		assertEquals(Arrays.asList("b.txt", "c.txt"), saved());

		new File(storage, "c.txt").delete();
		// c stays in the history after its file is deleted, so opening it reaches the missing
		// file.
		drawer.performItemClick(null, drawerNames().indexOf("c"), 0);
		assertEquals("指定されたファイルは見つかりませんでした。", ShadowToast.getTextOfLatestToast());
	}

	private void tapRow(String name) {
		list().performItemClick(null, rows().indexOf(name), 0);
		await(() -> true);
	}

	private void assertViewed(File file, String type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(type, intent.getType());
		// The data is the file URI of the file itself.
		assertEquals(Uri.fromFile(file), intent.getData());
	}

	private ListView drawer() {
		return (ListView) activity.findViewById(R.id.left_drawer);
	}

	private List<String> drawerNames() {
		return names(drawer());
	}

	private List<String> history() {
		List<String> all = drawerNames();
		// The result keeps the divider as its first element; if 履歴 were absent, indexOf would give
		// -1 and subList would throw.
		return all.subList(all.indexOf("履歴"), all.size());
	}

	private List<String> saved() {
		List<String> names = new ArrayList<String>();
		for (FSItem item : Settings.getInstance().loadHistoryFSItemList(activity)) {
			// Entries come from the history Settings saved, not from the drawer.
			names.add(item.getName());
		}
		return names;
	}
}
