/*
 * Encrypts and decrypts text with AES for exchange with the backend, and converts bytes to and
 * from lowercase hex text. encrypt puts its IV in front of the ciphertext, and decrypt reads the
 * IV back from the first 16 bytes, so decrypt input must have that layout. The hex helpers let
 * those bytes travel as text.
 */
package welnetra.testas.du.helpers;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the payloads exchanged with the backend, under the one key the backend shares.
 * A ciphertext is a random 16-byte IV followed by the AES/CBC/PKCS5 encrypted UTF-8 text.
 */
public class AesCrypto {
	public static final String KEY = "DiveLogShared128";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public byte[] encrypt(String text) throws Exception {
		// A fresh random IV on each call makes the same text encrypt to different bytes each time.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] result = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(body, 0, result, iv.length, body.length);
		return result;
	}

	public String decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Input shorter than 16 bytes cannot supply the IV, and a wrong key or damaged body can
		// make doFinal throw on bad padding.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff maps a negative byte to 0–255, so -1 becomes "ff" and not a
			// sign-extended value.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static byte[] hexToBytes(String hex) {
		// An odd-length string drops its last character, and a non-hex pair makes parseInt throw
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
