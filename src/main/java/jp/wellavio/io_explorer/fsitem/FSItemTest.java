/*
 * Runs a self-check of FSItem operations against a directory passed in by the caller. The checks
 * cover creating, listing, renaming and deleting files and directories, reading and writing
 * through streams and RandomWriteAccessFile, comparing length with stat data, changing
 * modification times, and creating many files at once. Each public static test returns true only
 * if every step passes. Before each check it logs a numbered step under the tag "FSItemTest", so a
 * failed run shows in logcat the last step it reached. Most tests put their body in a do { ... }
 * while (false) block, where break jumps to a single return of res. res stays false unless the end
 * of the block is reached. The tests reuse fixed child names such as testFile1 and testDir1 under
 * the given directory, so runs that share a directory must not overlap.
 */
package jp.wellavio.io_explorer.fsitem;

import android.util.Log;

import java.util.Iterator;

import jp.wellavio.io_explorer.RandomWriteAccessFile;

/**
 * Holds only static methods and no fields, so one test can affect the next only through the files
 * and directories it leaves under the directory passed in.
 */
public class FSItemTest {
    /**
     * Drives a long create, rename and delete sequence under sdcard. It passes only if every check
     * holds and sdcard ends with as many children as it had after the initial cleanup. A null,
     * missing or non-directory argument returns false before anything is touched.
     */
    public static boolean test1(FSItem sdcard) {
        boolean res = false;
        do {
            Log.d("FSItemTest", "test1 step 0");
            // The null test comes first, so short-circuit evaluation means exists() and
            // isDirectory() are never called on a null reference.
            if ((null == sdcard) || (!sdcard.exists()) || (!sdcard.isDirectory())) break;
            Log.d("FSItemTest", "test1 step 1");
            // Clears leftovers from earlier runs. The results are ignored because these names need
            // not exist yet.
            FSItem child = sdcard.getChild("testFile1");
            child.delete();
            child = sdcard.getChild("testDir1");
            child.deleteAll();
            child = sdcard.getChild("testDir2");
            child.deleteAll();
            Log.d("FSItemTest", "test1 step 2");
            // This baseline is taken after cleanup and before anything is created, so the count
            // check at step 27 sees only what the sequence itself leaves behind.
            java.util.List<FSItem> children1 = sdcard.getChildren();
            Log.d("FSItemTest", "test1 step 3");
            if (!testMakeFile(sdcard)) break;
            Log.d("FSItemTest", "test1 step 4");
            if (!testMakeDir(sdcard)) break;
            // Re-fetches testFile1 after testMakeFile created it. child is the handle that step 6
            // moves into testDir2.
            child = sdcard.getChild("testFile1");
            FSItem child2 = sdcard.getChild("testDir1");

            Log.d("FSItemTest", "test1 step 5");
            sdcard.mkChildDir("testDir2");
            FSItem subdir = sdcard.getChild("testDir2");
            // Removes testFile1-2 and testFile1-3 inside testDir2 so that the rename targets below
            // start absent.
            child2 = subdir.getChild("testFile1-2");
            child2.delete();
            child2 = subdir.getChild("testFile1-3");
            child2.delete();
            Log.d("FSItemTest", "test1 step 6");
            // renameTo takes a full destination path, built from the parent's getFSItemPath plus
            // "/" and the new name. Here it moves testFile1 out of sdcard into testDir2 as
            // testFile1-2.
            if (!child.renameTo(subdir.getFSItemPath() + "/testFile1-2")) break;
            Log.d("FSItemTest", "test1 step 7");
            if (!subdir.getChild("testFile1-2").exists()) break;
            // The old handle must now report that it does not exist. The test therefore expects an
            // FSItem to stay bound to its path rather than follow the moved file.
            if (child.exists()) break;
            // Rebinds child to the file's new location so later steps act on the moved file.
            child = subdir.getChild("testFile1-2");

            Log.d("FSItemTest", "test1 step 8");
            // Creates an empty testFile1-3 so that step 9 renames onto a name that already exists.
            // That rename must still succeed.
            try {
                subdir.mkChildFile("testFile1-3");
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Log.d("FSItemTest", "test1 catch IOException " + e);
                break;
            }
            Log.d("FSItemTest", "test1 step 9");
            if (!child.renameTo(subdir.getFSItemPath() + "/testFile1-3")) break;
            // child now names testFile1-2 again, whose content was moved to testFile1-3 by the
            // rename just above.
            child = subdir.getChild("testFile1-2");

            Log.d("FSItemTest", "test1 step 10");
            // renaming into a directory that does not exist must fail
            if (child.renameTo(subdir.getFSItemPath() + "/tetete/testFile1-3")) break;

            // Makes an empty directory so that step 11 checks renaming a directory within the same
            // parent.
            subdir.mkChildDir("testDir2-1");
            child2 = subdir.getChild("testDir2-1");
            Log.d("FSItemTest", "test1 step 11");
            if (!child2.renameTo(subdir.getFSItemPath() + "/testDir2-2")) break;

            Log.d("FSItemTest", "test1 step 12");
            FSItem child3 = subdir.getChild("testDir2-2");
            // Directories follow the same rule as files: the new path must exist and the old
            // handle must not.
            if (!child3.exists()) break;
            if (child2.exists()) break;

            // Cleanup before the non-empty case. The return values are ignored, since only one of
            // the two paths should still exist here.
            child2.deleteAll();
            child3.deleteAll();
            child2.delete();
            child3.delete();

            // Recreates testDir2-1 and, at step 13, puts a file inside it, so that step 14 renames
            // a directory that has contents.
            subdir.mkChildDir("testDir2-1");
            child2 = subdir.getChild("testDir2-1");

            Log.d("FSItemTest", "test1 step 13");
            try {
                child2.mkChildFile("testFile2-1-1");
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Log.d("FSItemTest", "test1 catch IOException " + e);
                break;
            }

            Log.d("FSItemTest", "test1 step 14");
            if (!child2.renameTo(subdir.getFSItemPath() + "/testDir2-2")) break;
            Log.d("FSItemTest", "test1 step 15");
            child3 = subdir.getChild("testDir2-2");
            if (!child3.exists()) break;
            if (child2.exists()) break;

            child2.deleteAll();
            child3.deleteAll();
            child2.delete();
            child3.delete();

            // Moves the file that step 9 placed at testFile1-3 back to testFile1-2. The result is
            // not checked, and step 17 relies on this file being there.
            child2 = subdir.getChild("testFile1-3");
            child2.renameTo(subdir.getFSItemPath() + "/testFile1-2");

            Log.d("FSItemTest", "test1 step 16");
            // Calls mkChildDir on testDir2 again and re-fetches subdir; the return value is not
            // checked.
            sdcard.mkChildDir("testDir2");
            subdir = sdcard.getChild("testDir2");
            child2 = subdir.getChild("testFile1-2");

            Log.d("FSItemTest", "test1 step 17");
            // rename takes only a new name within the same parent, unlike renameTo, which takes a
            // full path.
            if (!child2.rename("testFile1-4")) break;
            Log.d("FSItemTest", "test1 step 18");
            child3 = subdir.getChild("testFile1-4");
            if (!child3.exists()) break;
            if (child2.exists()) break;

            Log.d("FSItemTest", "test1 step 19");
            // Moves testFile1-4 back to sdcard as testFile1, restoring the name that step 6 moved
            // away.
            if (!child3.renameTo(sdcard.getFSItemPath() + "/testFile1")) break;

            Log.d("FSItemTest", "test1 step 20");
            // Both handles now name paths that were moved away, so delete must return false. A
            // true result means a stray file was still at that path.
            if (child2.delete()) break;
            Log.d("FSItemTest", "test1 step 21");
            if (child3.delete()) break;
            Log.d("FSItemTest", "test1 step 22");
            // By this point testDir2-2 and all files in testDir2 are gone, so a plain delete of
            // the directory must succeed.
            if (!subdir.delete()) break;
            Log.d("FSItemTest", "test1 step 23");
            child = sdcard.getChild("testFile1");
            child2 = sdcard.getChild("testDir1");
            Log.d("FSItemTest", "test1 step 24");
            // Removes the file and directory that testMakeFile and testMakeDir created; each
            // delete must succeed.
            if (!child.delete()) break;
            Log.d("FSItemTest", "test1 step 25");
            if (!child2.delete()) break;
            Log.d("FSItemTest", "test1 step 26");
            java.util.List<FSItem> children2 = sdcard.getChildren();
            Log.d("FSItemTest", "test1 step 27");
            // Only the counts are compared, not the names. For example, 5 children at the start
            // and 5 at the end passes, while a leftover testDir2 would make it 6 and fail.
            if (children2.size() != children1.size()) break;
            res = true;
            Log.d("FSItemTest", "test1 success");
        } while (false);

        return res;
    }

