/*
 * Opens the sync screen the way MainActivity's menu does, then adds, edits and deletes folder
 * pairs through its setting dialog. It checks that the list and the auto-sync switch are restored
 * on a new screen. openSyncScreen keeps the start intent so the final result can be handed back to
 * MainActivity. dialog waits for the dialog fragment, pick answers the folder picker, and fill
 * sets both folders, the direction and the title before pressing OK. The helpers take the screen
 * as a parameter and read no test fields. The second test checks that OK is refused until both
 * folders are set.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.sync.SyncActivity;

/** The sync settings screen, opened from MainActivity's sync menu. */
public class SyncSettingsTest extends AppTest {

	/** The emulated USB volume of the debug setting: the folder external_usb in storage. */
	File usb;
	/** The intent MainActivity started the sync screen with. */
	Intent syncIntent;

	/**
	 * Turns the USB volume on through SyncRunTest before launch, so MainActivity starts with it
	 * and the folder under storage can serve as the USB side.
	 */
	MainActivity launchWithUsbVolume() {
		SyncRunTest.usbVolume(true);
		usb = new File(storage, "external_usb");
		return launch();
	}

	/** The menu item 同期 starts SyncActivity for result 101; the screen is built from that intent. */
	SyncActivity openSyncScreen() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
		// getNextStartedActivityForResult consumes the recorded start, so a later call sees only
		// starts made after this one.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, started.requestCode);
		assertEquals(SyncActivity.class.getName(), started.intent.getComponent().getClassName());
		syncIntent = started.intent;
		return Robolectric.buildActivity(SyncActivity.class, started.intent).setup().visible().get();
	}

	static Dialog dialog(SyncActivity sync) {
		// Waits until a fragment with this tag exists and then returns its dialog. It serves the
		// add button and a row tap alike.
		await(() -> sync.getFragmentManager().findFragmentByTag("SyncSettingDialogFragment") != null);
		return ((DialogFragment) sync.getFragmentManager().findFragmentByTag("SyncSettingDialogFragment")).getDialog();
	}

	/** Taps a folder button and answers the folder picker it starts with the folder. */
	static void pick(SyncActivity sync, Dialog dialog, int button, File folder) {
		dialog.findViewById(button).performClick();
		// The folder button must start FolderSelectActivity for a result. The answer is then
		// delivered directly to the sync screen, with the folder as an FSItem under "SELECT_PATH".
		IntentForResult picker = shadowOf(sync).getNextStartedActivityForResult();
		assertEquals(FolderSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(sync).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("SELECT_PATH", FSItemFactory.createFSItemInternalFS(folder.getPath())));
		await(() -> true);
	}

	/** Fills the open dialog and presses OK. */
	static void fill(SyncActivity sync, File device, File usbFolder, int direction, String title) {
		Dialog d = dialog(sync);
		// A null folder leaves that side untouched, which is how an edit keeps the pair's stored
		// folders.
		if (device != null) {
			pick(sync, d, R.id.button_SelectFolder1, device);
			assertEquals(device.getPath(), ((TextView) d.findViewById(R.id.path1)).getText().toString());
		}
		if (usbFolder != null) {
			pick(sync, d, R.id.button_SelectFolder2, usbFolder);
		}
		((Spinner) d.findViewById(R.id.spinner1)).setSelection(direction);
		((TextView) d.findViewById(R.id.editText1)).setText(title);
		// OK takes the spinner position as the direction and the text field as the title.
		d.findViewById(R.id.buttonOK).performClick();
		await(() -> true);
	}

	static void addPair(SyncActivity sync, File device, File usbFolder, int direction, String title) {
		sync.findViewById(R.id.button_AddSyncSetting).performClick();
		fill(sync, device, usbFolder, direction, title);
	}

	/**
	 * Renders each row as "title:device path>USB path", read from the views the adapter builds.
	 */
	static List<String> titles(SyncActivity sync) {
		ListView list = (ListView) sync.findViewById(R.id.listView1);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.textView_Title)).getText() + ":"
					+ ((TextView) row.findViewById(R.id.textView_Path1)).getText() + ">"
					+ ((TextView) row.findViewById(R.id.textView_Path2)).getText());
		}
		return titles;
	}

	@Test
	public void addEditDeletePairsSwitchAutoSyncAndStart() throws Exception {
		launchWithUsbVolume();
		File docs = new File(storage, "Docs");
		File music = new File(storage, "Music");
		File usbDocs = new File(usb, "Docs");
		File usbMusic = new File(usb, "Music");
		for (File f : new File[] {docs, music, usbDocs, usbMusic}) {
			f.mkdirs();
		}
		SyncActivity sync = openSyncScreen();

		// The pair is given an empty title, and the expected list below shows it under the device
		// folder's name, "Docs".
		addPair(sync, docs, usbDocs, 1, "");
		addPair(sync, music, usbMusic, 0, "音楽");
		assertEquals(Arrays.asList("Docs:" + docs + ">" + usbDocs, "音楽:" + music + ">" + usbMusic), titles(sync));

		// A tap on the first row opens the dialog on that pair; the title is changed.
		ListView list = (ListView) sync.findViewById(R.id.listView1);
		// Tapping row 0 opens the dialog on the stored pair, with its device path and direction 1
		// already set.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Dialog d = dialog(sync);
		assertEquals(docs.getPath(), ((TextView) d.findViewById(R.id.path1)).getText().toString());
		assertEquals(1, ((Spinner) d.findViewById(R.id.spinner1)).getSelectedItemPosition());
		// Both folders are null, so only the title changes and the list still holds two pairs.
		fill(sync, null, null, 1, "文書");
		assertEquals("文書:" + docs + ">" + usbDocs, titles(sync).get(0));
		assertEquals(2, titles(sync).size());

		// The row's delete button asks first; OK removes the pair.
		list.getAdapter().getView(1, null, list).findViewById(R.id.button_Delete).performClick();
		// The confirm dialog names the pair by its title before anything is removed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("同期リストから 音楽 を削除します。\nよろしいですか？",
				shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the confirm to close before reading the list.
		await(() -> !confirm.isShowing());
		assertEquals(Arrays.asList("文書:" + docs + ">" + usbDocs), titles(sync));

		Switch autoSync = (Switch) sync.findViewById(R.id.switch_autoSync);
		// Auto sync starts switched off here, so the click turns it on.
		assertFalse(autoSync.isChecked());
		autoSync.performClick();

		// The list and the switch survive a restart of the screen.
		sync.finish();
		// The old screen is finished and a new one is opened from the menu, so the list and the
		// switch must come from stored state.
		sync = openSyncScreen();
		assertEquals(Arrays.asList("文書:" + docs + ">" + usbDocs), titles(sync));
		assertTrue(((Switch) sync.findViewById(R.id.switch_autoSync)).isChecked());

		// 同期開始 finishes with 302; given that result, MainActivity runs the sync to its end.
		sync.findViewById(R.id.button_SyncStart).performClick();
		// The start button finishes the screen with 302 at once, before any result reaches
		// MainActivity.
		assertTrue(sync.isFinishing());
		assertEquals(302, shadowOf(sync).getResultCode());
		// The number of toasts shown so far is taken before the result is delivered and is passed
		// to awaitToast with the expected text.
		int toasts = ShadowToast.shownToastCount();
		// The result is delivered by hand with the intent MainActivity started, so MainActivity
		// receives it as the answer to request 101.
		shadowOf(activity).receiveResult(syncIntent, shadowOf(sync).getResultCode(), null);
		SyncRunTest.awaitToast(toasts, SyncRunTest.DONE);
	}

	@Test
	public void okWithAFolderUnsetShowsTheDialogsToast() throws Exception {
		launchWithUsbVolume();
		SyncActivity sync = openSyncScreen();
		sync.findViewById(R.id.button_AddSyncSetting).performClick();
		Dialog d = dialog(sync);
		// With no folder picked, OK shows the device-side toast.
		d.findViewById(R.id.buttonOK).performClick();
		assertEquals("本体側フォルダを設定してください。", ShadowToast.getTextOfLatestToast());
		pick(sync, d, R.id.button_SelectFolder1, storage);
		// With only the device folder set, OK shows the USB-side toast instead; the dialog stays
		// open and no pair is added.
		d.findViewById(R.id.buttonOK).performClick();
		assertEquals("USB側フォルダを設定してください。", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertEquals(0, ((ListView) sync.findViewById(R.id.listView1)).getAdapter().getCount());
	}
}
