package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A debug setting turns on the develop test mode with its crash log handler, and its effect. */
public class DevelopModeTest extends AppTest {
	@Test
	public void aDebugSettingGivesTheToastAndInstallsTheCrashLogHandler() throws Exception {
		// The default handler is saved here and restored in finally, so later tests do not inherit
		// the crash log handler.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			launch();
			new SettingsScreens(controller).header("デバッグ設定").tap("アンマウントメニューを常に表示").back();
			assertEquals("開発用テストモードOn", ShadowToast.getTextOfLatestToast());
			// The menu is built and prepared by hand, so the unmount item's visibility is what
			// onPrepareOptionsMenu decided.
			Menu menu = new MenuBuilder(activity);
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.action_unmount).isVisible());

			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			assertEquals("CreateReportHandler", handler.getClass().getSimpleName());
			try {
				// The handler first writes the crash to the crashLog preference, then passes it
				// on; on this JVM that can throw, which is tolerated.
				handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			} catch (RuntimeException noOriginalHandlerOnThisJvm) {
				// the handler hands the crash on to the JVM's original handler, which may be none
			}
			String log = PreferenceManager.getDefaultSharedPreferences(activity).getString("crashLog", "");
			assertTrue(log, log.startsWith("java.lang.IllegalStateException: boom"));

			// Resetting makes the next assertion see only the relaunch's toast, which shows that
			// develop mode persists across launches.
			ShadowToast.reset();
			launch();
			assertEquals("開発用テストモードOn", ShadowToast.getTextOfLatestToast());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
