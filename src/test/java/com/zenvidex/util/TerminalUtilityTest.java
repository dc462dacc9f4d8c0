/*
 * Runs TerminalUtility against a real sh under Robolectric. execute and AsyncWorker feed the array
 * of lines to the shell and collect stdout and stderr into the given StringBuffers, taking an idle
 * and then an overall limit in milliseconds; these tests pass -1 where they want no limit. The
 * file helpers are called with false as their first argument and checked through java.io.File,
 * while the parsers get sample listing and id lines directly. assertTimesOut backs both time-out
 * checks by bounding how long a five-second sleep may hold the call.
 */
package com.zenvidex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TerminalUtilityTest
{
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the copies and
     * removals below never touch shared paths.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void executeReturnsTheExitValueAndFillsStdoutAndStderr() throws Exception
    {
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();
        // "exit 3" makes the shell's exit status the return value, and each stream gets exactly
        // its one echoed line with its trailing newline.
        int exit = TerminalUtility.execute("sh", null, new String[] {"echo out", "echo err >&2", "exit 3"},
                out, err, -1, -1);

        assertEquals(3, exit);
        assertEquals("out\n", out.toString());
        assertEquals("err\n", err.toString());

        // more than a pipe holds on stdout while stderr is open, and UTF-8 text
        out.setLength(0);
        // seq 20000 writes 108,894 bytes (9×2 + 90×3 + 900×4 + 9000×5 + 10001×6), more than a
        // default 64 KiB Linux pipe. The 10000 ms overall limit turns a stalled read into a
        // failure instead of a hang.
        err.setLength(0);
        TerminalUtility.execute("sh", null, new String[] {"seq 20000", "printf '\\303\\251\\n' >&2", "exit"},
                out, err, -1, 10000);
        // Only the tail is compared, which is enough to show the output was read to the very end.
        assertTrue(out.toString().endsWith("\n19999\n20000\n"));
        // The two bytes that printf writes must be decoded together as UTF-8 into the single char
        // é, not as two separate chars.
        assertEquals("\u00e9\n", err.toString());
    }

    @Test
    public void overallAndIdleTimeOutsEndTheProcess() throws Exception
    {
        // "exec sleep 5" replaces the shell, so nothing more is read or written; the message tells
        // which limit fired, "overall timed out" for the overall one and "input timed out" for the
        // idle one.
        assertTimesOut("overall timed out", -1, 1000);
        assertTimesOut("input timed out", 1000, -1);
    }

    @Test
    public void filesAreCopiedListedInspectedAndRemoved() throws Exception
    {
        File dir = tmp.newFolder("dir");
        File file = new File(dir, "a.txt");
        Files.write(file.toPath(), "hello".getBytes());
        File copy = new File(tmp.getRoot(), "b.txt");
        File dirCopy = new File(tmp.getRoot(), "dir2");

        // The last argument is true only for the directory, which needs a recursive copy.
        TerminalUtility.copyWithCp(false, file.getPath(), copy.getPath(), false);
        TerminalUtility.copyWithCp(false, dir.getPath(), dirCopy.getPath(), true);
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath())));
        assertTrue(new File(dirCopy, "a.txt").isFile());
        // a.txt exists only inside dir and dir2, so this passes only if the listing made with true
        // reaches into subfolders.
        assertTrue(TerminalUtility.listDirFiles(false, tmp.getRoot().getPath(), true).contains("a.txt"));

        RoyFileInfo info = TerminalUtility.getFileInfo(false, copy.getPath());
        assertTrue(info.exists && info.isFile && !info.isDir);
        // name is the full path that was passed in, and size 5 is the byte length of "hello".
        assertEquals(copy.getPath(), info.name);
        assertEquals(5, info.size);
        // The owner must match the user running the JVM, since that user created the file.
        assertEquals(System.getProperty("user.name"), info.owner);
        info = TerminalUtility.getFileInfo(false, dir.getPath());
        // A directory's privilege string starts with 'd', as in an ls -l mode field.
        assertTrue(info.exists && info.isDir && info.privilege.startsWith("d"));

        TerminalUtility.removeFile(false, copy.getPath(), false);
        TerminalUtility.removeFile(false, dirCopy.getPath(), true);
        assertFalse(copy.exists() || dirCopy.exists());
        assertFalse(TerminalUtility.getFileInfo(false, copy.getPath()).exists);

        // Copying or removing the now-missing file must throw, and the message has to name the
        // file; passing it as the assertion text shows it when the check fails.
        try
        {
            TerminalUtility.copyWithCp(false, copy.getPath(), dirCopy.getPath(), false);
            fail("copy of a missing file");
        }
        catch (Exception expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains(copy.getName()));
        }
        try
        {
            TerminalUtility.removeFile(false, copy.getPath(), false);
            fail("removal of a missing file");
        }
        catch (Exception expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains(copy.getName()));
        }
    }

    @Test
    public void toolboxListingLinesAreParsed()
    {
        RoyFileInfo file = new RoyFileInfo();
        // A toolbox-style listing line has mode, owner, group, size, date, time and name, and
        // toString rebuilds the same line.
        assertTrue(TerminalUtility.parseFileInfo(file, "-rwxr-x--- root root 0 2012-10-10 12:04 index.htm"));
        assertEquals("-rwxr-x--- root root 0 2012-10-10 12:04 index.htm", file.toString());
        assertTrue(file.exists && file.isFile);

        RoyFileInfo dir = new RoyFileInfo();
        // A directory line has no size field; the parsed info gets size 0, which toString writes
        // back, as the expected text shows.
        assertTrue(TerminalUtility.parseFileInfo(dir, "drwxr-xr-x root root 2012-10-10 12:04 misc"));
        assertEquals("drwxr-xr-x root root 0 2012-10-10 12:04 misc", dir.toString());
        assertTrue(dir.exists && dir.isDir);

        // A line that is not a file entry, such as the "total" header, makes the parser return
        // false.
        assertFalse(TerminalUtility.parseFileInfo(new RoyFileInfo(), "total 8"));
    }

    @Test
    public void idOutputIsParsed()
    {
        // Parses the text that id prints: uid is the number 0, and the three names come from the
        // parentheses. Any other text, such as a shell error, gives null.
        CurrentUser user = TerminalUtility.parseCurrentUser("uid=0(root) gid=0(root) groups=0(root)");
        assertEquals(0, user.uid);
        assertEquals("root", user.username);
        assertEquals("root", user.groupname);
        assertEquals("root", user.groupsname);
        assertNull(TerminalUtility.parseCurrentUser("sh: id: not found"));
    }

    @Test
    public void asyncResultWaitsForTheWorker() throws Exception
    {
        StringBuffer out = new StringBuffer();
        TerminalUtility.AsyncWorker worker = new TerminalUtility.AsyncWorker("sh", null,
                new String[] {"sleep 1", "echo done", "exit"}, out, new StringBuffer(), -1, 10000);
        // Before startExecute, waitForComplete returns false at once instead of blocking.
        assertFalse(worker.getAsyncResult().waitForComplete());
        worker.startExecute();
        // After the start, waitForComplete blocks through the one-second sleep and returns true,
        // by which time out is already filled.
        assertTrue(worker.getAsyncResult().waitForComplete());
        assertEquals("done\n", out.toString());

        // more than a pipe holds on stderr while stdout is open
        StringBuffer err = new StringBuffer();
        // The mirror of the stdout case: 108,894 bytes go to stderr, and the overall limit of
        // 10000 ms keeps a stall from hanging the test.
        TerminalUtility.AsyncWorker noisy = new TerminalUtility.AsyncWorker("sh", null,
                new String[] {"seq 20000 >&2", "exit"}, new StringBuffer(), err, -1, 10000);
        noisy.startExecute();
        assertTrue(noisy.getAsyncResult().waitForComplete());
        assertTrue(err.toString().endsWith("\n20000\n"));

        // A 1000 ms overall limit against a 5 s sleep; the time-out comes out of waitForComplete
        // as OperationTimedOutException, not out of startExecute.
        TerminalUtility.AsyncWorker slow = new TerminalUtility.AsyncWorker("sh", null,
                new String[] {"exec sleep 5"}, new StringBuffer(), new StringBuffer(), -1, 1000);
        slow.startExecute();
        try
        {
            slow.getAsyncResult().waitForComplete();
            fail("no time-out");
        }
        catch (OperationTimedOutException expected)
        {
            assertEquals("overall timed out", expected.getMessage());
        }
    }

    /**
     * Expects the given message for a five-second sleep under the given idle and overall limits.
     */
    private static void assertTimesOut(String message, long idle, long overall) throws Exception
    {
        long start = System.currentTimeMillis();
        try
        {
            TerminalUtility.execute("sh", null, new String[] {"exec sleep 5"},
                    new StringBuffer(), new StringBuffer(), idle, overall);
            fail("no time-out");
        }
        catch (OperationTimedOutException expected)
        {
            assertEquals(message, expected.getMessage());
        }
        // Under 4000 ms shows the call returned on the limit instead of waiting for the sleep to
        // finish.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }
}
