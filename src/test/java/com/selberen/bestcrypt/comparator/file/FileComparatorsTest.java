/*
 * Checks that the comparators from FileComparators.getForFile order real files for sort keys 1 to
 * 4, ascending and descending. file() builds each file on disk with a chosen length and
 * modification time, and sorted() returns the names in comparator order. The data is picked so
 * that size and modification time rank the three files the same way, A.zip, then c.doc, then
 * b.txt.
 */
package com.selberen.bestcrypt.comparator.file;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileComparatorsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The stream is closed before setLastModified, so the write cannot move the timestamp
     * afterwards; writing size zero bytes makes the file length equal size.
     */
    private IFile file(String name, int size, long modified) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(modified);
        return new JavaFile(f);
    }

    /**
     * Sorting a copy leaves the shared fixed-size input list untouched for the next assert.
     */
    private static List<String> sorted(List<IFile> files, int sortBy, boolean ascending) {
        List<IFile> copy = new ArrayList<>(files);
        copy.sort(FileComparators.getForFile(sortBy, ascending));
        List<String> names = new ArrayList<>();
        for (IFile f : copy) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void sortOrders() throws Exception {
        List<IFile> files = Arrays.asList(file("b.txt", 30, 3000000L), file("A.zip", 10, 1000000L),
                file("c.doc", 20, 2000000L));
        assertEquals(Arrays.asList("A.zip", "b.txt", "c.doc"), sorted(files, 1, true));
        assertEquals(Arrays.asList("c.doc", "b.txt", "A.zip"), sorted(files, 1, false));
        assertEquals(Arrays.asList("A.zip", "c.doc", "b.txt"), sorted(files, 2, true));
        assertEquals(Arrays.asList("b.txt", "c.doc", "A.zip"), sorted(files, 3, false));
        // Key 4 ascending gives c.doc, b.txt, A.zip, which matches the extension order doc, txt,
        // zip and no other attribute of these files.
        assertEquals(Arrays.asList("c.doc", "b.txt", "A.zip"), sorted(files, 4, true));
    }
}
