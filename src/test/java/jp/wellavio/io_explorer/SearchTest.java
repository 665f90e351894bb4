/*
 * Drives the action bar's search view from inside the Docs folder. An empty query leaves the
 * folder as it was. A query matches names in the current folder and its subfolders but not above
 * it, ignoring case. The results page is a search item on which the favorite button is disabled. A
 * second query reuses the same results page object, and collapsing the search view returns to
 * Docs.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SearchView;

import java.io.File;
import java.util.Arrays;

import jp.wellavio.io_explorer.fsitem.FSItemVirtualSearchFS;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Search names under the current folder through the action bar's search view. */
public class SearchTest extends AppTest {
	void submit(String query) {
		((SearchView) activity.searchMenuItem.getActionView()).setQuery(query, true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchesUnderCurrentFolderReusesResultsAndCollapsesBack() throws Exception {
		write(new File(storage, "Docs/Report.txt"), "r");
		write(new File(storage, "Docs/old/report-2013.txt"), "r");
		write(new File(storage, "Docs/notes.txt"), "n");
		write(new File(storage, "report-top.txt"), "t");
		launch();
		int docs = rows().indexOf("Docs");
		list().performItemClick(null, docs, docs);
		await(() -> rows().contains("notes"));
		String docsPath = pathBar();

		activity.searchMenuItem.expandActionView();
		// An empty query starts no search, so the path bar still shows Docs.
		submit("");
		assertEquals(docsPath, pathBar());
		submit("REPORT");
		await(() -> "検索が終了しました。".equals(ShadowToast.getTextOfLatestToast()));
		// REPORT matches Report and report-2013 under Docs but not report-top.txt in the storage
		// root, so matching ignores case and stays below the current folder.
		await(() -> rows().equals(Arrays.asList("Report", "report-2013")));
		assertEquals("チェックボックスにチェックを入れるとファイルの保存先が表示されます", pathBar());
		// the results page is a search item, not a plain virtual one, and no favorite
		assertTrue(FSItemVirtualSearchFS.equalsFSItemType(activity.getCurrentFSItem().getFSItemPath()));
		assertFalse(activity.findViewById(R.id.buttonFavorite).isEnabled());

		Object page = activity.getCurrentFSItem();
		ShadowToast.reset();
		submit("notes");
		await(() -> "検索が終了しました。".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> rows().equals(Arrays.asList("notes")));
		// The same page object must still be current, not a new one.
		assertSame(page, activity.getCurrentFSItem());

		activity.searchMenuItem.collapseActionView();
		// Collapsing the search view shows the Docs listing again.
		await(() -> rows().equals(Arrays.asList("old", "notes", "Report")));
		assertEquals(docsPath, pathBar());
	}
}
