/*
 * Seeds storage and stored settings, drives the settings screens through SettingsScreens, and
 * checks the main window after each return. Storage gets a hidden ".config" folder and a "Docs"
 * folder, which is saved as the only favorite. Four files are saved as history in the order d, c,
 * b, a. The first pass turns hidden items on and cuts history to three; the second clears
 * favorites and history. Each pass is followed by checks of the drawer, the file rows and the
 * stored settings.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;

/** Settings reached from the main window take effect back in it. */
public class SettingsTest extends AppTest {
	@Test
	public void hiddenItemsHistoryLengthAndClearingTakeEffectInTheMainWindow() throws Exception {
		new File(storage, ".config").mkdir();
		new File(storage, "Docs").mkdir();
		List<FSItem> history = new ArrayList<FSItem>();
		for (String name : new String[] {"d.txt", "c.txt", "b.txt", "a.txt"}) {
			history.add(FSItemFactory.createFSItemInternalFS(write(new File(storage, name), name).getPath()));
		}
		Context context = RuntimeEnvironment.getApplication();
		Settings.getInstance().saveHistoryFSItemList(context, history);
		Settings.getInstance().saveFavoriteFSItemList(context,
				Arrays.asList(FSItemFactory.createFSItemInternalFS(new File(storage, "Docs").getPath())));
		launch();
		assertFalse(rows().contains(".config"));
		// History rows keep the saved order and show names without their extension, so "d.txt"
		// appears as "d".
		assertEquals(Arrays.asList("お気に入り", "Docs", "履歴", "d", "c", "b", "a"), drawerTail());

		SettingsScreens settings = new SettingsScreens(controller);
		assertEquals("設定", settings.activity().getTitle().toString());
		// One chain opens the general header, toggles the hidden-item switch and picks "3件" in the
		// history length dialog. It then backs out so the main window receives the result and
		// resumes.
		settings.header("全般設定").tap("隠しファイルを表示").choose("履歴の件数", "3件").back();
		await(() -> rows().contains(".config"));
		assertEquals(Arrays.asList(".config", "DCIM", "Docs", "Movies", "Music", "Pictures", "a", "b", "c", "d"), rows());
		// With three allowed, the last saved entry "a" is dropped and d, c, b remain.
		assertEquals(Arrays.asList("お気に入り", "Docs", "履歴", "d", "c", "b"), drawerTail());

		settings = new SettingsScreens(controller).header("全般設定");
		settings.tap("お気に入りを削除").ok();
		assertEquals("お気に入りを削除しました。", ShadowToast.getTextOfLatestToast());
		settings.tap("履歴を削除").ok();
		assertEquals("履歴を削除しました。", ShadowToast.getTextOfLatestToast());
		settings.back();
		assertEquals(Arrays.asList("お気に入り", "履歴"), drawerTail());
		// Cleared favorites load as null rather than an empty list, while the hidden-item setting
		// from the first pass stays on.
		assertNull(Settings.getInstance().loadFavoriteFSItemList(context));
		assertTrue(Settings.getInstance().isShowHiddenItem(context));
	}

	/**
	 * Takes the drawer rows from the favorites header to the end, which leaves out the storage
	 * entries above it.
	 */
	private List<String> drawerTail() {
		List<String> all = names((ListView) activity.findViewById(R.id.left_drawer));
		return all.subList(all.indexOf("お気に入り"), all.size());
	}
}
