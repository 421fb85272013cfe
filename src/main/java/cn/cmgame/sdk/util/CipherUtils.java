/*
 * Wraps DES encryption for the SDK. The raw ECB helpers take a string key, while the CBC helpers
 * use the fixed KEY_CBC and DEFAULT_IV and exchange uppercase hex. The convenience methods chain
 * string-to-bytes conversion, ECB with KEY_DEFAULT, and hex encoding. The ECB paths swallow
 * exceptions and return null, while the CBC paths throw.
 */
package cn.cmgame.sdk.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加解密工具类
 */
public class CipherUtils {
	/**
	 * Both CBC methods share this IV, so with the fixed key, equal plaintexts always encrypt to
	 * equal hex.
	 */
	private static byte[] DEFAULT_IV = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static final String KEY_CBC = "CHANGE01";
	private static final String KEY_DEFAULT = "CHANGE02";
	final private static String HEX_CHARS = "0123456789ABCDEF";

	/**
	 * DESKeySpec reads the first 8 bytes of the UTF-8 key and throws if there are fewer; that
	 * exception is caught and becomes a null return. PKCS5 padding rounds output up to the next
	 * multiple of 8, so 5 input bytes give 8 and 8 give 16.
	 */
	public static byte[] encryptDesEcb(byte[] bytes, String key) {
		SecureRandom sr = new SecureRandom();
		try {
			byte[] keyBytes = key.getBytes("UTF-8");
			DESKeySpec dks = new DESKeySpec(keyBytes);
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = secretKeyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static byte[] decryptDesEcb(byte[] bytes, String key) {
		SecureRandom sr = new SecureRandom();
		try {
			byte[] keyBytes = key.getBytes("UTF-8");  
			DESKeySpec dks = new DESKeySpec(keyBytes);  
			 
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = secretKeyFactory.generateSecret(dks);
			// Only the algorithm is named here, so mode and padding come from the provider
			// default. A padding failure from a wrong key or corrupted input is caught and yields
			// null.
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, securekey, sr);

			return cipher.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String encryptCbcToHex(String text) throws Exception {
		IvParameterSpec zeroIv = new IvParameterSpec(DEFAULT_IV);
		SecretKeySpec key = new SecretKeySpec(KEY_CBC.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);

		// text.getBytes() and KEY_CBC.getBytes() use the platform default charset, so callers
		// decrypting with decryptCbcFromHex must decode the returned bytes with that same charset.
		byte byteData[] = cipher.doFinal(text.getBytes());
		return toHex(byteData);
	}

	public static byte[] decryptCbcFromHex(String hexBytes) throws Exception {
		try {
			byte[] bytes = hexToBytes(hexBytes);
			IvParameterSpec zeroIv = new IvParameterSpec(DEFAULT_IV);
			SecretKeySpec key = new SecretKeySpec(KEY_CBC.getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);

			return cipher.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is logged and rethrown, so callers see the failure rather than a null
			// result.
			throw e;
		}
	}

	public static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHexByte(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHexByte(StringBuffer result, byte b) {
		// The mask after the shift undoes sign extension. For byte -1, b >> 4 is -1 and -1 & 0x0f
		// is 15, so the pair written is "FF".
		result.append(HEX_CHARS.charAt((b >> 4) & 0x0f)).append(HEX_CHARS.charAt(b & 0x0f));
	}

	public static byte[] hexToBytes(String hex) {
		// An odd-length string drops its last character, so "ABC" gives one byte. A null string
		// throws NullPointerException, and a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Each pair parses to 0..255 and byteValue wraps it, so "AB" is 171 and is stored as
			// -85.
			bytes[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return bytes;
	}

	/**
	 * 加密string
	 * @param strText 要加密的字符串
	 * @param secretKey 密钥
	 */
	public static byte[] encryptString(String strText, String secretKey) {
		// TextUtils.isEmpty treats null and zero length alike, so both return null before any
		// encryption.
		if (TextUtils.isEmpty(strText)) {
			return null;
		}
		byte[] temp = CipherUtils.getBytes(strText, Constants.ENCODING_UTF8);
		return CipherUtils.encryptDesEcb(temp, secretKey);
	}

	/**
	 * 使用指定字符串给定的编码来获取字节流
	 * @param strText 要编码的字符串
	 * @param ecode 字符集
	 */
	public static byte[] getBytes(String strText, String ecode) {
		if (TextUtils.isEmpty(strText)) {
			return null;
		}
		try {
			return strText.getBytes(ecode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * deskey加密
	 */
	public static String encryptWithDefaultKey(byte[] bytes){
		if(bytes==null){
			return null;
		}
		try {
			// If encryptDesEcb fails it returns null, and toHex turns that into an empty string,
			// so an encryption failure shows up as "" rather than null.
			return CipherUtils.toHex(CipherUtils.encryptDesEcb(bytes, KEY_DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * deskey 解密
	 */
	public static String decryptWithDefaultKey(byte[] bytes){
		if(bytes==null){
			return null;
		}
		try {
			byte[] result = CipherUtils.decryptDesEcb(bytes, KEY_DEFAULT);
			if(result==null){
				return null;
			}
			return new String(result,Constants.ENCODING_UTF8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
