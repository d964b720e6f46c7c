package com.alrarex.barcode.enc;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SEED (128-bit block, 16-byte key) in ECB mode with NUL padding, the block cipher of
 * org.bouncycastle. decrypt() keeps the padding: Base64Utils.decrypt stops at the first NUL.
 */
public class SeedAlg {

	private final byte[] userKey;

	public SeedAlg(byte[] userKey) {
		this.userKey = userKey;
	}

	public byte[] encrypt(byte[] plain) {
		return process(true, plain);
	}

	public byte[] decrypt(byte[] cipher) {
		return process(false, cipher);
	}

	private byte[] process(boolean encrypting, byte[] in) {
		BlockCipher engine = new SEEDEngine();
		engine.init(encrypting, new KeyParameter(userKey));
		int size = engine.getBlockSize();
		// Only the plain text is padded; a cipher text that is not whole blocks fails.
		byte[] out = Arrays.copyOf(in, encrypting ? (in.length + size - 1) / size * size : in.length);
		for (int off = 0; off < out.length; off += size) {
			engine.processBlock(out, off, out, off);
		}
		return out;
	}
}
