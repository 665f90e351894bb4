package jp.wellavio.io_explorer.mediaserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;

public class USBFSSimpleWebServers {
	/**
	 * Static, so the port sequence continues across instances; it is incremented before use, so
	 * the first server gets 49153.
	 */
	static int port = 49152;
	List<USBFSSimpleWebServer> usbSimpleWebServerList = new ArrayList<USBFSSimpleWebServer>();
	public boolean createNewServer(FSItemUSBFatFS fsItemUSBFatFS) {
		boolean result = false;
		USBFSSimpleWebServer usbSimpleWebServer = findUSBFSSimpleWebServer(fsItemUSBFatFS);
		if(usbSimpleWebServer != null) {
			result = true;		// すでにある場合でもtrue扱い
		} else {
			try {
				String host = "127.0.0.1";  // = localhost
				boolean quiet = true;
				// Example: from 65534 the increment gives 65535 (0xffff), which is reset to 49152.
				// After that first wrap, ports cycle through 49152 to 65534.
				port ++;
				if(port == 0xffff)
					port = 49152;
				usbSimpleWebServer = new USBFSSimpleWebServer(host, port, fsItemUSBFatFS, quiet);
				usbSimpleWebServer.start();
				usbSimpleWebServerList.add(usbSimpleWebServer);
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Only a server whose start() threw reaches here non-null; stopping it keeps a
			// half-started server from running, and it was never added to the list.
			if(!result) {
				if(usbSimpleWebServer != null)
					usbSimpleWebServer.stop();
			}
		}		
		return result;
	}
	public void deleteAllServer() {
		for(int i=0; i<usbSimpleWebServerList.size(); i++) {
			usbSimpleWebServerList.get(i).stop();
		}
		usbSimpleWebServerList.clear();
	}
	public boolean existServer(FSItemUSBFatFS fsItemUSBFatFS) {
		USBFSSimpleWebServer usbSimpleWebServer = findUSBFSSimpleWebServer(fsItemUSBFatFS);
		if(usbSimpleWebServer != null)
			return true;
		else
			return false;
	}
	public String getURL(FSItemUSBFatFS fsItemUSBFatFS) {
		String text = "";
		USBFSSimpleWebServer usbSimpleWebServer = findUSBFSSimpleWebServer(fsItemUSBFatFS);
		if(usbSimpleWebServer != null) {
			String encodeDir;
			try {
				encodeDir = URLEncoder.encode(fsItemUSBFatFS.getNonPrefixPath(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
			text = "http://127.0.0.1";
			text += ":";
			int listeningPort = usbSimpleWebServer.getListeningPort();
			text += String.valueOf(listeningPort);
			text += "/";
			text += encodeDir;
		}
		return text;
		
	}
	/**
	 * Matches by path through equalFSItemPath, not by object identity; a null argument or no match
	 * returns null.
	 */
	USBFSSimpleWebServer findUSBFSSimpleWebServer(FSItemUSBFatFS fsItemUSBFatFS) {
		if(fsItemUSBFatFS != null) {
			for(int i=0; i<usbSimpleWebServerList.size(); i++) {
				USBFSSimpleWebServer usbSimpleWebServer = usbSimpleWebServerList.get(i);
				FSItemUSBFatFS fsItemUSBFatFSTmp = usbSimpleWebServer.getFSItemUSBFatFS(); 
				if(fsItemUSBFatFSTmp != null && fsItemUSBFatFS.equalFSItemPath(fsItemUSBFatFSTmp)) {
					return usbSimpleWebServer;
				}
			}
		}
		return null;
	}
}
