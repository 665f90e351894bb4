/*
 * Drives the delete button end to end. Items are checked in the list, and the delete button raises
 * a confirm dialog. Its positive button removes the files and whole folder trees, then reports
 * through a toast and a notification; its negative button leaves everything in place. The static
 * helpers press and latestTitle read the newest alert dialog, and other tests reuse press. When a
 * volume root is checked, a second confirm follows, and nothing is removed unless both dialogs are
 * answered positively.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Delete checked items after a confirm, with progress. */
public class DeleteTest extends AppTest {
	/** Presses a button of the latest alert dialog, checking its title. */
	static void press(String title, int button) {
		// press acts on whichever dialog was shown last, so callers must answer dialogs in the
		// order they appear. Checking the title first catches the wrong dialog before any button
		// is clicked.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted, so the next dialog or state
		// change is in place when press returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String latestTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string when no dialog has been shown yet, instead of failing on null.
		return dialog == null ? "" : shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void deletesCheckedItemsAfterConfirm() throws Exception {
		write(new File(storage, "a.txt"), "a");
		write(new File(storage, "b.txt"), "b");
		write(new File(storage, "Dir/sub/c.txt"), "c");
		launch();

		check("a");
		check("Dir");
		click(R.id.buttonDel);
		press("削除", DialogInterface.BUTTON_POSITIVE);
		await(() -> "処理が完了しました。".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> rows().equals(Arrays.asList("DCIM", "Movies", "Music", "Pictures", "b")));
		assertFalse(new File(storage, "a.txt").exists());
		assertFalse(new File(storage, "Dir").exists());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The manager's first notification is expected to carry the completion text.
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("完了しました", shadowOf(done).getContentText().toString());

		check("b");
		click(R.id.buttonDel);
		// The negative button cancels, so b.txt must still exist.
		press("削除", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(storage, "b.txt").exists());
	}

	@Test
	public void volumeRootAsksAgain() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("dbg_add_emurate_sdcard", true).commit();
		write(new File(storage, "external_sd/photo.jpg"), "p");
		write(new File(storage, "a.txt"), "a");
		launch();

		check("a");
		check("SDカード");
		click(R.id.buttonDel);
		press("削除", DialogInterface.BUTTON_POSITIVE);
		// Answering the second, storage-wide confirm negatively cancels the whole delete,
		// including the plain file a.txt that was checked with the volume.
		press("ストレージの内容削除", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(storage, "external_sd/photo.jpg").exists());
		assertTrue(new File(storage, "a.txt").exists());

		// The checks stay set after the cancel, so delete is pressed again without checking the
		// items anew.
		click(R.id.buttonDel);
		press("削除", DialogInterface.BUTTON_POSITIVE);
		press("ストレージの内容削除", DialogInterface.BUTTON_POSITIVE);
		await(() -> !new File(storage, "external_sd/photo.jpg").exists() && !new File(storage, "a.txt").exists());
	}
}