    /**
     * Creates testFile1 in dir and confirms it through a directory listing rather than through
     * getChild. The file must appear by name and pass testExistFile.
     */
    public static boolean testMakeFile(FSItem dir) {
        Log.d("FSItemTest", "testMakeFile step 1");
        FSItem child = dir.getChild("testFile1");
        // Removes any existing testFile1 first; the return value is ignored because the file may
        // not exist.
        child.delete();
        boolean res = false;

        do {
            try {
                Log.d("FSItemTest", "testMakeFile step 2");
                // mkChildFile reports failure by throwing IOException; break then leaves res
                // false.
                dir.mkChildFile("testFile1");
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Log.d("FSItemTest", "testMakeFile catch IOException " + e);
                break;
            }

            java.util.List<FSItem> fslist2 = dir.getChildren();
            Log.d("FSItemTest", "testMakeFile step 3");
            Iterator<FSItem> it = fslist2.iterator();
            while (it.hasNext()) {
                FSItem fsitem = it.next();
                // Names are matched case-insensitively. res takes the result for the last matching
                // entry, and if nothing matches, res stays false.
                if (fsitem.getName().equalsIgnoreCase("testFile1")) {
                    res = testExistFile(fsitem);
                }
            }
        } while (false);

        if (res) {
            Log.d("FSItemTest", "testMakeFile success");
        } else {
            Log.d("FSItemTest", "testMakeFile fail");
        }

        return res;
    }

