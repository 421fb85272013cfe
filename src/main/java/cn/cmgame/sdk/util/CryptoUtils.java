/*
 * Provides DES encryption and decryption with raw byte keys, plus an MD5 digest. Unlike
 * CipherUtils, nothing is caught here, so every failure reaches the caller as a checked exception.
 */
package cn.cmgame.sdk.util;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Declared abstract with only static members, so it is used without creating instances.
 */
public abstract class CryptoUtils {
   public static byte[] encryptDes(byte[] clearBytes, byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
      String algorithm = "DES";
      SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
      // Only the first 8 key bytes are used; fewer than 8 throws InvalidKeyException.
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey keySpecification = factory.generateSecret(keySpec);
      // Naming only "DES" leaves mode and padding to the provider default. Both methods use the
      // same string, so they stay symmetric with each other.
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(Cipher.ENCRYPT_MODE, keySpecification);
      return cipher.doFinal(clearBytes);
   }

   public static byte[] decryptDes(byte[] encryptedBytes, byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
      String algorithm = "DES";
      SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey keySpecification = factory.generateSecret(keySpec);
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(Cipher.DECRYPT_MODE, keySpecification);
      return cipher.doFinal(encryptedBytes);
   }

   /**
    * Returns the 16-byte MD5 digest of the whole array.
    */
   public static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(bytes);
      return md5.digest();
   }
}
