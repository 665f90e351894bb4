/*
 * Checks that a local HTTP server serves one USB file, and only that file. Random bytes are
 * written to a temporary folder that a USB FAT volume item is built on. A server is started for
 * one file, and its URL is fetched to check the status, content type and exact bytes, and that
 * another name gets 404.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;
import jp.wellavio.io_explorer.mediaserver.USBFSSimpleWebServers;
import jp.wellavio.io_explorer.usb.USBFatVolumeItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** The local web server that hands a USB file to a viewer app. */
@RunWith(AppTestRunner.class)
public class WebServerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void servesTheFileAndNothingElse() throws Exception {
		File stick = temp.newFolder("stick");
		byte[] movie = new byte[300000];
		// The fixed seed 5 makes the 300000 bytes the same on every run.
		new Random(5).nextBytes(movie);
		Files.write(new File(stick, "動画 1.mp4").toPath(), movie);
		System.setProperty("usb.dir", stick.getPath());
		USBFatVolumeItem volume = new USBFatVolumeItem(0, 0, 0x81, 0x02, false, false, false, true, false);
		// The property is cleared right after the volume is built so it does not reach other
		// tests.
		System.clearProperty("usb.dir");
		USBFSSimpleWebServers servers = new USBFSSimpleWebServers();
		try {
			FSItemUSBFatFS file = FSItemFactory.createFSItemUSBFatFS(volume, "/動画 1.mp4");
			assertTrue(servers.createNewServer(file));
			String url = servers.getURL(file);
			assertTrue(url, url.startsWith("http://127.0.0.1:"));

			HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(200, get.getResponseCode());
			assertEquals("video/mp4", get.getContentType());
			try (InputStream in = get.getInputStream()) {
				assertArrayEquals(movie, in.readAllBytes());
			}
			// Replacing "mp4" with "avi" asks for a name the server was not created for.
			HttpURLConnection wrong = (HttpURLConnection) new URL(url.replace("mp4", "avi")).openConnection();
			assertEquals(404, wrong.getResponseCode());
			// The 404 response body is read to its end through the error stream.
			wrong.getErrorStream().readAllBytes();
		} finally {
			// Servers are deleted and the volume unmounted even when an assertion fails.
			servers.deleteAllServer();
			volume.unmount();
		}
	}
}
