/*
 * Encrypts values with AES and keeps them in the private SharedPreferences file "MyPrefs", and
 * also offers standalone encrypt, decrypt and hash helpers. The serial number is encrypted with a
 * key the caller supplies, and that key is itself stored encrypted under a fixed literal, so the
 * key that getEncKey recovers is what getSerialNumber can be given. encryptString and
 * decryptString share one stored layout: a random IV followed by the ciphertext, in Base64. The
 * card methods instead hash a phrase into a key and use URL-safe Base64 without line wrapping.
 * Most methods catch exceptions, print them, and return null or skip the write instead of
 * throwing.
 */
package com.example.FC_CashDesk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureStorageManager {

    private static final String PREFS_NAME = "MyPrefs";
    private static final String ENC_KEY_ALIAS = "enc_key_alias";

    public static void storeSerialNumber(Context context, String serialNumber, String encKey) {
        try {

            // Encrypt serial number with encKey
            String encryptedSerialNumber = encryptString(serialNumber, encKey);
            // A null result means encryption failed, for example because encKey is not 16, 24 or
            // 32 UTF-8 bytes; in that case any serial number saved earlier is left unchanged.
            if (encryptedSerialNumber != null) {
                // Save in SharedPreferences
                SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("serial_number_alias", encryptedSerialNumber);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a following getSerialNumber already sees the new value.
                editor.apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void storeEncKey(Context context, String encKey) {
        try {
            // Encrypt and save the encKey
            String encryptedEncKey = encryptString(encKey,"FLAG_KEEP_SCREEN");
            SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(ENC_KEY_ALIAS, encryptedEncKey);
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getSerialNumber(Context context, String decKey) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encryptedSerialNumber = sharedPref.getString("serial_number_alias", null);
        // Returns null both when nothing has been stored and when decryption fails, so callers
        // cannot tell these cases apart.
        if (encryptedSerialNumber != null) {
            try {
                return decryptString(encryptedSerialNumber, decKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getEncKey(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String encEncKey = sharedPref.getString(ENC_KEY_ALIAS, null);
            if (encEncKey != null) {
                return decryptString(encEncKey,"FLAG_KEEP_SCREEN");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptString(String data, String key) {
        try {
            // Use the key as the secret key for AES encryption
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            SecureRandom secureRandom = new SecureRandom();
            // The AES block size is 16, so the IV is 16 random bytes, a fresh one on each call,
            // and encrypting the same text twice gives different output.
            int ivSize = cipher.getBlockSize();
            byte[] iv = new byte[ivSize];
            secureRandom.nextBytes(iv);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] encryptedData = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext; for example, a 10-byte input pads to 16 bytes, giving
            // 32 bytes in total and 44 Base64 characters plus the line break that DEFAULT adds.
            byte[] ivAndEncryptedData = new byte[iv.length + encryptedData.length];
            System.arraycopy(iv, 0, ivAndEncryptedData, 0, iv.length);
            System.arraycopy(encryptedData, 0, ivAndEncryptedData, iv.length, encryptedData.length);

            return Base64.encodeToString(ivAndEncryptedData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decryptString(String encryptedData, String key) {
        try {
            // Use the key as the secret key for AES decryption
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            byte[] encryptedDataBytes = Base64.decode(encryptedData, Base64.DEFAULT);

            // Splits off the IV that encryptString put at the front. If the decoded data is
            // shorter than one block, the next copyOfRange throws and the catch returns null.
            byte[] iv = Arrays.copyOfRange(encryptedDataBytes, 0, cipher.getBlockSize());
            byte[] encryptedDataBytesWithoutIV = Arrays.copyOfRange(encryptedDataBytes, cipher.getBlockSize(), encryptedDataBytes.length);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] decryptedData = cipher.doFinal(encryptedDataBytesWithoutIV);

            return new String(decryptedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String generateSHA256Checksum(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                // Pads single-digit bytes so every byte gives two hex characters: 0x0a becomes
                // "0a". The mask makes a negative byte such as -1 come out as "ff". The result is
                // always 64 lowercase characters.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clearStoredData(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // All three keys are removed in one editor, so a single apply clears them together; no
        // method here writes "tag_id_alias".
        editor.remove("serial_number_alias");
        editor.remove("tag_id_alias");
        editor.remove(ENC_KEY_ALIAS);
        editor.apply();
    }

    public static String encryptCard(String plainCardData, String keyPhrase) {
        try {
            // Generate the encryption key based on the key phrase
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] key = sha.digest(keyPhrase.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 of the 32 SHA-256 bytes, so a key phrase of any length yields an
            // AES-128 key.
            key = Arrays.copyOf(key, 16); // Use 128-bit key for AES-128
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            // Encrypt the card data using AES
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedBytes = cipher.doFinal(plainCardData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encryptedBytes, Base64.URL_SAFE | Base64.NO_WRAP); // Base64 encode
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decryptCard(String encryptedCardData, String keyPhrase) {
        try {
            // Generate the decryption key based on the key phrase
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] key = sha.digest(keyPhrase.getBytes(StandardCharsets.UTF_8));
            key = Arrays.copyOf(key, 16); // Use 128-bit key for AES-128
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            // Decrypt the card data using AES
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // The flags must match encryptCard's URL_SAFE and NO_WRAP, or the decoded bytes will
            // not be the ciphertext and doFinal throws, which returns null.
            byte[] decodedBytes = Base64.decode(encryptedCardData, Base64.URL_SAFE | Base64.NO_WRAP); // Base64 decode
            byte[] plainBytes = cipher.doFinal(decodedBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
