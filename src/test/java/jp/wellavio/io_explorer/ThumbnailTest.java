/*
 * Copies a PNG from the app's own drawables into storage and checks that its row shows a framed
 * thumbnail, in both the list and the grid. It then turns thumbnails off in settings and checks
 * that the plain photo icon returns with no frame.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** An image in internal storage shows its thumbnail in the list and the grid. */
public class ThumbnailTest extends AppTest {
	@Test
	public void pngShowsItsThumbnailInListAndGridAndThePlainIconWhenTurnedOff() throws Exception {
		Files.copy(new File("src/main/res/drawable/large_ico_photo.png").toPath(), new File(storage, "pic.png").toPath());
		launch();
		// The thumbnail may appear only after the row is first drawn, so this waits for it rather
		// than asserting at once.
		await(() -> isThumbnail(icon()));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_view));
		await(() -> list() instanceof GridView && isThumbnail(icon()));

		new SettingsScreens(controller).header("全般設定").tap("サムネイルを表示").back();
		ImageView icon = icon();
		assertNull(icon.getBackground());
		assertEquals(R.drawable.large_ico_photo, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	private ImageView icon() {
		return (ImageView) list().getAdapter().getView(rows().indexOf("pic"), null, list()).findViewById(R.id.imageView_Icon);
	}

	/** A thumbnail is the file's own bitmap, cut square and framed by the border. */
	private static boolean isThumbnail(ImageView icon) {
		// A resource id of -1 means the drawable was not loaded from a resource. That tells the
		// thumbnail apart from the icon, even though the file was copied from that same icon.
		return icon.getBackground() != null && icon.getDrawable() instanceof BitmapDrawable
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() == -1;
	}
}
