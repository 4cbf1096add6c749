/*
 * Public entry point exposing the package-private AES cipher's constructors.
 */
package app.crypto;

public class AesCipher extends BaseAesCipher{

	public AesCipher(String keyText) {
		super(keyText);
	}

	public AesCipher(String keyText,String ivText) {
		super(keyText,ivText);
	}

}
