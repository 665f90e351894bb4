package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: copy and move checked items into a folder chosen in the folder picker. */
public class CopyMoveTest extends AppTest {
	void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void copiesCheckedItemsIntoChosenFolder() throws Exception {
		write(new File(storage, "a.txt"), "a");
		write(new File(storage, "Dir/sub/c.txt"), "c");
		new File(storage, "Dest").mkdir();
		launch();

		check("a");
		check("Dir");
		click(R.id.buttonCpy);
		pick("Dest");
		awaitToast("処理が完了しました。");
		assertEquals("a", read(new File(storage, "Dest/a.txt")));
		assertEquals("c", read(new File(storage, "Dest/Dir/sub/c.txt")));
		assertTrue(new File(storage, "a.txt").exists());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("完了しました", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
	}

	/** The main window is recreated (the phone turns) while the picker is open. */
	@Test
	public void copiesWhenTheWindowIsRecreatedWhileThePickerIsOpen() throws Exception {
		write(new File(storage, "a.txt"), "a");
		new File(storage, "Dest").mkdir();
		launch();

		check("a");
		click(R.id.buttonCpy);
		activity = controller.recreate().get();
		pick("Dest");
		awaitToast("処理が完了しました。");
		assertEquals("a", read(new File(storage, "Dest/a.txt")));
	}

	@Test
	public void refusesTheSourceFolderItsParentAndItsSubfolder() throws Exception {
		write(new File(storage, "a.txt"), "a");
		write(new File(storage, "Dir/sub/c.txt"), "c");
		launch();

		check("a");
		click(R.id.buttonCpy);
		pick();
		assertEquals("送り側と受け側の名前が同じです。", ShadowToast.getTextOfLatestToast());

		check("a");
		check("Dir");
		click(R.id.buttonCpy);
		pick("Dir");
		assertEquals("送り側と受け側の名前が同じです。", ShadowToast.getTextOfLatestToast());
		check("Dir");
		click(R.id.buttonMov);
		pick("Dir", "sub");
		assertEquals("受け側のフォルダーは、送り側フォルダーのサブフォルダです。", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("c.txt"), Arrays.asList(new File(storage, "Dir/sub").list()));
	}

	@Test
	public void asksOnLowBatteryOverwriteAndLowSpaceAndStopsWhenFull() throws Exception {
		write(new File(storage, "a.txt"), "new");
		write(new File(storage, "b.txt"), "bbbb");
		write(new File(storage, "Dest/a.txt"), "old");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("lowVolumeFreeThreshold", "99999999").commit();
		Host.battery(3);
		launch();

		check("a");
		click(R.id.buttonCpy);
		pick("Dest");
		DeleteTest.press("バッテリー残量", DialogInterface.BUTTON_POSITIVE);
		await(() -> DeleteTest.latestTitle().equals("上書き確認"));
		DeleteTest.press("上書き確認", DialogInterface.BUTTON_POSITIVE);
		DeleteTest.press("ストレージの空き容量低下", DialogInterface.BUTTON_POSITIVE);
		awaitToast("処理が完了しました。");
		assertEquals("new", read(new File(storage, "Dest/a.txt")));

		Host.battery(100);
		ShadowStatFs.registerStats(storage, 100, 0, 0);
		check("b");
		click(R.id.buttonCpy);
		pick("Dest");
		awaitToast("操作先ストレージの空き容量が不足しています。");
		assertFalse(new File(storage, "Dest/b.txt").exists());
	}

	/** With no free space a move within the volume still runs (a rename); across volumes it needs room. */
	@Test
	public void movesByRenameWithinAVolumeAndByCopyAcrossVolumes() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("dbg_add_emurate_sdcard", true).putString("lowVolumeFreeThreshold", "0").commit();
		write(new File(storage, "a.txt"), "a");
		write(new File(storage, "b.txt"), "b");
		write(new File(storage, "Dir/c.txt"), "c");
		new File(storage, "Dest").mkdir();
		launch();
		ShadowStatFs.registerStats(storage, 100, 0, 0);

		check("a");
		check("Dir");
		click(R.id.buttonMov);
		pick("内部ストレージ", "Dest");
		awaitToast("処理が完了しました。");
		await(() -> rows().equals(Arrays.asList("DCIM", "Dest", "SDカード", "Movies", "Music", "Pictures", "b")));
		assertEquals("a", read(new File(storage, "Dest/a.txt")));
		assertEquals("c", read(new File(storage, "Dest/Dir/c.txt")));

		check("b");
		click(R.id.buttonMov);
		pick("SDカード");
		awaitToast("操作先ストレージの空き容量が不足しています。");
		assertTrue(new File(storage, "b.txt").exists());

		Host.registerStats(storage);
		check("b");
		click(R.id.buttonMov);
		pick("SDカード");
		awaitToast("処理が完了しました。");
		assertFalse(new File(storage, "b.txt").exists());
		assertEquals("b", read(new File(storage, "external_sd/b.txt")));
	}
}
