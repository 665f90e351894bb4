package jp.wellavio.io_explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Opening a file on the USB stick, and the thumbnail of an image on it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbOpenFileTest extends AppTest {
	private File stick;

	@Before
	public void plugIn() throws Exception {
		// usb.dir is set before attachUsbStick, and unplug clears it after each test.
		stick = temp.newFolder("stick");
		System.setProperty("usb.dir", stick.getPath());
		Host.attachUsbStick(0x04BB);
	}

	@After
	public void unplug() {
		System.clearProperty("usb.dir");
	}

	@Test
	public void opensThroughTheLocalServerWhenTheViewerTakesHttp() throws Exception {
		byte[] clip = Files.readAllBytes(write(new File(stick, "clip.mp4"), "movie data").toPath());
		viewer("file", "http");
		openStick();
		tapRow("clip");

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("video/mp4", view.getType());
		// The stick path is URL-encoded, so "/clip.mp4" appears as "%2Fclip.mp4"; the port may be
		// any number.
		assertTrue(view.getDataString(), view.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/%2Fclip\\.mp4"));
		// Reading the URL must return the stick's bytes unchanged.
		try (InputStream in = new URL(view.getDataString()).openStream()) {
			assertArrayEquals(clip, in.readAllBytes());
		}
	}

	@Test
	public void copiesToTheCacheOnceWhenNoViewerTakesHttp() throws Exception {
		write(new File(stick, "clip.mp4"), "movie data");
		viewer("file");
		openStick();
		tapRow("clip");
		// With no http viewer, opening first asks in a dialog titled "開く".
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("開く", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The view intent is started only after OK, so the test waits for it.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		File cached = new File(view.getData().getPath());
		assertEquals("file", view.getData().getScheme());
		assertEquals("clip.mp4", cached.getName());
		// The cached copy keeps the name and the content of the file on the stick.
		assertEquals("movie data", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));

		// the second open uses the cached copy without asking
		ShadowAlertDialog.reset();
		tapRow("clip");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The second open points at the same cached file URI.
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void showsTheThumbnailOfAnImageOnTheStick() throws Exception {
		// A 300 by 200 bitmap of one colour, so any pixel of the thumbnail can be checked against
		// it.
		Bitmap green = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.rgb(20, 180, 40));
		try (FileOutputStream out = new FileOutputStream(new File(stick, "photo.png"))) {
			green.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		openStick();
		await(() -> {
			Drawable icon = icon("photo");
			return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getPixel(5, 5) == Color.rgb(20, 180, 40);
		});
		// The 300-pixel-wide source comes back as a thumbnail 100 pixels wide.
		assertEquals(100, ((BitmapDrawable) icon("photo")).getBitmap().getWidth());
	}

	/** A viewer app for MP4 videos of the given URL schemes. */
	private void viewer(String... schemes) throws Exception {
		// Only the intent filter added below matters for this component.
		ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// CATEGORY_DEFAULT is needed because implicit activity starts only match filters that
		// carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes) {
			filter.addDataScheme(scheme);
		}
		filter.addDataType("video/mp4");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(player);
		packages.addIntentFilterForActivity(player, filter);
	}

	private void openStick() {
		launch();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Finds the stick's drawer entry by its label and waits until the path bar shows it.
		int at = names(drawer).indexOf("USBストレージ");
		drawer.performItemClick(null, at, at);
		await(() -> pathBar().equals("USBストレージ"));
	}

	private void tapRow(String name) {
		await(() -> rows().contains(name));
		list().performItemClick(null, rows().indexOf(name), 0);
	}

	private Drawable icon(String name) {
		int at = rows().indexOf(name);
		return ((ImageView) list().getAdapter().getView(at, null, list()).findViewById(R.id.imageView_Icon)).getDrawable();
	}
}
