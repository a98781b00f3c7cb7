// Part of the device stand-in: one run of the terminal. Robolectric launches MainActivity with
// empty app data, and each device action read (one a line) is done to it, after which the screen's
// texts are printed. Run by Device.main; it is no test, and surefire does not pick it up.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.FC_CashDesk.MainActivity;
import com.example.FC_CashDesk.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cardserver.CardServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcCards.ShadowNdef.class, WebEngine.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Session {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Intent paymentRequest;

    @Test
    public void run() throws Exception {
        Device.prepare(!"false".equals(System.getProperty("device.pos")));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        print("start");
        String file = System.getProperty("device.actions");
        try (BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                try {
                    String refused = act(line.trim().split(" +", 3));
                    settle();
                    activity = controller.get();
                    print(line.trim() + (refused == null ? "" : "\n  ! " + refused));
                } catch (Exception e) {
                    System.out.println("> " + line.trim() + "\n  ! " + e);
                }
            }
        }
    }

    /** Does the action; a touch on a view that is not shown does nothing, and the reason is returned. */
    private String act(String[] a) throws Exception {
        if (a[0].matches("click|type|done") && !view(a[1]).isShown()) return a[1] + " is not on screen";
        switch (a[0]) {
            case "click":
                activity.onUserInteraction();
                if (view(a[1]).isEnabled()) view(a[1]).performClick();
                break;
            case "type":
                ((EditText) view(a[1])).setText(a.length > 2 ? a[2] : "");
                break;
            case "done":
                ((EditText) view(a[1])).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "nfc":
                nfc(a);
                break;
            case "qr":
                qr(a[1] + (a.length > 2 ? " " + a[2] : ""));
                break;
            case "pos":
                pos(a);
                break;
            case "dialog":
                Dialog dialog = dialog();
                if (!(dialog instanceof AlertDialog)) throw new IllegalStateException("no dialog");
                ((AlertDialog) dialog).getButton(a[1].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "wait":
                // Robolectric's main-looper clock stands still unless it is moved on, so a wait
                // moves it forward by the given seconds all at once, unlike a device, where that
                // time passes by itself. For example, "wait 1.5" runs at once everything posted
                // for up to 1500 ms later.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(a[1]) * 1000)));
                break;
            case "nfc-off":
            case "nfc-on":
                shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(a[0].equals("nfc-on"));
                controller.pause().resume();
                break;
            case "shot":
                shot(a[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + a[0]);
        }
        return null;
    }

    private View view(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + name);
        return view;
    }

    /** nfc <cardId> [balance] [appCheck]: the card with the UID made from its id, held to the reader. */
    private void nfc(String[] a) throws IOException {
        String[] rest = a.length > 2 ? a[2].split(" +") : new String[0];
        byte[] uid = uid(a[1]);
        Tag tag;
        if (rest.length == 0 && NfcCards.knows(uid)) {
            tag = NfcCards.hold(uid);
        } else {
            String balance = rest.length == 0 || rest[0].equals("-") ? null : rest[0];
            NdefRecord first = NdefRecord.createTextRecord("en", NfcCards.text(activity, a[1], balance));
            NdefMessage message = rest.length > 1
                    ? new NdefMessage(first, NdefRecord.createTextRecord("en", rest[1])) : new NdefMessage(first);
            tag = NfcCards.hold(uid, message);
        }
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{NfcCards.message(uid)}));
    }

    /** A card's UID, as the card server's data names it; a card it does not know gets one from its id. */
    static byte[] uid(String cardId) throws IOException {
        for (String line : Files.readAllLines(CardServer.DIR.resolve("terminals.txt"))) {
            String[] f = line.split(" +");
            if (f[0].equals("card") && f[1].equals(cardId) && !f[2].equals("-")) return new BigInteger(f[2], 16).toByteArray();
        }
        return new BigInteger("04" + String.format("%08X", cardId.hashCode()), 16).toByteArray();
    }

    /** The code reaches the scanner through the library's result path, as a decoded frame would. */
    private void qr(String text) throws Exception {
        DecoratedBarcodeView scanner = activity.findViewById(R.id.barcode_scanner);
        if (scanner.getVisibility() != View.VISIBLE) throw new IllegalStateException("the scanner is off");
        BarcodeView view = scanner.getBarcodeView();
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        // On a device, the scanner's decoder sends zxing_decode_succeeded to this handler after it
        // decodes a camera frame. Here the result is sent with no camera frame behind it, since
        // its source data is null.
        Message.obtain((android.os.Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
    }

    private void pos(String[] a) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request != null) paymentRequest = request.intent;
        if (paymentRequest == null) throw new IllegalStateException("no payment request");
        Intent data = new Intent().putExtra("status", 0);
        if (a[1].equals("cancel")) {
            shadow.receiveResult(paymentRequest, Activity.RESULT_CANCELED, null);
            return;
        }
        data.putExtra("transaction_approved", a[1].equals("approve"));
        if (a[1].equals("decline")) data.putExtra("response_code", a.length > 2 ? a[2] : "05");
        shadow.receiveResult(paymentRequest, Activity.RESULT_OK, data);
        paymentRequest = null;
    }

    private void shot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the looper run while server answers arrive. */
    private void settle() throws InterruptedException {
        // Unlike a device's main looper, this one runs only when idled. So it is drained 25 times,
        // with a real 20 ms sleep each time, about half a second in all, so that answers posted
        // from other threads get handled. A reply that takes longer is handled only at the next
        // settle or wait.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The dialog showing over the screen; one left by an activity that was recreated is gone with it. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && context != activity) context = ((ContextWrapper) context).getBaseContext();
        return context == activity ? dialog : null;
    }

    private String shown(View view) {
        return view.isShown() && view instanceof TextView ? ((TextView) view).getText().toString().replace("\n", " / ") : null;
    }

    private void print(String action) {
        StringBuilder out = new StringBuilder("> " + action + "\n");
        String[][] fields = {{"link", "LinkStatus"}, {"password", "pin_text"}, {"pin", "pin_text1"},
                {"mode", "WorkingMode"}, {"status", "displayStatusText"}, {"display", "displayEditText"}, {"info", "infoMessage"}};
        if (activity.findViewById(R.id.startScreen).isShown()) out.append("  splash screen\n");
        if (activity.findViewById(R.id.Advert_main).isShown()) out.append("  advert\n");
        WebView web = activity.findViewById(R.id.termStatus);
        if (web.isShown()) out.append("  web: ").append(((WebEngine) Shadow.extract(web)).text).append('\n');
        for (String[] field : fields) {
            String text = shown(view(field[1]));
            if (text != null && !text.isEmpty()) out.append("  ").append(field[0]).append(": ").append(text).append('\n');
        }
        if (activity.findViewById(R.id.NumPad).isShown()) {
            out.append("  buttons:");
            for (int id : new int[]{R.id.btnPayment, R.id.btnWithdraw, R.id.btnPOS}) {
                TextView button = activity.findViewById(id);
                out.append(' ').append(button.getText()).append(button.isEnabled() ? " on" : " off").append(';');
            }
            out.append('\n');
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            TextView message = dialog.findViewById(android.R.id.message);
            out.append("  dialog: ").append(message == null ? "" : message.getText()).append('\n');
        }
        List<Intent> opened = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) opened.add(0, intent);
        for (Intent intent : opened) {
            out.append("  opened: ").append(intent.getPackage() != null ? intent.getPackage() : intent.getAction()).append('\n');
        }
        if (activity.isFinishing()) out.append("  (the app has closed)\n");
        System.out.println(out);
    }
}
