package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** Job 2: browsing folders, Up, Back/Forward, volumes and the drawer. */
public class BrowseTest extends AppTest {
	@Test
	public void tapUpBackForwardBackKeyAndDrawer() throws Exception {
		// the phone's public folders (DCIM, Music, ...) are in its external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
		write(new File(storage, "docs/a/note.txt"), "x");
		write(new File(storage, "docs/b.txt"), "x");
		launch();
		View back = activity.findViewById(R.id.buttonBack);
		assertFalse(back.isEnabled());

		openRow("docs");
		assertEquals(Arrays.asList("a", "b"), rows());
		assertTrue(back.isEnabled());
		openRow("a");
		assertEquals(Arrays.asList("note"), rows());

		activity.findViewById(R.id.buttonUp).performClick();
		await(() -> pathBar().equals("内部ストレージ/docs"));
		back.performClick();
		await(() -> pathBar().equals("内部ストレージ/docs/a"));
		View forward = activity.findViewById(R.id.buttonForward);
		assertTrue(forward.isEnabled());
		forward.performClick();
		await(() -> pathBar().equals("内部ストレージ/docs"));
		assertFalse(forward.isEnabled());

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		await(() -> pathBar().equals("内部ストレージ/docs/a"));

		// the volume button goes to the volume's root
		activity.findViewById(R.id.volume_bar).performClick();
		await(() -> pathBar().equals("内部ストレージ"));

		// Up at a volume root opens the drawer; its "Music" entry opens that folder
		activity.findViewById(R.id.buttonUp).performClick();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		await(() -> {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return drawer.isDrawerOpen(drawerList);
		});
		int music = names(drawerList).indexOf("Music");
		drawerList.performItemClick(drawerList.getAdapter().getView(music, null, drawerList), music, music);
		await(() -> pathBar().equals("内部ストレージ/Music"));
	}

	@Test
	public void volumePopupWithSeveralVolumes() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Host.start(storage)).edit()
				.putBoolean("dbg_add_emurate_sdcard", true).commit();
		write(new File(storage, "external_sd/card.txt"), "x");
		launch();

		activity.findViewById(R.id.volume_bar).performClick();
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		assertEquals(Arrays.asList("内部ストレージ", "SDカード"), names(popup.getListView()));
		popup.performItemClick(1);
		await(() -> pathBar().equals("SDカード"));
		assertEquals(Arrays.asList("card"), rows());
		assertFalse(popup.isShowing());
	}

	@Test
	public void goneFolderIsRefused() throws Exception {
		File gone = new File(storage, "gone");
		gone.mkdir();
		launch();
		openRow("gone");
		activity.findViewById(R.id.buttonBack).performClick();
		await(() -> pathBar().equals("内部ストレージ"));
		gone.delete();
		activity.findViewById(R.id.buttonForward).performClick();
		assertEquals("指定されたフォルダは見つかりませんでした。", ShadowToast.getTextOfLatestToast());
		assertEquals("内部ストレージ", pathBar());
	}

	private void openRowNoWait(String name) {
		int i = rows().indexOf(name);
		list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openRow(String name) {
		String expected = pathBar() + "/" + name;
		openRowNoWait(name);
		await(() -> pathBar().equals(expected));
	}
}
