/*
 * Checks that the launched activity lists the right storage volumes in its drawer, its file list
 * and the volume popup, and that picking a volume moves the path bar there. The first test turns
 * on three debug preferences before launch. The second marks folders from the SECONDARY_STORAGE
 * variable as mounted through Robolectric StatFs stats and media broadcasts. Each test then reads
 * the drawer, rows and path bar through the inherited helpers and the local ones below.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowStatFs;

/** More volumes: debug volumes, the file system root, mount points named by the environment. */
public class VolumesTest extends AppTest {
	@Test
	public void debugSdCardUsbVolumeAndFileSystemRoot() throws Exception {
		// The flags are committed before launch() so the activity already sees them when it first
		// builds its volume list.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("dbg_add_emurate_sdcard", true).putBoolean("dbg_add_emurate_usbvolume", true)
				.putBoolean("dbg_add_filesystem_root", true).commit();
		launch();
		assertEquals(Arrays.asList("内部ストレージ", "SDカード", "USBストレージ", "ファイルシステム"), volumes());
		// the emulated volumes are folders of the internal storage, listed there as volumes
		assertEquals(Arrays.asList("DCIM", "SDカード", "USBストレージ", "Movies", "Music", "Pictures"), rows());
		assertEquals(R.drawable.medium_ico_sd_storage_light, icon(1));
		assertEquals(R.drawable.medium_ico_usb_light, icon(2));

		drawerClick("USBストレージ");
		await(() -> pathBar().equals("USBストレージ"));
		activity.findViewById(R.id.volume_bar).performClick();
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		assertEquals(volumes(), names(popup.getListView()));
		// Position 3 is the fourth popup entry, "ファイルシステム" in the list just compared on the line
		// above.
		popup.performItemClick(3);
		await(() -> pathBar().equals("ファイルシステム"));
		await(() -> rows().contains("tmp"));
	}

	@Test
	public void mountPointsFromTheEnvironmentFollowMountAndEjectBroadcasts() throws Exception {
		// The variable must hold at least two colon-separated paths: the first is used as the card
		// and the second as the USB volume.
		String[] points = System.getenv("SECONDARY_STORAGE").split(":");
		File sd = new File(points[0]);
		File usb = new File(points[1]);
		try {
			write(new File(sd, "card.txt"), "x");
			usb.mkdirs();
			// folders that are not mounted (StatFs reports no blocks) are no volumes, nor is an empty variable
			assertEquals("", System.getenv("EXTERNAL_STORAGE2"));
			launch();
			assertEquals(Arrays.asList("内部ストレージ"), volumes());

			mount(sd, Intent.ACTION_MEDIA_MOUNTED);
			assertEquals(Arrays.asList("内部ストレージ", "SDカード"), volumes());
			mount(usb, Intent.ACTION_MEDIA_MOUNTED);
			assertEquals(Arrays.asList("内部ストレージ", "SDカード", "USBストレージ"), volumes());
			// the volume button now opens the popup of the volumes
			activity.findViewById(R.id.volume_bar).performClick();
			assertEquals(volumes(), names(ShadowListPopupWindow.getLatestListPopupWindow().getListView()));
			drawerClick("SDカード");
			await(() -> pathBar().equals("SDカード"));
			assertEquals(Arrays.asList("card"), rows());

			// the card is pulled out: the window goes back to the first volume
			new File(sd, "card.txt").delete();
			sd.delete();
			mount(sd, Intent.ACTION_MEDIA_EJECT);
			await(() -> pathBar().equals("内部ストレージ"));
			assertEquals(Arrays.asList("内部ストレージ", "USBストレージ"), volumes());
		} finally {
			new File(sd, "card.txt").delete();
			sd.delete();
			usb.delete();
		}
	}

	private void mount(File dir, String action) {
		// Registering 1000 blocks gives the folder a non-zero size in StatFs, and idling the main
		// looper delivers the broadcast before the next assertion reads the drawer.
		ShadowStatFs.registerStats(dir, 1000, 500, 500);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromFile(dir)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawer's entries under ストレージ. */
	private List<String> volumes() {
		List<String> drawer = names((ListView) activity.findViewById(R.id.left_drawer));
		// Index 1 skips the drawer's first entry and the end index stops before "コンテンツ"; for
		// example, with "コンテンツ" at index 4, entries 1 to 3 are returned.
		return drawer.subList(1, drawer.indexOf("コンテンツ"));
	}

	private void drawerClick(String name) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		int i = names(drawer).indexOf(name);
		// A fresh row view for position i is built and clicked, with i passed as both position and
		// id.
		drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
	}

	private int icon(int position) {
		// The row is inflated from the file list's adapter, and its icon is read back as the
		// drawable resource id it was created from.
		ImageView icon = (ImageView) list().getAdapter().getView(position, null, list()).findViewById(R.id.imageView_Icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
