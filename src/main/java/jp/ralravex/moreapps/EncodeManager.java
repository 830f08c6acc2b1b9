/*
 * Encrypts strings with Blowfish under a fixed built-in key and returns the ciphertext as
 * single-line Base64, or null if any step fails.
 */
package jp.ralravex.moreapps;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <PRE>
 * 暗号化を管理するクラスです
 * </PRE>
 *
 */
public class EncodeManager {

	private SecretKeySpec secretKeySpec = null;
	
	private static final String BLOWFISH = "Blowfish";
	
	private static final String pubKeyStr = "udlm4lzjacqcnfvkgstmwiL/mgkzrtizvvv9imzajglitpjgbbjapalC";
	
	/**
	 * 文字列をBlowfishで暗号化し、Base64で返します。
	 * 
	 * @param originalDataStr
	 * @return
	 */
	public String encryptString(String originalDataStr) {
		try {
			// The key spec is built once per instance, on first use, and reused on later calls.
			if(secretKeySpec == null) {
				secretKeySpec = new SecretKeySpec(pubKeyStr.getBytes(),
						BLOWFISH);
			}
				
			// Only the algorithm name is given, so the cipher mode and padding are the provider
			// defaults.
			Cipher cipher = Cipher.getInstance(BLOWFISH);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			return Base64.encodeToString(cipher.doFinal(originalDataStr.getBytes()), Base64.NO_WRAP);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
			
		return null;
	}
}
