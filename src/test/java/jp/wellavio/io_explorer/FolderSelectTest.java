/*
 * Exercises the folder picker that the copy button starts. The intent the main activity fires is
 * captured and used to build the picker activity. The picker is then driven by item clicks, the
 * back button, the back key, the new-folder dialog, OK and Cancel. The helpers read the picker's
 * current-path label and its list, and open clicks a row and waits for the label to change, so
 * each step relies on the previous navigation having finished.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import jp.wellavio.io_explorer.fsitem.FSItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The folder picker (FolderSelectActivity) as Copy opens it. */
public class FolderSelectTest extends AppTest {
	/**
	 * Reassigned after recreate and for the cancel run; current, pickerList and open always read
	 * the instance held here.
	 */
	private FolderSelectActivity picker;

	@Test
	public void openBackNewFolderOkAndCancel() throws Exception {
		write(new File(storage, "docs/old/x.txt"), "x");
		write(new File(storage, "memo.txt"), "m");
		launch();
		check("memo");
		await(() -> activity.findViewById(R.id.buttonCpy) != null);
		activity.findViewById(R.id.buttonCpy).performClick();
		// The intent is taken from the main activity and replayed into a picker built by hand.
		Intent copyTo = shadowOf(activity).getNextStartedActivity();

		// one volume: the picker opens on it
		ActivityController<FolderSelectActivity> pickerController = Robolectric.buildActivity(FolderSelectActivity.class, copyTo).setup().visible();
		picker = pickerController.get();
		assertEquals("コピー先フォルダ選択", picker.getTitle().toString());
		await(() -> current().equals("内部ストレージ"));
		assertEquals(Arrays.asList("DCIM", "docs", "Movies", "Music", "Pictures", "memo"), names(pickerList()));
		// Position 1 is docs in the listing just checked, after DCIM at 0.
		open(1, "docs");
		// turned in a subfolder, the picker stays in it and keeps its way up to the storage list
		picker = pickerController.recreate().get();
		await(() -> current().equals("docs"));
		assertTrue(picker.findViewById(R.id.buttonBack).isEnabled());

		picker.findViewById(R.id.buttonAdd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("new");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("作成しました。", ShadowToast.getTextOfLatestToast());
		await(() -> names(pickerList()).equals(Arrays.asList("new", "old")));
		assertTrue(new File(storage, "docs/new").isDirectory());

		open(1, "old");
		// A true return means the picker consumed the back key and went up a level rather than
		// finishing.
		assertTrue(picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		await(() -> current().equals("docs"));
		picker.findViewById(R.id.buttonBack).performClick();
		await(() -> current().equals("内部ストレージ"));

		// above the volumes is the storage list, which takes no files
		picker.findViewById(R.id.buttonBack).performClick();
		await(() -> current().equals("ストレージ一覧"));
		assertFalse(picker.findViewById(R.id.buttonBack).isEnabled());
		// OK on the storage list is refused with a toast, and the picker stays open.
		picker.findViewById(R.id.buttonOK).performClick();
		assertEquals("書き込みできないフォルダです。", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		// On the storage list, position 0 is internal storage.
		open(0, "内部ストレージ");
		open(1, "docs");
		picker.findViewById(R.id.buttonOK).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result carries the chosen folder as a serialized FSItem under SELECT_PATH; its path
		// without prefix must be the real docs path.
		FSItem chosen = (FSItem) shadowOf(picker).getResultIntent().getSerializableExtra("SELECT_PATH");
		assertEquals(new File(storage, "docs").getPath(), chosen.getNonPrefixPath());

		// A fresh picker built from the same intent is enough to test cancel; no navigation is
		// needed first.
		picker = Robolectric.buildActivity(FolderSelectActivity.class, copyTo).setup().get();
		picker.findViewById(R.id.buttonCancel).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	private String current() {
		return ((TextView) picker.findViewById(R.id.current_path)).getText().toString();
	}

	private AbsListView pickerList() {
		return findList(picker.findViewById(R.id.fsitem_list_fragment));
	}

	private void open(int position, String name) {
		AbsListView list = pickerList();
		// The click waits until the list holds more than position rows, so it never targets a row
		// that has not loaded yet.
		await(() -> names(list).size() > position);
		// A real row view from the adapter is passed, so the click handler gets a view instead of
		// null.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		await(() -> current().equals(name));
	}
}
