/*
 * Unit tests that fix the behaviour of a buffered line reader and of the string-splitting,
 * integer-parsing and number-formatting helpers.
 */
package net.lanbenex.epii.mscripter;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

public class UtilTest {

	@Test
	public void lineReaderSplitsOnLineFeedsAcrossBufferRefills() throws Exception {
		// A 3-character buffer makes "cde" and "last" cross refills, and the carriage return
		// before the line feed is dropped from "ab".
		BufferedLineReader r = new BufferedLineReader(new StringReader("ab\r\ncde\n\nlast"), 3);
		assertEquals("ab", r.readLine());
		assertEquals(2, r.getLineNumber());
		r.skipLine();
		assertEquals("", r.readLine());
		assertEquals("last", r.readLine());
		assertNull(r.readLine());
		// The count names the next line to read: 2 after "ab", 5 after "last", and end of input
		// leaves it at 5.
		assertEquals(5, r.getLineNumber());
		try {
			r.skipTo(1);
			fail("went back");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void splitKeepsEmptyPiecesAndHonoursTheLimit() {
		assertArrayEquals(new String[] { "a", "", "b" }, MScripterUtil.split("a,,b", ','));
		assertArrayEquals(new String[] { "a", "b,c" }, MScripterUtil.split("a,b,c", ',', 2));
		// A limit of 1 returns the input unsplit.
		assertArrayEquals(new String[] { "a,b" }, MScripterUtil.split("a,b", ',', 1));
		assertArrayEquals(new String[] { "" }, MScripterUtil.split("", ','));
	}

	@Test
	public void numbersAreReadAndWritten() {
		assertEquals(12, MScripterUtil.parseInteger("12px"));
		try {
			MScripterUtil.parseInteger("-1");
			fail("a sign is no digit");
		} catch (NumberFormatException e) {
		}
		assertEquals("3.14", MScripterUtil.double2string(3.14159, 2));
		assertEquals("-0.05", MScripterUtil.double2string(-0.049, 2));
		assertEquals("0.5", MScripterUtil.double2string(0.45, 1));
		// 1536 bytes is 1.5 × 1024, shown with two decimals.
		assertEquals("1.50KiB", MScripterUtil.byte2readable(1536));
	}
}
