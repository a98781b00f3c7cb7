// Stand-in for the NFC cards held to the device's reader. Under Robolectric a tag has no NFC
// service behind it, so ShadowNdef lets Ndef connect to, read and write the card kept here in
// memory, keyed by its UID. A card taken away from the reader refuses to connect.
package device;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.example.FC_CashDesk.R;
import com.example.FC_CashDesk.SecureStorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NfcCards {
    private static final Map<String, NdefMessage> cards = new HashMap<>();
    private static final Set<String> present = new HashSet<>();

    private static String key(byte[] uid) {
        return new BigInteger(1, uid).toString(16);
    }

    /** A card's first record as the app writes it: the id, then the balance (none: null) encrypted. */
    public static String text(Context context, String cardId, String balance) {
        return balance == null ? cardId
                : cardId + "|" + SecureStorageManager.encryptCard(balance, context.getString(R.string.company_name));
    }

    /** Puts a card with this message on the reader, replacing what it held. */
    public static synchronized Tag hold(byte[] uid, NdefMessage message) {
        cards.put(key(uid), message);
        return hold(uid);
    }

    /** Puts a card the device already knows on the reader again. */
    public static synchronized Tag hold(byte[] uid) {
        present.add(key(uid));
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, cards.get(key(uid)));
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 8192);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return Tag.createMockTag(uid, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 0L);
    }

    public static synchronized void takeAway(byte[] uid) {
        present.remove(key(uid));
    }

    public static synchronized boolean knows(byte[] uid) {
        return cards.containsKey(key(uid));
    }

    public static synchronized NdefMessage message(byte[] uid) {
        return cards.get(key(uid));
    }

    public static synchronized void clear() {
        cards.clear();
        present.clear();
    }

    @Implements(Ndef.class)
    public static class ShadowNdef extends ShadowBasicTagTechnology {
        @RealObject
        private Ndef ndef;
        private boolean connected;

        private String card() throws IOException {
            String key = key(ndef.getTag().getId());
            synchronized (NfcCards.class) {
                if (!present.contains(key)) throw new IOException("Tag was lost.");
            }
            return key;
        }

        @Override
        @Implementation
        protected void connect() throws IOException {
            card();
            connected = true;
        }

        @Override
        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Override
        @Implementation
        protected void close() {
            connected = false;
        }

        @Implementation
        protected NdefMessage getNdefMessage() throws IOException {
            if (!connected) throw new IllegalStateException("Call connect() first!");
            synchronized (NfcCards.class) {
                return cards.get(card());
            }
        }

        @Implementation
        protected void writeNdefMessage(NdefMessage message) throws IOException {
            if (!connected) throw new IllegalStateException("Call connect() first!");
            synchronized (NfcCards.class) {
                cards.put(card(), message);
            }
        }
    }
}
