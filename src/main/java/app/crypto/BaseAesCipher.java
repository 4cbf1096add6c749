/*
 * Encrypts and decrypts strings with AES in CBC mode and turns each library failure into a
 * CodedException carrying a crypto sub-code. ensureInitialized derives the key and IV bytes from
 * the key and IV text once, and encrypt and decrypt both call it first, so every later call on the
 * instance shares those bytes. Ciphertext is carried as Base64 text. bytesToHex and sha256 also
 * serve the key derivation, while hexToBytes and md5 are standalone helpers.
 */
package app.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class BaseAesCipher {

	byte[] keyBytes = null;
	byte[] ivBytes = null;
	String keyText;
	/**
	 * Sixteen ASCII characters give the 16-byte IV that CBC mode needs; other byte lengths make
	 * cipher.init throw InvalidAlgorithmParameterException.
	 */
	String ivText = "0123456789012345";
	boolean initialized = false;
	protected static Logger log = new Logger(LogContext.class);

	public BaseAesCipher(String keyText) {
		this.keyText = keyText;
	}

	public BaseAesCipher(String keyText,String ivText){
		// A null IV text keeps the default instead of failing later in getBytes.
		if(ivText!=null)
			this.ivText = ivText;
		this.keyText = keyText;
	}

	public void ensureInitialized() throws CodedException{
		// Derivation runs once, so later changes to keyText or ivText are not picked up.
		if(initialized)
			return;
		try {
			// The AES key is the first 32 hex characters of the SHA-256 digest of the key text
			String hex = new String(bytesToHex(sha256(keyText.getBytes("UTF-8"))),"UTF-8");
			// SHA-256 yields 64 lowercase hex characters; the first 32, taken as ASCII bytes, form
			// a 32-byte AES-256 key.
			keyBytes = hex.substring(0, 32).toLowerCase().getBytes("UTF-8");
			ivBytes = this.ivText.getBytes("UTF-8");
			this.initialized = true;
		} catch (UnsupportedEncodingException e) {
			throw new CodedException(buildError(11, e.toString()));
		}
	}

	public static byte[] bytesToHex(byte[] bytes) throws CodedException {
		StringBuffer result = new StringBuffer();
		for (byte byt : bytes) {
			// Adding 256 forces three hex digits so substring(1) keeps a zero-padded pair, e.g.
			// byte 0x0A gives 266, then "10a", then "0a".
			result.append(Integer.toString((byt & 0xff) + 256, 16).substring(1));
		}
		try {
			return result.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CodedException(buildError(12, e.toString()));
		}
	}

	private static ErrorCatalog buildError(int subCode, String cause) {
		return ErrorCatalog.create(ErrorCatalog.CRYPTO,subCode, cause);
	}

	public String encrypt(String value) throws CodedException {
		try {
			ensureInitialized();
			IvParameterSpec iv = new IvParameterSpec(ivBytes);
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

			Cipher cipher = null;

			// A fresh Cipher on each call means calls never share cipher state.
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

			byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));

			// Base64 lets the binary ciphertext travel as a String; decrypt reverses this step
			// before doFinal.
			return new String(Base64Util.encode(encrypted));

		} catch (NoSuchAlgorithmException e) {
			throw new CodedException(buildError(13, e.toString()));
		} catch (NoSuchPaddingException e) {
			throw new CodedException(buildError(14, e.toString()));
		} catch (InvalidKeyException e) {
			throw new CodedException(buildError(15, e.toString()));
		} catch (InvalidAlgorithmParameterException e) {
			throw new CodedException(buildError(16, e.toString()));
		} catch (UnsupportedEncodingException e) {
			throw new CodedException(buildError(17, e.toString()));
		} catch (IllegalBlockSizeException e) {
			throw new CodedException(buildError(18, e.toString()));
		} catch (BadPaddingException e) {
			throw new CodedException(buildError(19, e.toString()));
		}
	}

	public String decrypt(String toDecrypt) {
		try {

			try {
				ensureInitialized();
				IvParameterSpec iv = new IvParameterSpec(ivBytes);
				SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

				// Input must be the Base64 text produced by encrypt with the same key and IV text;
				// a wrong key usually surfaces here as BadPaddingException, sub-code 114.
				byte[] original = cipher.doFinal(Base64Util.decode(toDecrypt));

				return new String(original, "UTF-8");
			} catch (IllegalArgumentException e) {
				throw new CodedException(buildError(111, e.toString()));
			} catch (UnsupportedEncodingException e) {
				throw new CodedException(buildError(112, e.toString()));
			} catch (IllegalBlockSizeException e) {
				throw new CodedException(buildError(113, e.toString()));
			} catch (BadPaddingException e) {
				throw new CodedException(buildError(114, e.toString()));
			} catch (InvalidKeyException e) {
				throw new CodedException(buildError(115, e.toString()));
			} catch (InvalidAlgorithmParameterException e) {
				throw new CodedException(buildError(116, e.toString()));
			} catch (NoSuchAlgorithmException e) {
				throw new CodedException(buildError(117, e.toString()));
			} catch (NoSuchPaddingException e) {
				throw new CodedException(buildError(118, e.toString()));
			}
		} catch (CodedException e) {
			// Rethrows the CodedException unchecked, so decrypt needs no throws clause, yet
			// callers still receive the CodedException itself.
			throw BaseAesCipher.<RuntimeException>sneakyThrow(e);
		}

	}
	public static byte[] hexToBytes(String hexString) {
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Each pair of hex digits makes one byte, e.g. "7f" gives 7 << 4 plus 15, which is
			// 127; an odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException.
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
					+ Character.digit(hexString.charAt(i + 1), 16));
		}
		return data;
	}

	public static byte[] md5(String text) throws CodedException {
		try {

			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			// Returns the raw 16-byte digest, not hex text.
			byte[] md5 = md.digest(text.getBytes("UTF-8"));
			return md5;

		} catch (NoSuchAlgorithmException e) {
			throw new CodedException(buildError(118, e.toString()));
		} catch (UnsupportedEncodingException e) {
			throw new CodedException(buildError(119, e.toString()));
		}
	}
	public static byte[] sha256(byte[] data)  throws CodedException
	{
		try{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(data);
			return hash;
		} catch (NoSuchAlgorithmException e) {
			throw new CodedException(buildError(1111, e.toString()));
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so it adds no runtime check and the original throwable
		// propagates; the RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

}
