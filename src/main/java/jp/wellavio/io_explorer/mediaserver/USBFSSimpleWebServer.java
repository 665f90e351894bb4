/*
 * Embedded HTTP server that streams a single file from a USB FAT volume. serve compares each
 * request path with the item's path, opens the item's input stream and answers with a fixed-length
 * body; the MIME type comes from the file extension. The item and the quiet flag are set once in
 * the constructor and never change.
 */
package jp.wellavio.io_explorer.mediaserver;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;
import jp.wellavio.io_explorer.Util;
import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;

/**
 * Serves the one file of a USB FAT volume at "/" + its path without prefix; every other path is
 * not found.
 */
public class USBFSSimpleWebServer extends NanoHTTPD {
	public static final String TAG = USBFSSimpleWebServer.class.getName();

	private FSItemUSBFatFS fsItemUSBFatFS = null;
	private boolean quiet = false;

	public USBFSSimpleWebServer(String host, int port, FSItemUSBFatFS fsItemUSBFatFS, boolean quiet) {
		super(host, port);
		this.fsItemUSBFatFS = fsItemUSBFatFS;
		this.quiet = quiet;
	}

	public FSItemUSBFatFS getFSItemUSBFatFS() {
		return fsItemUSBFatFS;
	}

	@Override
	public Response serve(IHTTPSession session) {
		// The URI arrives decoded, so "/%2Fa+b" is compared as "//a b".
		String uri = session.getUri();
		if(!quiet) {
			Log.i(TAG, session.getMethod() + " '" + uri + "'");
		}

		// Any HTTP method is accepted and only the path decides. For example, if getNonPrefixPath
		// returns "dir/a.mp3", then only "/dir/a.mp3" matches.
		if(!uri.equals("/" + fsItemUSBFatFS.getNonPrefixPath())) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
		}

		InputStream inputStream;
		try {
			inputStream = fsItemUSBFatFS.getInputStream();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
		}

		//	拡張子MimeType
		String mime = null;
		String extention = Util.getExtension(fsItemUSBFatFS.getName());
		if(extention != null) {
			// The extension is lowercased so "MP3" maps like "mp3". An unknown or missing
			// extension leaves mime null.
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extention.toLowerCase(Locale.getDefault()));
		}

		// The content length comes from the item, not from the stream.
		return newFixedLengthResponse(Response.Status.OK, mime, inputStream, fsItemUSBFatFS.length());
	}
}
