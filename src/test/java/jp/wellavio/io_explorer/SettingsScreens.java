package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import java.util.Objects;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.wellavio.io_explorer.ui.pref.PreferencesActivity;

/** The settings screens as a user walks them from the main window's menu. */
final class SettingsScreens {
	/**
	 * The main window's controller is kept so back() can restart and resume it after the settings
	 * close.
	 */
	private final ActivityController<MainActivity> main;
	private final Intent request;
	private final ActivityController<PreferencesActivity> screen;

	/** Taps the main window's settings item; the main window stops behind the header list. */
	SettingsScreens(ActivityController<MainActivity> main) {
		this.main = main;
		// The handler is called directly with a fake menu item, so no options menu has to be built
		// first.
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		// The start intent is kept so back() delivers the result under the same request.
		request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(PreferencesActivity.class.getName(), request.getComponent().getClassName());
		// Main is paused and stopped before the settings screen is set up, so back() has a stopped
		// window to restart.
		main.pause().stop();
		screen = Robolectric.buildActivity(PreferencesActivity.class, request).setup();
	}

	PreferencesActivity activity() {
		return screen.get();
	}

	/** Taps a header of the list ("全般設定", "デバッグ設定"). */
	SettingsScreens header(String title) {
		ListView headers = screen.get().getListView();
		// Only the position matters here: the listener gets a null view and id 0.
		headers.performItemClick(null, position(headers, title), 0);
		// header() is followed by tap(), which needs fragment() to be non-null, so this waits for
		// a visible PreferenceFragment.
		AppTest.await(() -> fragment() != null);
		return this;
	}

	PreferenceFragment fragment() {
		// Only a visible PreferenceFragment counts. Before a header is tapped, this returns null.
		for (Fragment f : screen.get().getFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragment && f.isVisible()) {
				return (PreferenceFragment) f;
			}
		}
		return null;
	}

	/** Taps the preference whose title is shown. */
	SettingsScreens tap(String title) {
		ListView list = fragment().getListView();
		list.performItemClick(null, position(list, title), 0);
		AppTest.await(() -> true);
		return this;
	}

	/** Taps a list preference and picks an entry in its dialog. */
	SettingsScreens choose(String title, String entry) {
		tap(title);
		// Tapping a list preference opens its dialog. The entry is found by its shown text, like
		// the rows.
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		entries.performItemClick(null, position(entries, entry), 0);
		return this;
	}

	/** Presses OK in the latest confirm dialog. */
	SettingsScreens ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTest.await(() -> true);
		return this;
	}

	/**
	 * Back until the settings close. The main window gets the result and then restarts and resumes,
	 * in the order Android keeps for the app's target SDK 18.
	 */
	void back() {
		PreferencesActivity a = screen.get();
		// One back may only leave the fragment for the header list, so this presses back until the
		// activity finishes.
		while (!a.isFinishing()) {
			a.onBackPressed();
			AppTest.await(() -> true);
		}
		shadowOf(main.get()).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		main.restart().resume();
		AppTest.await(() -> true);
	}

	/**
	 * A header is matched by its title, a preference by getTitle(), anything else by
	 * String.valueOf. A title that is not found fails the test with AssertionError.
	 */
	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			CharSequence t = item instanceof PreferenceActivity.Header
					? ((PreferenceActivity.Header) item).title
					: item instanceof Preference ? ((Preference) item).getTitle()
					: String.valueOf(item);
			// Both sides go through String.valueOf, so a null title compares as "null".
			if (Objects.equals(title, String.valueOf(t))) {
				return i;
			}
		}
		throw new AssertionError("no " + title);
	}
}