    /**
     * Creates testDir1 in dir and confirms it through the listing, matched by name without regard
     * to case, and testExistDir.
     */
    public static boolean testMakeDir(FSItem dir) {
        Log.d("FSItemTest", "testMakeDir step 1");
        FSItem child = dir.getChild("testDir1");
        child.delete();
        boolean res = false;

        do {
            Log.d("FSItemTest", "testMakeDir step 2");
            // No IOException is declared here and the return value is ignored. A failed creation
            // shows up only as no matching entry in the listing below.
            dir.mkChildDir("testDir1");
            Log.d("FSItemTest", "testMakeDir step 3");

            java.util.List<FSItem> fslist2 = dir.getChildren();
            Iterator<FSItem> it = fslist2.iterator();
            while (it.hasNext()) {
                FSItem fsitem = it.next();
                if (fsitem.getName().equalsIgnoreCase("testDir1")) {
                    res = testExistDir(fsitem);
                }
            }
        } while (false);

        if (res) {
            Log.d("FSItemTest", "testMakeDir success");
        } else {
            Log.d("FSItemTest", "testMakeDir fail");
        }

        return res;
    }

    /**
     * Accepts an item only if it is not a directory, is a file, exists, and is both readable and
     * writable. The && chain stops at the first check that fails.
     */
    public static boolean testExistFile(FSItem fsitem) {
        if (!fsitem.isDirectory() &&
            fsitem.isFile() &&
            fsitem.exists() &&
            fsitem.canRead() &&
            fsitem.canWrite()) {

            return true;
        }
        return false;
    }

    /**
     * Mirror of testExistFile for directories: the item must be a directory and not a file, exist,
     * and be readable and writable.
     */
    public static boolean testExistDir(FSItem fsitem) {
        if (fsitem.isDirectory() &&
            !fsitem.isFile() &&
            fsitem.exists() &&
            fsitem.canRead() &&
            fsitem.canWrite()) {

            return true;
        }
        return false;
    }

