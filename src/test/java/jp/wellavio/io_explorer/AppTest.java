package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Base of the tests: a new process on a phone whose storage is an empty temporary folder. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	/**
	 * The folder is deleted after each test, so every test starts with empty storage.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected File storage;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startHost() throws Exception {
		storage = temp.newFolder("storage");
		Host.start(storage);
	}

	/** Starts MainActivity as the launcher does and waits for its list. */
	protected MainActivity launch() {
		// setup() runs create, start and resume; visible() attaches the window so views can be
		// clicked.
		controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		activity = controller.get();
		// The first listing is posted from a background thread; a non-empty path bar marks it
		// done.
		await(() -> pathBar().length() > 0);
		return activity;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void await(BooleanSupplier condition) {
		// 500 tries of about 20 ms each gives roughly 10 s before failing.
		for (int i = 0; i < 500; i++) {
			// The main looper runs posted tasks only when told to, so each try drains it first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	protected String pathBar() {
		return ((TextView) activity.findViewById(R.id.textView_Path)).getText().toString();
	}

	/** The list or grid of the main window. */
	protected AbsListView list() {
		return findList(activity.findViewById(R.id.fsitem_view_space));
	}

	/** The display names of the rows, as the adapter draws them. */
	protected List<String> rows() {
		return names(list());
	}

	public static List<String> names(AbsListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh row is built for each index (no recycled view), so it shows what the adapter
			// draws now. "b.txt" is shown as "b".
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.textView_DisplayName)).getText().toString());
		}
		return names;
	}

	/**
	 * Depth-first; returns the first list found, or null when there is none.
	 */
	public static AbsListView findList(View v) {
		if (v instanceof AbsListView) {
			return (AbsListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the folder's row and waits for it to open. */
	protected void openRow(String name) {
		// Taken before the tap, e.g. "内部ストレージ/docs" + "/a".
		String expected = pathBar() + "/" + name;
		// The name must be a shown row; otherwise i is -1.
		int i = rows().indexOf(name);
		list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
		await(() -> pathBar().equals(expected));
	}

	/** Ticks the row's check box, as the user does. */
	protected void check(String name) {
		AbsListView list = list();
		int i = rows().indexOf(name);
		list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox_Select).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks an enabled view of the main window (toolbar buttons). */
	protected void click(int id) {
		// Drained first, so the button's enabled state reflects pending updates.
		shadowOf(Looper.getMainLooper()).idle();
		View v = activity.findViewById(id);
		// performClick would run the listener even on a disabled view, so this stops a test from
		// doing what a user cannot.
		if (!v.isEnabled()) {
			throw new AssertionError("disabled: " + activity.getResources().getResourceEntryName(id));
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static File write(File file, String text) throws IOException {
		// Creates parent folders, so "docs/a/note.txt" can be written into empty storage.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	/**
	 * Answers the folder picker the app started: opens the folders by name and presses OK; the
	 * main window is stopped meanwhile and gets the result before it resumes, as on a phone.
	 */
	protected void pick(String... folders) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolderSelectActivity.class.getName(), started.getComponent().getClassName());
		// The order copies a phone: the opener stops, is restarted, gets the result, then resumes.
		controller.pause().stop();
		FolderSelectActivity picker = Robolectric.buildActivity(FolderSelectActivity.class, started).setup().get();
		for (String name : folders) {
			AbsListView list = findList(picker.findViewById(R.id.fsitem_list_fragment));
			// Each folder's listing loads in the background, so wait until the name shows.
			await(() -> names(list).contains(name));
			int i = names(list).indexOf(name);
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		// OK picks the folder open at that moment; with no names given, that is the folder the
		// picker started in.
		picker.findViewById(R.id.buttonOK).performClick();
		controller.restart();
		shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
