/*
 * One directory entry from GetChildren2: its name and whether it is a directory.
 */
package jp.wellavio.io_explorer.usb;

public class JNIFSChildItem {
    public String name = "";
    public boolean isDir = false;
}
