package com.alrarex.barcode.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alrarex.barcode.enc.Base64Utils;

import org.junit.Test;

/** Base64Utils' Base64 forms and its SEED encrypt/decrypt. */
public class Base64UtilsTest {
	private final Base64Utils b64 = new Base64Utils();
	private static final String KEY = "0123456789abcdef";

	@Test
	public void base64EncodesAndDecodesInBothCharsetForms() {
		assertEquals("YWJjZA==", b64.base64Encoding("abcd"));
		assertEquals("abcd", b64.base64Decoding("YWJjZA=="));
		assertEquals("7ZWc6riA", b64.base64Encoding("한글", "UTF-8"));
		assertEquals("한글", b64.base64Decoding("7ZWc6riA", "UTF-8"));
		assertEquals("x9Gx2w==", b64.base64Encoding("한글", "EUC-KR"));
		assertEquals("한글", b64.base64Decoding("x9Gx2w==", "EUC-KR"));
		// failures are swallowed: an unknown charset or a character outside ASCII gives ""
		assertEquals("", b64.base64Encoding("abc", "NO-SUCH"));
		assertEquals("", b64.base64Decoding("YWJj", "NO-SUCH"));
		assertEquals("", b64.base64Decoding("한글"));
	}

	@Test
	public void encryptIsSeedAndDecryptGivesTheTextBack() {
		// RFC 4269 B.1: zero key, plain text 00..0F
		String zeroKey = new String(new char[16]);
		StringBuilder plain = new StringBuilder();
		for (char c = 0; c < 16; c++) plain.append(c);
		assertEquals("XrrG4AVOFmgZr/HMbTRs2w==", b64.encrypt(plain.toString(), zeroKey));

		String text = "출고 SHP0001 / 8801234567890 qty 12";
		String enc = b64.encrypt(text, KEY);
		assertEquals(text, b64.decrypt(enc, KEY));
		assertEquals(64, enc.length());   // 37 UTF-8 bytes padded to 3 blocks
	}

	@Test
	public void keyLengthFailureValuesAndDecryptTextRules() {
		// a key of any other length than 16 gives "", a failure inside gives null
		assertEquals("", b64.encrypt("abc", "0123456789abcde"));
		assertEquals("", b64.decrypt(b64.encrypt("abc", KEY), "0123456789abcdef0"));
		assertNull(b64.encrypt(null, KEY));
		assertNull(b64.decrypt("한글", KEY));
		assertNull(b64.decrypt("YWJj", KEY));   // 3 bytes: not a whole SEED block
		// decrypt drops CR and LF and stops at the first NUL
		assertEquals("ab", b64.decrypt(b64.encrypt("a\r\nb", KEY), KEY));
		assertEquals("ab", b64.decrypt(b64.encrypt("ab\0cd", KEY), KEY));
	}
}
