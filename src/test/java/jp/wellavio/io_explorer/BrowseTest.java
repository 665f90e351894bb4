/*
 * Robolectric tests of folder navigation in MainActivity over the temporary storage folder, driven
 * through AppTest's helpers. After each tap or click a check waits on the path bar, which shows
 * 内部ストレージ followed by the folder path. Background loading posts to the main looper, so waits go
 * through await, not direct reads.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Browsing folders, Up, Back/Forward, the volume button and the drawer; the open-folder intent. */
public class BrowseTest extends AppTest {
	@Test
	public void tapUpBackForwardBackKeyAndDrawer() throws Exception {
		write(new File(storage, "docs/a/note.txt"), "x");
		write(new File(storage, "docs/b.txt"), "x");
		launch();
		View back = activity.findViewById(R.id.buttonBack);
		// At launch there is no earlier folder, so Back is off.
		assertFalse(back.isEnabled());

		openRow("docs");
		// File rows show the name without its extension, so b.txt is listed as "b" and note.txt as
		// "note".
		assertEquals(Arrays.asList("a", "b"), rows());
		assertTrue(back.isEnabled());
		openRow("a");
		assertEquals(Arrays.asList("note"), rows());

		// After Up from docs/a, Back returns to docs/a, so Up adds a history entry like opening a
		// row does.
		activity.findViewById(R.id.buttonUp).performClick();
		await(() -> pathBar().equals("内部ストレージ/docs"));
		back.performClick();
		await(() -> pathBar().equals("内部ストレージ/docs/a"));
		View forward = activity.findViewById(R.id.buttonForward);
		assertTrue(forward.isEnabled());
		forward.performClick();
		await(() -> pathBar().equals("内部ストレージ/docs"));
		// At the newest history entry Forward is off again.
		assertFalse(forward.isEnabled());

		// The Back key is consumed (returns true) and steps back like the Back button, here to
		// docs/a.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		await(() -> pathBar().equals("内部ストレージ/docs/a"));

		// the volume button goes to the volume's root
		activity.findViewById(R.id.volume_bar).performClick();
		await(() -> pathBar().equals("内部ストレージ"));

		// Up at a volume root opens the drawer; its "Music" entry opens that folder
		activity.findViewById(R.id.buttonUp).performClick();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		// The drawer opens by animation. Each round runs computeScroll and moves the looper clock
		// 100 ms until the drawer reports open.
		await(() -> {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return drawer.isDrawerOpen(drawerList);
		});
		// The drawer lists Music even though the test never created it, and tapping that row opens
		// the folder.
		int music = names(drawerList).indexOf("Music");
		drawerList.performItemClick(drawerList.getAdapter().getView(music, null, drawerList), music, music);
		await(() -> pathBar().equals("内部ストレージ/Music"));
	}

	/** A folder removed while it is in the history. */
	@Test
	public void goneFolderIsRefused() throws Exception {
		File gone = new File(storage, "gone");
		gone.mkdir();
		launch();
		openRow("gone");
		activity.findViewById(R.id.buttonBack).performClick();
		await(() -> pathBar().equals("内部ストレージ"));
		// Deleted once the folder is in the history, so Forward meets a missing folder: a toast is
		// shown and the path stays at the root.
		gone.delete();
		activity.findViewById(R.id.buttonForward).performClick();
		assertEquals("指定されたフォルダは見つかりませんでした。", ShadowToast.getTextOfLatestToast());
		assertEquals("内部ストレージ", pathBar());
	}

	/** The open-folder intent, at start and to the running window. */
	@Test
	public void openFolderIntent() throws Exception {
		write(new File(storage, "docs/sub/x.txt"), "x");
		File memo = write(new File(storage, "memo.txt"), "m");
		// The extra is on the launch intent, so the first folder shown is docs/sub rather than the
		// root.
		controller = Robolectric.buildActivity(MainActivity.class, openFolder(new File(storage, "docs/sub"))).setup().visible();
		activity = controller.get();
		await(() -> pathBar().equals("内部ストレージ/docs/sub"));
		assertEquals(Arrays.asList("x"), rows());

		// newIntent delivers the extra to the running activity, which switches folder.
		controller.newIntent(openFolder(new File(storage, "docs")));
		await(() -> pathBar().equals("内部ストレージ/docs"));
		assertEquals(Arrays.asList("sub"), rows());

		// a file or a missing folder is refused
		controller.newIntent(openFolder(memo));
		assertEquals("指定されたフォルダは見つかりませんでした。", ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion can only pass on a toast raised by the second refused
		// intent.
		ShadowToast.reset();
		controller.newIntent(openFolder(new File(storage, "gone")));
		assertEquals("指定されたフォルダは見つかりませんでした。", ShadowToast.getTextOfLatestToast());
		// The looper runs before the path check so any pending change would show; the path stays
		// at docs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("内部ストレージ/docs", pathBar());

		// Back lands on docs/sub, so the refused intents left no history entry that Back would
		// stop at.
		activity.findViewById(R.id.buttonBack).performClick();
		await(() -> pathBar().equals("内部ストレージ/docs/sub"));
	}

	private Intent openFolder(File dir) {
		// Explicit intent carrying the folder path under the extra key that MainActivity reads.
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("jp.wellavio.io_explorer.intent.set_current_path.path", dir.getPath());
	}
}
