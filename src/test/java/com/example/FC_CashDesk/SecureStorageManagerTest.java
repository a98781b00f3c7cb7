/*
 * Checks SecureStorageManager's helpers: string encryption with a key, card balances with a seed,
 * the SHA-256 checksum, and storing, reading and clearing the terminal serial and key in the
 * application context.
 */
package com.example.FC_CashDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageManagerTest {
    private static final String KEY = "K7f3Q9x2L5m8R1t4";

    @Test
    public void stringsComeBackOnlyWithTheirKey() {
        String secret = SecureStorageManager.encryptString("C00001", KEY);
        // Two encryptions of the same text differ, yet each decrypts with its key.
        assertNotEquals(secret, SecureStorageManager.encryptString("C00001", KEY));
        assertEquals("C00001", SecureStorageManager.decryptString(secret, KEY));
        // A different key gives null rather than garbled text.
        assertNull(SecureStorageManager.decryptString(secret, "P0h2U8t4H0m0H3z5"));
    }

    @Test
    public void cardBalancesComeBackOnlyWithTheirSeed() {
        String stored = SecureStorageManager.encryptCard("12.50", "FC_CashDesk");
        assertEquals("12.50", SecureStorageManager.decryptCard(stored, "FC_CashDesk"));
        assertNull(SecureStorageManager.decryptCard(stored, "another"));
    }

    @Test
    public void checksumIsLowerCaseHexOfSha256() {
        // The expected value is the standard SHA-256 digest of "abc", written as lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                SecureStorageManager.generateSHA256Checksum("abc"));
    }

    @Test
    public void storedSerialAndKeyReadBackAndClear() {
        Context context = RuntimeEnvironment.getApplication();
        SecureStorageManager.storeSerialNumber(context, "T-1001", KEY);
        SecureStorageManager.storeEncKey(context, KEY);
        assertEquals(KEY, SecureStorageManager.getEncKey(context));
        assertEquals("T-1001", SecureStorageManager.getSerialNumber(context, KEY));
        // Clearing removes both the key and the serial stored under it.
        SecureStorageManager.clearStoredData(context);
        assertNull(SecureStorageManager.getEncKey(context));
        assertNull(SecureStorageManager.getSerialNumber(context, KEY));
    }
}
