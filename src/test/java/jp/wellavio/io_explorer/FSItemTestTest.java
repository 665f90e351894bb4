/*
 * Runs the six FSItemTest checks against a folder on internal storage and against the root of an
 * emulated USB stick, expecting every check to return true. The stick's storage is a temp folder
 * passed through the usb.dir system property. The stick is attached before launch, and its volume
 * is unmounted when the test ends.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemTest;
import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;
import jp.wellavio.io_explorer.status.Status;

import org.junit.Test;

/** The program's own FSItem checks pass on internal storage and on the USB stick. */
public class FSItemTestTest extends AppTest {
	@Test
	public void checksPassOnInternalStorageAndOnTheStick() throws Exception {
		System.setProperty("usb.dir", temp.newFolder("stick").getPath());
		Host.attachUsbStick(0x04BB);
		launch();
		System.clearProperty("usb.dir");
		// The stick is the first entry of the USB volume list built after launch.
		FSItem stick = Status.getInstance().getVolumeMgr().getVolumeFSItemList_USBVolume().get(0);
		try {
			assertEquals(Arrays.asList(true, true, true, true, true, true),
					run(FSItemFactory.createFSItemInternalFS(temp.newFolder("internal").getPath())));
			assertEquals(Arrays.asList(true, true, true, true, true, true), run(stick));
		} finally {
			((FSItemUSBFatFS) stick).getUSBFatVolumeItem().unmount();
		}
	}

	/**
	 * Results keep the order test1 to test6, so a false at index k points at test k+1.
	 */
	private static List<Boolean> run(FSItem dir) {
		return Arrays.asList(FSItemTest.test1(dir), FSItemTest.test2(dir), FSItemTest.test3(dir),
				FSItemTest.test4(dir), FSItemTest.test5(dir), FSItemTest.test6(dir));
	}
}