    /**
     * Checks stream I/O on testFile1. Opening a deleted file for input must throw. A freshly
     * created file must read as empty. Ten written bytes must read back with matching length and
     * content. Finally the file must be deletable.
     */
    public static boolean test2(FSItem sdcard) {
        boolean res = false;
        do {
            Log.d("FSItemTest", "test2 step 0");
            if ((null == sdcard) || (!sdcard.exists()) || (!sdcard.isDirectory())) break;
            Log.d("FSItemTest", "test2 step 1");
            FSItem child = sdcard.getChild("testFile1");
            FSItem child2 = sdcard.getChild("testDir1");

            // Clears testFile1 and testDir1 from earlier runs; the return values are ignored.
            child.delete();
            child2.delete();
            Log.d("FSItemTest", "test2 step 2");
            child = sdcard.getChild("testFile1");
            boolean thrown = false;
            do {
                try {
                    // close is reached only if opening succeeded, which this step treats as a
                    // failure.
                    java.io.InputStream instream = child.getInputStream();
                    instream.close();
                } catch (java.io.IOException e) {
                    thrown = true;
                }

                // the file was just deleted, so opening it must fail
                if (!thrown) {
                    return false;
                }
                Log.d("FSItemTest", "test2 step 3");
                try {
                    // On a missing file a null stream is skipped and an IOException is only
                    // logged, so either outcome is accepted. If a stream is given, one byte (value
                    // 2) is written, and the file this creates must then be deletable.
                    java.io.OutputStream outstream = child.getOutputStream();
                    if (null != outstream) {
                        outstream.write(2);
                        outstream.close();
                        Log.d("FSItemTest", "test2 step 4");
                        if (!child.delete()) {
                            return false;
                        }
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test2 catch IOException " + e);
                }
            } while (false);

            Log.d("FSItemTest", "test2 step 5");
            try {
                // child is still the handle for sdcard/testFile1, so once the file is created it
                // reaches the new file.
                sdcard.mkChildFile("testFile1");
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Log.d("FSItemTest", "test2 catch IOException " + e);
                break;
            }

            // A 1 MiB buffer (1048576 bytes) is far larger than the 10 bytes written later, so one
            // read can return the whole file.
            byte[] buf = new byte[1024 * 1024];
            int readed = 0;
            thrown = false;
            Log.d("FSItemTest", "test2 step 6");

            do {
                java.io.InputStream instream;
                try {
                    instream = child.getInputStream();
                } catch (java.io.IOException e) {
                    Log.d("FSItemTest", "test2 catch IOException " + e);
                    thrown = true;
                    break;
                }
                Log.d("FSItemTest", "test2 step 7");
                try {
                    // InputStream.read(byte[]) returns -1 at end of stream, so an empty file
                    // yields -1. A result of 0 would fail the check below.
                    readed = instream.read(buf);
                    instream.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test2 catch IOException " + e);
                    thrown = true;
                    break;
                }
                // a freshly created file must be empty
                if (-1 != readed) {
                    return false;
                }
            } while (false);

            // thrown was reset to false before this block, so it reflects only the read attempt
            // above.
            if (thrown) {
                return false;
            }
            Log.d("FSItemTest", "test2 step 8");
            try {
                // If the stream is null, nothing is written. The read at step 10 then returns -1
                // and the test fails there.
                java.io.OutputStream outstream = child.getOutputStream();
                if (null != outstream) {
                    String msg = "1234567890";
                    // The ten ASCII digits encode to exactly 10 bytes in UTF-8.
                    outstream.write(msg.getBytes("UTF-8"));
                    outstream.flush();
                    outstream.close();
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Log.d("FSItemTest", "test2 catch IOException " + e);
                return false;
            }

            Log.d("FSItemTest", "test2 step 9");
            java.io.InputStream instream;
            try {
                instream = child.getInputStream();
            } catch (java.io.IOException e) {
                Log.d("FSItemTest", "test2 catch IOException " + e);
                return false;
            }
            Log.d("FSItemTest", "test2 step 10");
            try {
                // A single read is used, so a short read would show up as a length mismatch at
                // step 11.
                readed = instream.read(buf);
                instream.close();
                if (-1 == readed) {
                    return false;
                }
                // This only logs. A file of 1 MiB or more would fill the buffer and be cut off at
                // that size.
                if (buf.length == readed) {
                    Log.d("FSItemTest", "buf.length == readed");
                }
                String msg = new String(buf, 0, readed, "UTF-8");
                Log.d("FSItemTest", "test2 step 11");
                // For "1234567890", the byte count, the character count and child.length() are all
                // 10. A multibyte character would make the byte and character counts differ.
                if (readed != msg.length() || readed != child.length()) {
                    return false;
                }
                Log.d("FSItemTest", "test2 step 12");
                // Digits have no case, so the case-insensitive comparison acts as an exact match
                // here.
                if (!msg.equalsIgnoreCase("1234567890")) {
                    return false;
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Log.d("FSItemTest", "test2 catch IOException " + e);
                return false;
            }

            Log.d("FSItemTest", "test2 step 13");
            // The file must be removable so that sdcard is left as it was before the test.
            if (!child.delete()) break;
            Log.d("FSItemTest", "test2 success");
            res = true;
        } while (false);

        return res;
    }

    /**
     * Same sequence as test2, except that both writes go through getRandomWriteAccessFile instead
     * of getOutputStream.
     */
    public static boolean test3(FSItem sdcard) {
        boolean res = false;
        do {
            Log.d("FSItemTest", "test3 step 0");
            if ((null == sdcard) || (!sdcard.exists()) || (!sdcard.isDirectory())) break;
            Log.d("FSItemTest", "test3 step 1");
            FSItem child = sdcard.getChild("testFile1");
            FSItem child2 = sdcard.getChild("testDir1");

            child.delete();
            child2.delete();
            Log.d("FSItemTest", "test3 step 2");
            child = sdcard.getChild("testFile1");
            boolean thrown = false;
            do {
                try {
                    java.io.InputStream instream = child.getInputStream();
                    instream.close();
                } catch (java.io.IOException e) {
                    thrown = true;
                }

                // the file was just deleted, so opening it must fail
                if (!thrown) {
                    return false;
                }
                Log.d("FSItemTest", "test3 step 3");
                try {
                    // As in test2, a null writer or an IOException on the missing file is
                    // tolerated. If a writer is given, the 10 bytes it writes create a file that
                    // must then be deletable.
                    RandomWriteAccessFile outstream = child.getRandomWriteAccessFile();
                    if (null != outstream) {
                        String msg = "1234567890";
                        byte[] buf = msg.getBytes("UTF-8");
                        outstream.write(buf, 0, buf.length);
                        outstream.close();
                        Log.d("FSItemTest", "test3 step 4");
                        if (!child.delete()) {
                            return false;
                        }
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test3 catch IOException " + e);
                }
            } while (false);

            Log.d("FSItemTest", "test3 step 5");
            try {
                sdcard.mkChildFile("testFile1");
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Log.d("FSItemTest", "test3 catch IOException " + e);
                // Returning false here has the same effect as break, since res is still false.
                return false;
            }

            byte[] buf = new byte[1024 * 1024];
            int readed = 0;
            thrown = false;
            Log.d("FSItemTest", "test3 step 6");

            do {
                java.io.InputStream instream;
                try {
                    instream = child.getInputStream();
                } catch (java.io.IOException e) {
                    Log.d("FSItemTest", "test3 catch IOException " + e);
                    thrown = true;
                    break;
                }
                Log.d("FSItemTest", "test3 step 7");
                try {
                    readed = instream.read(buf);
                    instream.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test3 catch IOException " + e);
                    thrown = true;
                    break;
                }

                // a freshly created file must be empty
                if (-1 != readed) {
                    return false;
                }
            } while (false);

            if (thrown) {
                return false;
            }
            Log.d("FSItemTest", "test3 step 8");
            try {
                RandomWriteAccessFile outstream =
                    child.getRandomWriteAccessFile();
                if (null != outstream) {
                    String msg = "1234567890";
                    byte[] msgBuf = msg.getBytes("UTF-8");
                    // The length is set to msgBuf.length, which is 10, before the write. Step 11
                    // requires child.length() to equal the 10 bytes read.
                    outstream.setLength(msgBuf.length);
                    outstream.write(msgBuf, 0, msgBuf.length);
                    outstream.close();
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Log.d("FSItemTest", "test3 catch IOException " + e);
                return false;
            }

            Log.d("FSItemTest", "test3 step 9");
            java.io.InputStream instream;
            try {
                instream = child.getInputStream();
            } catch (java.io.IOException e) {
                Log.d("FSItemTest", "test3 catch IOException " + e);
                return false;
            }
            Log.d("FSItemTest", "test3 step 10");
            try {
                readed = instream.read(buf);
                instream.close();
                if (-1 == readed) {
                    return false;
                }
                if (buf.length == readed) {
                    Log.d("FSItemTest", "buf.length == readed");
                }
                String msg = new String(buf, 0, readed, "UTF-8");
                Log.d("FSItemTest", "test3 step 11");
                if (readed != msg.length() || readed != child.length()) {
                    return false;
                }
                Log.d("FSItemTest", "test3 step 12");
                if (!msg.equalsIgnoreCase("1234567890")) {
                    return false;
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Log.d("FSItemTest", "test3 catch IOException " + e);
                return false;
            }

            Log.d("FSItemTest", "test3 step 13");
            if (!child.delete()) break;
            Log.d("FSItemTest", "test3 success");
            res = true;
        } while (false);

        return res;
    }

    /**
     * Writes 20 bytes to testFile1 and checks that length(), the stat length and the number of
     * bytes actually read all agree.
     */
    public static boolean test4(FSItem sd) {
        boolean res = false;
        do {
            do {
                Log.d("FSItemTest", "test4 step 0");
                if ((null == sd) || (!sd.exists()) || (!sd.isDirectory())) break;
                try {
                    Log.d("FSItemTest", "test4 step 1");
                    // A null result ends the test. An IOException, however, is swallowed, and the
                    // test continues with whatever testFile1 exists at that path.
                    FSItem testFile = sd.mkChildFile("testFile1");
                    if (null == testFile) {
                        break;
                    }
                } catch (java.io.IOException e) {
                    // ignored
                }
                // The handle is fetched again because the testFile declared inside the try block
                // is out of scope here.
                FSItem testFile = sd.getChild("testFile1");
                java.io.OutputStream outstream = null;
                try {
                    Log.d("FSItemTest", "test4 step 2");
                    outstream = testFile.getOutputStream();
                    if (null != outstream) {
                        // Twenty ASCII digits, which is 20 bytes in UTF-8.
                        String msg = "12345678901234567890";
                        Log.d("FSItemTest", "test4 step 3");
                        outstream.write(msg.getBytes("UTF-8"));
                        Log.d("FSItemTest", "test4 step 4");
                        outstream.flush();
                        Log.d("FSItemTest", "test4 step 5");
                        outstream.close();
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test4 catch IOException " + e);
                    break;
                }

                byte[] buf = new byte[1024 * 1024];
                Log.d("FSItemTest", "test4 step 6");
                // Length and stat are both read after the stream is closed, so both should reflect
                // the 20 written bytes.
                long fileLength1 = testFile.length();
                FSItemStat fileStat1 = testFile.getFSItemStat();
                java.io.InputStream fileIn = null;
                long readed;
                try {
                    Log.d("FSItemTest", "test4 step 7");
                    fileIn = testFile.getInputStream();
                    Log.d("FSItemTest", "test4 step 8");
                    // The int from read is widened to long so it can be compared directly with the
                    // long lengths.
                    readed = fileIn.read(buf);
                    Log.d("FSItemTest", "test4 step 9");
                    fileIn.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test4 catch IOException " + e);
                    break;
                }

                Log.d("FSItemTest", "test4 step 10");
                // A full write gives 20 == 20. If no stream was returned and the file is empty,
                // read gives -1 against a length of 0, so the test fails.
                if (fileLength1 != readed) break;
                Log.d("FSItemTest", "test4 step 11");
                if (fileStat1.length != readed) break;
                Log.d("FSItemTest", "test4 step 12");

                if (!testFile.delete()) break;
                res = true;
                Log.d("FSItemTest", "test4 success");
            } while (false);

        } while (false);

        return res;
    }

    /**
     * Checks modification times. The time must change after a write and again after
     * setLastModified(0). Only inequality between the snapshots is tested.
     */
    public static boolean test5(FSItem sd) {
        java.io.OutputStream outstream = null;
        boolean res = false;
        do {
            Log.d("FSItemTest", "test5 step 0");
            if ((null == sd) || (!sd.exists()) || (!sd.isDirectory())) break;
            Log.d("FSItemTest", "test5 step 1");
            FSItem testFile = sd.getChild("testFile1");
            // Deletes any existing file first so that the creation below produces a new timestamp.
            testFile.delete();

            do {
                try {
                    Log.d("FSItemTest", "test5 step 1");
                    FSItem testFile2 = sd.mkChildFile("testFile1");
                    if (null == testFile2) {
                        break;
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test5 catch IOException " + e);
                    break;
                }

                Log.d("FSItemTest", "test5 step 2");
                testFile = sd.getChild("testFile1");
                Log.d("FSItemTest", "test5 step 3");
                // The first snapshot is taken immediately after creation.
                FSItemStat fileStat1 = testFile.getFSItemStat();
                try {
                    Log.d("FSItemTest", "test5 step 4");
                    // The one-second pause keeps the write from landing in the same timestamp unit
                    // as the creation, which would make the step 13 comparison fail on file
                    // systems with coarse time resolution.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test5 catch IOException " + e);
                    break;
                }

                try {
                    Log.d("FSItemTest", "test5 step 5");
                    outstream = testFile.getOutputStream();
                    if (null != outstream) {
                        String msg = "1234567890";
                        Log.d("FSItemTest", "test5 step 6");
                        outstream.write(msg.getBytes("UTF-8"));
                        Log.d("FSItemTest", "test5 step 7");
                        outstream.flush();
                        Log.d("FSItemTest", "test5 step 8");
                        outstream.close();
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test5 catch IOException " + e);
                    break;
                }

                Log.d("FSItemTest", "test5 step 9");
                testFile = sd.getChild("testFile1");
                // The second snapshot is taken after the 10-byte write.
                FSItemStat fileStat2 = testFile.getFSItemStat();
                try {
                    Log.d("FSItemTest", "test5 step 10");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test5 catch IOException " + e);
                    break;
                }

                Log.d("FSItemTest", "test5 step 11");
                // Sets the time to 0, the epoch. The return value is not checked; step 14 catches
                // the case where the time did not change.
                testFile.setLastModified(0);
                Log.d("FSItemTest", "test5 step 12");
                // Each comparison uses a fresh handle and a fresh stat.
                testFile = sd.getChild("testFile1");
                FSItemStat fileStat3 = testFile.getFSItemStat();
                Log.d("FSItemTest", "test5 step 13");
                // Each pair of snapshots must differ. Equal times mean that either the write or
                // setLastModified left the time unchanged.
                if (fileStat1.lastModified == fileStat2.lastModified) break;
                Log.d("FSItemTest", "test5 step 14");
                if (fileStat2.lastModified == fileStat3.lastModified) break;
                Log.d("FSItemTest", "test5 step 15");
                if (!testFile.delete()) break;
                Log.d("FSItemTest", "test5 success");
                res = true;
            } while (false);

        } while (false);

        return res;
    }

    /**
     * Fills a directory named test6 with 1000 files of 10 bytes each. The files stay in place
     * after the run; the next call clears them with deleteAll and delete at step 1.
     */
    public static boolean test6(FSItem sd) {
        boolean res = false;
        do {
            Log.d("FSItemTest", "test6 step 0");
            if ((null == sd) || (!sd.exists()) || (!sd.isDirectory())) break;
            Log.d("FSItemTest", "test6 step 1");
            FSItem testDir = sd.getChild("test6");
            testDir.deleteAll();
            testDir = sd.getChild("test6");
            testDir.delete();
            Log.d("FSItemTest", "test6 step 2");
            sd.mkChildDir("test6");
            testDir = sd.getChild("test6");
            // count of 1000 produces names test0 through test999. Any IOException returns false at
            // once and leaves the files made so far.
            int count = 1000;
            for (int i = 0; i < count; i++) {
                try {
                    testDir.mkChildFile("test" + i);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test6 catch IOException " + e);
                    return false;
                }

                // The file is looked up again by the same name instead of using the return value
                // of mkChildFile.
                FSItem testFile = testDir.getChild("test" + i);
                try {
                    java.io.OutputStream outstream = testFile.getOutputStream();
                    if (null != outstream) {
                        String msg = "1234567890";
                        outstream.write(msg.getBytes("UTF-8"));
                        outstream.flush();
                        outstream.close();
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    Log.d("FSItemTest", "test6 catch IOException " + e);
                    return false;
                }
            }
            Log.d("FSItemTest", "test6 success");
            res = true;
        } while (false);

        return res;
    }
}
