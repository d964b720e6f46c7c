/*
 * Converts strings to and from Base64 text and encrypts or decrypts strings with SeedAlg, carrying
 * the ciphertext as Base64. Each method catches its own exceptions instead of throwing. The plain
 * Base64 helpers return "" on failure. The cipher helpers return "" for a key that is not 16
 * characters long and null for any other failure.
 */
package com.alrarex.barcode.enc;

public class Base64Utils {

	public Base64Utils(){};

	/**
	 * Decodes with the platform default charset. Any exception is printed, and the initial "" is
	 * returned.
	 */
	public String base64Decoding(String B64Code) {
		String RonComStr = "";
		try {
			byte[] RonComByte = base64.decode(B64Code);
			RonComStr = new String(RonComByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RonComStr;
	}

	/**
	 * Encbit is the charset name used to turn the decoded bytes into text. An unknown name lands
	 * in the catch, so the method returns "".
	 */
	public String base64Decoding(String B64Code, String Encbit) {
		String RonComStr = "";
		try {
			byte[] RonComByte = base64.decode(B64Code); 
			RonComStr = new String(RonComByte, Encbit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RonComStr;
	}

	public String base64Encoding(String RonComStr) {
		String RonComB64 = "";
		try {
			RonComB64 = base64.encode(RonComStr.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RonComB64;
	}

	public String base64Encoding(String RonComStr, String Encbit) {
		String RonComB64 = "";
		try {
			RonComB64 = base64.encode(RonComStr.getBytes(Encbit));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RonComB64;
	}

	/**
	 * The key bytes come from skey.getBytes() in the default charset. The decrypted UTF-8 text is
	 * cut at the first NUL character, and CR and LF are dropped. For example, "AB\r\nC\0\0"
	 * becomes "ABC".
	 */
	public String decrypt(String encrypt, String skey){

		String decrypt = "";

		if(skey.length() != 16){
			return "";
		}else {
			try {

				SeedAlg sAlg = new SeedAlg(skey.getBytes());  // Class SeedAlg init , 생성자로 UserKey 저장
				String desStr =  new String(sAlg.decrypt(base64.decode(encrypt)), "UTF-8");

				for (int i=0; i<desStr.length(); i++) {
					if (desStr.charAt(i) == Character.MIN_VALUE) {
						break;
					}
					if( desStr.charAt(i) != '\n' && desStr.charAt(i) != '\r' ){
						decrypt += desStr.charAt(i);
					}
				}

			}catch (Exception e){

				return null;

			}
		}

		return decrypt;

	}

	//string 을 암호화
	public String encrypt(String plainText, String skey){

		String encrypt = "";

		// This uses the same 16-character key rule as decrypt. The plaintext is encoded as UTF-8,
		// and CR and LF are stripped from the Base64 output so the result is one line.
		if(skey.length() != 16){

			return "";

		}else {

			try{

				SeedAlg sAlg = new SeedAlg(skey.getBytes()); // Class SeedAlg init , 생성자로 UserKey 저장
				String desStr =  new String(base64.encode(sAlg.encrypt(plainText.getBytes("UTF-8"))));

				for (int i=0; i<desStr.length(); i++) {

					if( desStr.charAt(i) != '\n' && desStr.charAt(i) != '\r' ){
						encrypt += desStr.charAt(i);
					}
				}

			}catch (Exception e){

				return null;
			}
		}

		return encrypt;
	}

}
