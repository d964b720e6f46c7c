/*
 * Tests the date and file helpers directly, with no Android runtime. Date checks compare against
 * the JVM clock or fixed numbers. File checks work inside a JUnit temporary folder, which is
 * removed after each test. Each file test writes through NWFileUtil and reads the result back
 * through the same class, so the files never depend on one another.
 */
package com.alrarex.barcode.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvetor.framework.util.NWDateUtil;
import com.jalvetor.framework.util.NWFileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** NWDateUtil and NWFileUtil. */
public class FrameworkUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dateUtilFormatsDatesAndTimes() {
		// "D" gives today's date as yyyyMMdd, and an unknown type gives "".
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), NWDateUtil.getDateType("D"));
		assertEquals("", NWDateUtil.getDateType("Z"));
		// The month is taken as 1-based, so 3 gives "03" and not April.
		assertEquals("2025-03-07", NWDateUtil.formatDate(2025, 3, 7));
		assertEquals("09:05", NWDateUtil.formatTime(9, 5));
	}

	@Test
	public void padAndIsNumericRules() {
		// pad zero-fills only single digits. 10 and 123 come back unchanged, and nothing is
		// truncated.
		assertEquals("00", NWDateUtil.pad(0));
		assertEquals("10", NWDateUtil.pad(10));
		assertEquals("123", NWDateUtil.pad(123));
		assertTrue(NWDateUtil.isNumeric("0123456789"));
		// Only strings made entirely of ASCII digits pass. '/' and ':' are the characters just
		// below '0' and just above '9', so they test both ends of the range check.
		for (String no : new String[]{null, "", "12a", "-1", "1.5", " 1", "/", ":"}) {
			assertFalse(no, NWDateUtil.isNumeric(no));
		}
	}

	@Test
	public void fileUtilWritesReadsAndDeletes() throws Exception {
		String dir = tmp.getRoot().getPath();
		NWFileUtil fu = new NWFileUtil();
		assertTrue(fu.WriteFileStream(dir, "stamp.txt", "20250307", false));
		assertTrue(NWFileUtil.checkFile(dir + "/stamp.txt"));
		assertEquals("20250307", fu.ReadFileStream(dir, "stamp.txt"));
		assertTrue(fu.DeleteFile(dir, "stamp.txt"));
		// A second delete of the same file reports false because nothing is left to remove.
		assertFalse(fu.DeleteFile(dir, "stamp.txt"));

		String sub = dir + "/img/";
		NWFileUtil.makeDirectory(sub);
		fu.WriteFileStream(sub, "a.png", "a", false);
		fu.WriteFileStream(sub, "b.png", "b", false);
		NWFileUtil.removeDirectory(sub);
		// removeDirectory empties the folder but keeps it, since list() still returns an empty
		// array and not null.
		assertEquals(0, new File(sub).list().length);
		fu.WriteFileStream(sub, "c.png", "c", false);
		assertTrue(fu.DeleteAllFiles(sub));
		assertEquals(0, new File(sub).list().length);
		// Clearing a folder that does not exist still reports success.
		assertTrue(fu.DeleteAllFiles(dir + "/none"));
	}

	@Test
	public void readFileStreamGivesTheFirstLineEmptyForMissingAndNullForEmpty() throws Exception {
		String dir = tmp.getRoot().getPath();
		NWFileUtil fu = new NWFileUtil();
		fu.WriteFileStream(dir, "f.txt", "one\ntwo", false);
		// The final argument true appends, so the file holds three lines.
		fu.WriteFileStream(dir, "f.txt", "\nthree", true);
		// ReadFileStream returns only the first line, in both its folder-and-name form and its
		// full-path form.
		assertEquals("one", fu.ReadFileStream(dir, "f.txt"));
		assertEquals("one", fu.ReadFileStream(dir + "/f.txt"));
		assertEquals("", fu.ReadFileStream(dir, "missing.txt"));
		assertEquals("", fu.ReadFileStream(dir + "/missing.txt"));
		fu.WriteFileStream(dir, "f.txt", "", false);
		// An empty file gives null, while a missing file gives "".
		assertNull(fu.ReadFileStream(dir, "f.txt"));
		assertNull(fu.ReadFileStream(dir + "/f.txt"));
	}
}
