/*
 * Covers the name dialog shared by new folder and rename. New folder is reached from both the
 * toolbar button and the options menu; an empty name or an existing one gives the failure toast.
 * Rename works on the single checked item, keeps the file's contents, and refuses a name that
 * already exists, leaving both items unchanged.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** New folder and rename through the name dialog. */
public class NewFolderRenameTest extends AppTest {
	/** Types the name into the latest name dialog and presses OK. */
	static void answer(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view must itself be the EditText for this cast to hold.
		EditText edit = (EditText) shadowOf(dialog).getView();
		edit.setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the creation or rename the OK button posted, before the caller checks its
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newFolderFromToolbarAndMenu() throws Exception {
		write(new File(storage, "a.txt"), "a");
		launch();

		click(R.id.buttonNew);
		answer("Photos");
		await(() -> rows().contains("Photos"));
		assertTrue(new File(storage, "Photos").isDirectory());
		assertEquals("作成しました。", ShadowToast.getTextOfLatestToast());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		answer("Docs");
		// Folders sort first, with Docs before Movies and Photos before Pictures, followed by the
		// file a.
		await(() -> rows().equals(Arrays.asList("DCIM", "Docs", "Movies", "Music", "Photos", "Pictures", "a")));

		click(R.id.buttonNew);
		// An empty name is refused with the failure toast.
		answer("");
		assertEquals("作成に失敗しました。", ShadowToast.getTextOfLatestToast());
		click(R.id.buttonNew);
		// Docs already exists, so creating it again fails the same way.
		answer("Docs");
		assertEquals("作成に失敗しました。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameOneCheckedItem() throws Exception {
		write(new File(storage, "old.txt"), "x");
		write(new File(storage, "other.txt"), "y");
		new File(storage, "Dir").mkdir();
		launch();

		check("old");
		click(R.id.buttonRnm);
		// The typed name includes the extension; the row then shows new, and the contents stay x.
		answer("new.txt");
		await(() -> rows().equals(Arrays.asList("DCIM", "Dir", "Movies", "Music", "Pictures", "new", "other")));
		assertEquals("x", new String(java.nio.file.Files.readAllBytes(new File(storage, "new.txt").toPath()), "UTF-8"));
		assertEquals("変更しました。", ShadowToast.getTextOfLatestToast());

		check("Dir");
		click(R.id.buttonRnm);
		// Renaming the folder Dir to the existing file's name is refused, and the toast names the
		// conflict.
		answer("other.txt");
		assertEquals("other.txt は既に存在しています。別の名前を指定してください。", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(storage, "Dir").isDirectory());
		assertFalse(new File(storage, "other.txt").isDirectory());
	}
}
