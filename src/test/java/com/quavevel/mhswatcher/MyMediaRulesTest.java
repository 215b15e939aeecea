/*
 * Checks, under Robolectric, the rules the My Media screens rest on: the order SortUtils gives a
 * fixed mix of folders and files, the characters SmbUtils.filter drops from names, how
 * SmbFileDetails derives its name and parent path and decides equality, and which messages
 * NtgrLogger drops or escapes. The folder and file helpers build entries under one share URL, the
 * way a listing of that share would.
 */
package com.quavevel.mhswatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quavevel.mhswatcher.utils.NtgrLogger;
import com.quavevel.mhswatcher.utils.SmbUtils;
import com.quavevel.mhswatcher.utils.SortUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the My Media screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class MyMediaRulesTest {
    private static final String SHARE = "smb://127.0.0.1/USB_Storage/";

    /**
     * A folder carries a trailing slash in both its URL and its name, size 0 and a false flag,
     * which isDirectory reports as a folder; the name test expects getName to drop the slash, so
     * "docs/" reads back as "docs".
     */
    private static SmbFileDetails folder(String name, long date) {
        return new SmbFileDetails(SHARE + name + "/", name + "/", false, 0, date);
    }

    private static SmbFileDetails file(String name, long size, long date) {
        return new SmbFileDetails(SHARE + name, name, true, size, date);
    }

    private static List<String> sorted(int order) {
        // Six entries whose sizes and dates differ, so each order gives a distinct sequence; the
        // mix of cases ("b.TXT", "Zed") and the name with no extension test the edge cases.
        ArrayList<SmbFileDetails> entries = new ArrayList<>(Arrays.asList(file("b.TXT", 30, 3), folder("alpha", 9),
                file("a.txt", 20, 2), file("noext", 10, 1), folder("Zed", 8), file("c.doc", 5, 4)));
        SortUtils.sortList(entries, order);
        List<String> names = new ArrayList<>();
        for (SmbFileDetails entry : entries) {
            names.add(entry.getName());
        }
        return names;
    }

    @Test
    public void sortOrdersPutFoldersFirst() {
        // Folders come first, then names compared without regard to case, so "alpha" precedes
        // "Zed" and "a.txt" precedes "b.TXT".
        assertEquals(Arrays.asList("alpha", "Zed", "a.txt", "b.TXT", "c.doc", "noext"), sorted(SortUtils.SORT_ALPHA));
        // Extensions compare by code point after the folders: none ("noext"), then "TXT", "doc",
        // "txt", because uppercase letters sort before lowercase.
        assertEquals(Arrays.asList("alpha", "Zed", "noext", "b.TXT", "c.doc", "a.txt"), sorted(SortUtils.SORT_TYPE));
        // Files by ascending size: 5, 10, 20, 30 gives c.doc, noext, a.txt, b.TXT.
        assertEquals(Arrays.asList("alpha", "Zed", "c.doc", "noext", "a.txt", "b.TXT"), sorted(SortUtils.SORT_SIZE));
        // Ascending date also applies to folders: Zed (8) before alpha (9), then files dated 1 to
        // 4.
        assertEquals(Arrays.asList("Zed", "alpha", "noext", "a.txt", "b.TXT", "c.doc"), sorted(SortUtils.SORT_DATE));
        // An unknown order leaves the list exactly as built, with no folders-first step.
        assertEquals(Arrays.asList("b.TXT", "alpha", "a.txt", "noext", "Zed", "c.doc"), sorted(7));
    }

    @Test
    public void reservedCharactersAreFilteredFromNames() {
        // Reserved characters are removed, not replaced: ':' and '?' vanish, so "a:b?.txt" becomes
        // "ab.txt".
        assertEquals("ab.txt", SmbUtils.instance().filter("a:b?.txt"));
        assertEquals("xyz", SmbUtils.instance().filter("[x]|y<z>\"'+/*"));
        // Spaces, parentheses and dots survive untouched.
        assertEquals("my song (1).mp3", SmbUtils.instance().filter("my song (1).mp3"));
    }

    @Test
    public void namesAndPathsOfShareEntries() {
        SmbFileDetails docs = folder("docs", 0);
        assertEquals("docs", docs.getName());
        assertEquals("127.0.0.1/USB_Storage/", docs.getPath());
        assertTrue(docs.isDirectory());
        SmbFileDetails inner = new SmbFileDetails(SHARE + "docs/a.txt", "a.txt", true, 1, 0);
        assertEquals("127.0.0.1/USB_Storage/docs/", inner.getPath());
        // A doubled slash after the share must still count as the same entry, with an equal hash,
        // so lookups in sets and maps find it.
        SmbFileDetails sameViaRename = new SmbFileDetails(SHARE + "/docs/a.txt", "a.txt", true, 1, 0);
        assertEquals(inner, sameViaRename);
        assertEquals(inner.hashCode(), sameViaRename.hashCode());
        assertEquals(docs, new SmbFileDetails(SHARE + "/docs/", "docs/", false, 0, 0));
        assertNotEquals(inner, new SmbFileDetails(SHARE + "docs/b.txt", "b.txt", true, 1, 0));
    }

    @Test
    public void logsLeaveOutSecretsAndEscapeTheRest() {
        // sanitizeLog returns true for a message that may be logged and false for one that
        // mentions a password or a key.
        assertTrue(NtgrLogger.sanitizeLog("copied 3 files"));
        assertFalse(NtgrLogger.sanitizeLog("password=admin"));
        assertFalse(NtgrLogger.sanitizeLog("wifi key is 1234"));
        NtgrLogger.ntgrLog("Smb", "e", "SerialNumber 42");
        NtgrLogger.ntgrLog("Smb", "d", "line one\nline two");
        // Only one entry lands under the tag, so the serial-number message was dropped; the
        // surviving one has its newline written as a backslash and "n", keeping it on one log
        // line.
        assertEquals(1, ShadowLog.getLogsForTag("Smb").size());
        assertEquals("line one\\nline two", ShadowLog.getLogsForTag("Smb").get(0).msg);
    }
}
