/*
 * Selects the help menu item twice. The first time no app can view PDFs, so the test expects a
 * toast and no started activity. After a PDF viewer is registered, it expects a view intent whose
 * data is a file named help.pdf holding exactly the bytes of the bundled asset.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The help item opens assets/help.pdf in a PDF viewer. */
public class HelpTest extends AppTest {
	@Test
	public void helpOpensTheManualInAPdfViewerOrSaysThereIsNone() throws Exception {
		launch();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		assertEquals("PDFファイルをオープンできるアプリケーションが見つかりませんでした。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Registering the viewer is the only change between the two selections of the help item.
		Host.viewer("application/pdf");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		// The intent points at a file on disk; comparing its bytes with the asset proves the copy
		// is complete.
		File copy = new File(intent.getData().getPath());
		assertEquals("help.pdf", copy.getName());
		try (InputStream asset = activity.getAssets().open("help.pdf")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}
}
