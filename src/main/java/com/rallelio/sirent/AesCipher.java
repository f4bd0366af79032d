/*
 * Turns a token string into Base64 text and back with AES in CBC mode. Both directions rebuild the
 * same key from the passphrase on each call. decrypt expects exactly the layout encrypt writes,
 * with the first 16 decoded bytes as the IV. Both throw a checked Exception on any failure, and
 * callers must handle it.
 */
package com.rallelio.sirent;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the subscriber's token before it is kept in SharedPreferences, and decrypts it again.
 * The stored text is Base64 (NO_WRAP) of a random 16-byte IV followed by the AES/CBC ciphertext.
 */
public class AesCipher {

    /**
     * The key is the SHA-256 hash of this fixed passphrase, giving a 256-bit AES key. Because the
     * passphrase is compiled into the app, this only keeps the token from sitting in plain text in
     * the preferences file; anyone with the app's code can derive the same key.
     */
    private static final String PASSPHRASE = "SiReNT-stored-credentials";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES blocks are 16 bytes, and CBC needs an IV of one block.
     */
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec buildKey() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 gives 32 bytes, so this is an AES-256 key, and the fixed passphrase always
        // yields the same key.
        byte[] keyBytes = digest.digest(PASSPHRASE.getBytes("UTF-8"));
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on each call makes two encryptions of the same token differ.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, buildKey(), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to the next 16 bytes, adding a whole block when the input is
        // already aligned. For example, a 10-byte token gives 16 bytes, the combined array is 32
        // bytes, and the Base64 text is 44 characters.
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

        // The IV goes in front of the ciphertext, so decrypt can read it back.
        byte[] combined = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, combined, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, combined, IV_LENGTH, encrypted.length);

        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws Exception {
        byte[] combined = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, buildKey(), new IvParameterSpec(combined, 0, IV_LENGTH));
        // Only the bytes after the IV are decrypted. Altered or truncated text normally fails here
        // on the padding check.
        byte[] decrypted = cipher.doFinal(combined, IV_LENGTH, combined.length - IV_LENGTH);

        return new String(decrypted, "UTF-8");
    }
}
