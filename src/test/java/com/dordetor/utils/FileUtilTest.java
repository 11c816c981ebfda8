package com.dordetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesReadsCopiesAndDeletes() throws Exception {
        File file = new File(folder.getRoot(), "a/b/c.txt");
        assertTrue(FileUtil.writeFile(file.getPath(), "abc"));
        assertFalse(FileUtil.writeFile(new File(file, "under a file.txt"), "lost"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.getFileMD5(file));
        assertNull(FileUtil.getFileMD5(folder.getRoot()));

        File copy = new File(folder.getRoot(), "a/copy.txt");
        FileUtil.writeFile(copy, "longer text\nto be replaced");
        FileUtil.copyFile(file, copy);
        try (InputStream in = new FileInputStream(copy)) {
            assertEquals("abc", FileUtil.readInputStream(in));
        }
        FileUtil.writeFile(file, "line one\nline two");
        try (InputStream in = new FileInputStream(file)) {
            assertEquals("line oneline two", FileUtil.readInputStream(in));
        }
        assertEquals(20, FileUtil.readFileSize(new File(folder.getRoot(), "a")));
        assertEquals(3, FileUtil.readFileSize(copy));
        assertEquals(DateUtil.DateToDouble(new Date(file.lastModified())), FileUtil.readUpdateTime(file.getPath()), 0);

        assertTrue(FileUtil.deleteDir(new File(folder.getRoot(), "a")));
        assertFalse(new File(folder.getRoot(), "a").exists());
    }

    @Test
    public void formatsSizesInSteps0f1024() {
        assertEquals(".00B", FileUtil.FormatFileSize(0));
        assertEquals("1023.00B", FileUtil.FormatFileSize(1023));
        assertEquals("1.50K", FileUtil.FormatFileSize(1536));
        assertEquals("2.00M", FileUtil.FormatFileSize(2L << 20));
        assertEquals("3.00G", FileUtil.FormatFileSize(3L << 30));
    }
}
