/*
 * Checks the favorites section of the navigation drawer. Checked items are added through the
 * favorite button; when nothing is checked, the current folder is added instead. A duplicate and
 * the storage root are refused with toasts. A drawer entry opens its folder, and a long press plus
 * confirm removes it. The list survives an activity teardown followed by a fresh host start.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Favorites in the drawer. */
public class FavoritesTest extends AppTest {
	ListView drawer() {
		return (ListView) activity.findViewById(R.id.left_drawer);
	}

	/** The drawer's entries after the お気に入り divider, up to the 履歴 divider. */
	List<String> favorites() {
		List<String> all = names(drawer());
		// Both dividers must be present. For example, with お気に入り at index 7 and 履歴 at index 10,
		// the favorites are entries 8 and 9.
		return all.subList(all.indexOf("お気に入り") + 1, all.indexOf("履歴"));
	}

	@Test
	public void addsCheckedItemsAndCurrentFolderOpensRemovesAndKeepsThem() throws Exception {
		new File(storage, "Music/Live").mkdirs();
		new File(storage, "Work").mkdir();
		write(new File(storage, "memo.txt"), "m");
		launch();

		check("Work");
		check("memo");
		click(R.id.buttonFavorite);
		assertEquals("2個のファイル・フォルダをお気に入りに追加しました。", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Work", "memo"), favorites());

		check("Work");
		click(R.id.buttonFavorite);
		assertEquals("既にお気に入りに追加済みです。", ShadowToast.getTextOfLatestToast());
		click(R.id.buttonDeselAll);
		// With nothing checked, the button acts on the current folder, which here is the storage
		// root, so it is refused.
		click(R.id.buttonFavorite);
		assertEquals("ストレージはお気に入りに追加できません。", ShadowToast.getTextOfLatestToast());

		int music = rows().indexOf("Music");
		// Opening Music makes it the current folder, which the unchecked favorite button then
		// adds.
		list().performItemClick(null, music, music);
		await(() -> pathBar().endsWith("Music"));
		click(R.id.buttonFavorite);
		assertEquals("お気に入りに追加しました。", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Work", "memo", "Music"), favorites());

		int work = names(drawer()).indexOf("Work");
		drawer().performItemClick(null, work, work);
		await(() -> pathBar().endsWith("Work"));

		int memo = names(drawer()).indexOf("memo");
		drawer().getOnItemLongClickListener().onItemLongClick(drawer(), null, memo, memo);
		DeleteTest.press("削除", DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Work", "Music"), favorites());

		// Host.start renews the app's singletons, so the favorites that remain after this must be
		// read back from what the app saved.
		controller.pause().stop().destroy();
		Host.start(storage);
		launch();
		assertEquals(Arrays.asList("Work", "Music"), favorites());
	}
}
