/*
 * Runs a card cash desk screen: it links the device to the card server with a key, keeps the
 * terminal's status and settings current, reads cards over NFC or as scanned QR codes, and sends
 * balance checks, top-ups and withdrawals to the server. A tap or scan passes through
 * processIntent or setScannedTagId into sendPostRequest. Its JSON answer updates the display and
 * enables the action buttons; after a sale it also writes the new encrypted balance back to the
 * tapped card and logs the sale in SharedPreferences. getSerialInfo loads the mode, default price,
 * currency and link data, and reposts itself through retryHandler while the terminal is inactive
 * or unreachable. Bank card top-ups leave for an external payment activity and come back through
 * onActivityResult, which replays the saved card through sendPostRequest. State lives in fields
 * shared by these callbacks, while requests are built on an executor and queued on one Volley
 * queue whose answers come back on the UI thread.
 */
package com.example.FC_CashDesk;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mukeshsolanki.OtpView;
import com.fenlalio.glasssdk.MyPOSAPI;
import com.fenlalio.glasssdk.MyPOSPayment;
import com.fenlalio.glasssdk.data.POSInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity  implements NumpadListener, QRCodeScannerManager.QRCodeScannerResultHandler {

    // Declare your views
    /** The card server's address: the system property fc.server, or the address below. */
    private static final String server = System.getProperty("fc.server", "https://192.168.13.13");
    /**
     * Endpoint for card checks and sales; sendPostRequest is its only caller.
     */
    private static final String url = server + "/app/fc_process_CD.php";
    /**
     * Shared by two callers: getSerialInfo posts the stored serial here for status and settings,
     * and checkKey posts a typed link key here with isUser 0.
     */
    private static final String assignUrl = server + "/app/check_serial_CD.php";
    /**
     * Default advert image. mShowAdRunnable falls back to it while userAdvertUrl is empty, and
     * getSerialInfo derives each user's advert name from it.
     */
    private static final String advertUrl = server + "/app/uploads/advertCD.gif";
    /**
     * Endpoint that checkPass uses for the operator password.
     */
    private static final String checkPassUrl = server + "/app/check_Pass_CD.php";
    /**
     * Delay in milliseconds (30 s) before serialInfoRetry queries the status again.
     */
    private static int default_retry=30000;
    RelativeLayout startScreen;
    RelativeLayout NumPad, Advert_main,PIN_input, InitMessage,PASS_input;
    TextView StatusDisplay, LinkStatus, infoMess;
    ImageView iconStatus, adImageView,displayStatusIcon, QR_icon, langEN, langBG;
    TextView ShowMode, pin_text;
    LinearLayout Nums_rows;
    /**
     * Empty until a status answer names a user, so the first ad shown uses advertUrl.
     */
    private String userAdvertUrl = "";
    /**
     * Loaded from SecureStorageManager at start and replaced by server answers; serialNumber
     * followed by enc_key is hashed into the chk parameter of status, card and password requests.
     */
    private String serialNumber="";
    private String enc_key="";
    /**
     * Check value from a second NDEF record or the third QR field; it is sent as app_chk only
     * while isAPP is true.
     */
    private String tag_chk="";
    /**
     * Error text of the last status, key or password answer. When getSerialInfo receives a
     * non-empty one, the terminal is set inactive and the text is shown as the terminal name.
     */
    private String is_error="";
    /**
     * Decimal string from the status answer. Above zero it prefills the numpad; dev_mode 1 is kept
     * only while it is above zero.
     */
    private String dev_defPrice = "0.00";
    private String card_max_price = "0.00";
    EditText otpView;
    OtpView otpView_pin;
    OtpView otpViewLink;
    MaterialButton paymentButton,withdrawButton,POSbutton,menuButton,closeButton,closeButton1;
    ConstraintLayout GetUser;
    /**
     * Only isFC_Pay_Clicked takes the initializer, so it starts true while KeyAssigned, unLink and
     * isQRIconClicked start false.
     */
    private boolean KeyAssigned, unLink, isQRIconClicked,isFC_Pay_Clicked = true;
    private String PIN_entered="";
    /**
     * All start at 0. incorrectAttempts is shared by key and password entry; cash_opt 1 allows
     * withdrawals; dev_mode 1 pays straight after a card check; user_lock 2 marks a card as not
     * accepted.
     */
    private int incorrectAttempts,cash_opt,dev_mode,def_retry,sys_comm,lock_dev,user_lock;
    private String terminalName="None",systemCurrency="", appLanguage = "en";
    /**
     * SumSale is the amount of the card sale in progress; POS_saved_ammount is the bank payment
     * amount, which is sent instead while isPOS_Payment is true.
     */
    public double SumSale=0;
    public double POS_saved_ammount=0;
    /**
     * sale_ok and isPIN start as null and are first set by a card answer in sendPostRequest;
     * okPass stays true after the first accepted password.
     */
    private Boolean okPass = false, okKey = false, sale_ok, isPIN;
    /**
     * Created on the constructing thread and used only to post and remove serialInfoRetry.
     */
    private final Handler retryHandler = new Handler();
    // One Runnable for the status retry: each this::getSerialInfo is a new object, which
    // removeCallbacks and hasCallbacks would never match.
    private final Runnable serialInfoRetry = this::getSerialInfo;
    /**
     * Used only to build requests and add them to requestQueue away from the UI thread; the
     * answers are handled on the UI thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    // One request queue, and its dispatcher threads, for all server requests until onDestroy.
    private RequestQueue requestQueue;


    /**
     * is_activeT gates NFC taps and the QR icon; isAPP marks a card that came with a check value;
     * isPOS_Payment marks the card request that follows a bank payment; menu_num is flipped by
     * ChangeMenu.
     */
    private Boolean is_activeT=false,isAPP=false,isPOS_Payment=false, menu_num=false;
    private Date last_online_Date;
    /**
     * Created by startInactivityTimer; its finish starts a new sale, and isTimerActive tells
     * button presses whether to restart it or start one.
     */
    private CountDownTimer inactivityTimer;
    private static final long INACTIVITY_DELAY = 60000; // 1 minute in milliseconds
    private boolean isTimerActive = false;
    // Adding an EditText view
    private EditText displayEditText;
    /**
     * One preference file holds the sale log and the chosen language.
     */
    private static final String PREFS_FILE_NAME = "MyAppPrefs";
    /**
     * Index of the next sale log slot; entries are stored under numbered keys.
     */
    private static final String KEY_COUNTER = "counter";
    private static final String TAG = "NFC supported";
    private boolean op_Type;//1 -> top-up, 0 -> withdraw
    private boolean isNetworkOK;
    private boolean isNFCEnabled;
    private NfcAdapter nfcAdapter;
    /**
     * Numeric status codes collected for the info panel and turned into text by
     * convertNumberToText; the same code can be added many times but is shown once.
     */
    private List<Integer> checkStatus = new ArrayList<>();
    private WebView termStatus;
    private String scannedTagId;
    private Numpad numpad;
    /**
     * tag_uid is the hex of the NFC tag id, and empty for QR codes; tag_id is the card id read
     * from the tag or QR code; the POS_saved copies keep the card of a bank payment until its
     * result returns.
     */
    private String tag_uid, tag_id, POS_saved_uid, POS_saved_tid, card_id, card_balance, card_balance2, duser_id, saleStatus;
    /**
     * Tag of the last NDEF tap; a sale answer writes the new balance to it only when its id
     * matches the uid sent.
     */
    private Tag last_tag;
    private QRCodeScannerManager qrCodeScannerManager;
    private DecoratedBarcodeView barcodeScannerView;
    private Runnable mShowAdRunnable; // Variable to hold the Runnable
    private Handler mHandler = new Handler(); // Initialize your Handler
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The queue must exist before getSerialInfo or any other request runs below.
        requestQueue = Volley.newRequestQueue(this);
        // The server gets the language saved by the flags; before any choice it stays "en".
        String savedLanguage = loadLanguagePreference(this);
        // An empty saved value means no language was chosen yet.
        if (!savedLanguage.isEmpty()) appLanguage = savedLanguage;

        // Keeps the screen on while the activity is shown; onPause clears the flag and onResume
        // sets it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Initialize your views
        startScreen = findViewById(R.id.startScreen);
        displayEditText = findViewById(R.id.displayEditText);
        NumPad = findViewById(R.id.NumPad);
        InitMessage = findViewById(R.id.displayMessage);
        StatusDisplay = findViewById(R.id.displayStatusText);
        iconStatus = findViewById(R.id.iconStatus);
        ShowMode = findViewById(R.id.WorkingMode);
        paymentButton= findViewById(R.id.btnPayment);
        withdrawButton= findViewById(R.id.btnWithdraw);
        POSbutton= findViewById(R.id.btnPOS);
        menuButton= findViewById(R.id.btnMenu);
        displayStatusIcon = findViewById(R.id.displayStatusIcon);
        Advert_main= findViewById(R.id.Advert_main);
        adImageView = findViewById(R.id.Advert_main_img);
        PASS_input =  findViewById(R.id.PASS_layout);
        PIN_input =findViewById(R.id.PIN_layout);
        otpView = findViewById(R.id.otp_view);
        otpView_pin = findViewById(R.id.otp_view_pin);
        infoMess = findViewById(R.id.infoMessage);
        LinkStatus = findViewById(R.id.LinkStatus);
        GetUser =findViewById(R.id.GetUser);
        otpViewLink = findViewById(R.id.otp_view_link);
        closeButton=findViewById(R.id.close_button);
        closeButton1=findViewById(R.id.close_button1);
        pin_text=findViewById(R.id.pin_text);
        langEN=findViewById(R.id.icon_lang_en);
        langBG=findViewById(R.id.icon_lang_bg);
        QR_icon=findViewById(R.id.QR_icon);
        Nums_rows=findViewById(R.id.Nums_rows);
        barcodeScannerView = findViewById(R.id.barcode_scanner);

        // Choosing a flag saves the language and recreates the activity, so the new strings and
        // the app_lang parameter both take effect.
        langEN.setOnClickListener(view -> onUserLanguageSelected("en"));
        langBG.setOnClickListener(view -> onUserLanguageSelected("bg"));

        // The scanner opens only when the terminal is active and no scan is running; in dev_mode 0
        // the sale is reset first. A second click stops the scanner and shows the number rows
        // again.
        QR_icon.setOnClickListener(v -> {
            if (!isQRIconClicked && is_activeT) {
                if(dev_mode == 0) NewSale();
                isQRIconClicked = true;
                startQRCodeScanner();
            } else {
            // If already clicked, revert to the default status
            if (qrCodeScannerManager != null) qrCodeScannerManager.stopQRCodeScanner();
            // Restores the number rows that startQRCodeScanner hid for the camera view.
            Nums_rows.setVisibility(View.VISIBLE);
                isQRIconClicked = false;
            }
        });

        termStatus= findViewById(R.id.termStatus);

        // Every finished load, including the status page that updateTermStatus loads, makes the
        // status WebView visible.
        termStatus.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the page is fully loaded, make the WebView visible
                termStatus.setVisibility(View.VISIBLE);
            }
        });
        // Load the initial HTML file from assets
        termStatus.loadUrl("file:///android_asset/connecting.html");
        // An empty bold span clears the mode line, which later shows the card id and balance.
        String css = "<span style='color:white'><b></b></span>";
        ShowMode.setText(Html.fromHtml(css, Html.FROM_HTML_MODE_COMPACT));

        // Hide the starting screen after the animation
        new Handler().postDelayed(() -> {
            // Runs 2 s after creation and fades the start screen out over 1 s; it is removed from
            // layout only when the animation ends.
            if (startScreen != null) {
                Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(1000); // Set the animation duration
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hide the start screen after the animation ends
                        startScreen.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                startScreen.startAnimation(fadeOut);
            }
        }, 2000);

        // Toggles between the numpad and the info panel. Opening the info panel schedules one
        // status query 30 s later; going back cancels it, resets the sale and queries the status
        // at once.
        iconStatus.setOnClickListener(v -> {
            if (NumPad.getVisibility() == View.VISIBLE) {
                NumPad.setVisibility(View.GONE);
                InitMessage.setVisibility(View.VISIBLE);
                iconStatus.setImageResource(R.drawable.ic_close_24dp);

                // Removing first leaves at most one pending retry, so the check below always finds
                // none and posts a fresh one.
                retryHandler.removeCallbacks(serialInfoRetry);
                if (!retryHandler.hasCallbacks(serialInfoRetry)) {
                    retryHandler.postDelayed(serialInfoRetry, default_retry);
                }
            } else {
                retryHandler.removeCallbacks(serialInfoRetry);
                iconStatus.setImageResource(R.drawable.ic_refresh_24dp);
                NewSale();
                getSerialInfo(); // Refresh the terminal status when switching to NumPad
            }
        });
/// keyboard
        numpad = new Numpad(this);
        // The activity is the numpad's listener, so NewSale, MakeFCPayment, MakeBankPayment,
        // ConfirmWithdraw, ChangeMenu and updateDisplayText are the ways a key press can come back
        // here.
        numpad.setNumpadListener(this);

        // Set click listeners for buttons
        Button[] buttons = {findViewById(R.id.btnNewSale), findViewById(R.id.btnDel),
                findViewById(R.id.btnSeven), findViewById(R.id.btnEight),
                findViewById(R.id.btnNine), findViewById(R.id.btnDivide),
                findViewById(R.id.btnFour), findViewById(R.id.btnFive),
                findViewById(R.id.btnSix), findViewById(R.id.btnMultiply),
                findViewById(R.id.btnOne), findViewById(R.id.btnTwo),
                findViewById(R.id.btnThree), findViewById(R.id.btnSubtract),
                findViewById(R.id.btnZero), findViewById(R.id.btnDecimal),
                findViewById(R.id.btnEquals), findViewById(R.id.btnAdd),
                paymentButton,withdrawButton,POSbutton,menuButton};

        // Each press first starts or restarts the 60 s inactivity timer, then hands the button's
        // label text to the numpad, so the label is what the numpad receives.
        for (Button button : buttons) {
            button.setOnClickListener(v -> {
                String buttonText = ((Button) v).getText().toString();
                if(isTimerActive)resetInactivityTimer();
                else startInactivityTimer();

                numpad.buttonPressed(buttonText);
            });
        }

        // Initialize NFC adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Check if NFC is supported and enabled on the device
        Log.d(TAG, "NFC supported: " + (nfcAdapter != null));
        // With NFC present but off, the status panel is drawn at once with NFC shown as disabled.
        if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            updateTermStatus();
        }
        // Set to false both when the device has no NFC and when NFC is off.
        isNFCEnabled =( nfcAdapter != null && nfcAdapter.isEnabled());
        isNetworkOK = isNetworkAvailable();

        // The key is read first because the stored serial number is read with it.
        enc_key = SecureStorageManager.getEncKey(this);
        serialNumber = SecureStorageManager.getSerialNumber(this, enc_key);

        // A missing serial number or key means the device is not linked yet: the link panel asks
        // for a key with 5 allowed attempts, and the terminal stays inactive until the status
        // answer arrives.
        if (serialNumber == null || serialNumber.isEmpty() || enc_key == null || enc_key.isEmpty()) {
            GetUser.setVisibility(View.VISIBLE);
            String css0 = getString(R.string.link_msg1);
            LinkStatus.setText(Html.fromHtml(css0, Html.FROM_HTML_MODE_COMPACT));
            enterKey(5);
            is_activeT =false;
        } else {
            // KeyAssigned makes the status request send isUser 1.
            KeyAssigned=true;
            getSerialInfo(); // serial_id and check if terminal is active
        }

        if(getIntent() != null)processIntent(getIntent());

        // ads
        mShowAdRunnable = () -> {
            // Skipped once the activity is finishing or destroyed, since Glide cannot load into a
            // destroyed activity.
            if (!isFinishing() && !isDestroyed()) {
                // The first ad before any status answer uses the default advert.
                if (userAdvertUrl.isEmpty()) userAdvertUrl = advertUrl;

                Glide.with(this).load(userAdvertUrl).error(R.drawable.advert).into(adImageView);

                Advert_main.setVisibility(View.VISIBLE); // Show the ad layout
                Advert_main.setOnClickListener(v -> {
                    Advert_main.setVisibility(View.GONE); // Hide the ad layout
                    Advert_main.setOnClickListener(null); // Reset the OnClickListener
                });
            }
        };
        // Posted 5 min after start; onUserInteraction and onResume remove and repost it, so the ad
        // appears only after 5 min without touches.
        mHandler.removeCallbacks(mShowAdRunnable);
        mHandler.postDelayed(mShowAdRunnable, 300000); // 5 mins delay

        MaterialButton unlinkButton = findViewById(R.id.unlink_button);

        // Asks for confirmation before getSerialInfo reports the unlink to the server.
        unlinkButton.setOnClickListener(v ->{
            ConfirmUnlink();
        } );
    }


    /**
     * Shows the amount text that the numpad passes in.
     */
    @Override
    public void updateDisplayText(String amt) {
        if (displayEditText != null) {
            displayEditText.setText(amt);
        }
    }

    /**
     * Resets one sale: clears the card fields, the numpad and the app check value, cancels a
     * pending status retry, closes the QR scanner, sets the default price again, and disables all
     * three action buttons until a card check enables them.
     */
    @Override
    public void NewSale() {
        card_balance = "";
        card_balance2 = "";
        card_id = "";
        saleStatus = "";
        SumSale = 0.00;
        isAPP=false;
        tag_chk="";
        numpad.clearInputsWrapper();
        // Starting a sale cancels the status retry; a card request error or the info icon
        // schedules it again.
        retryHandler.removeCallbacks(serialInfoRetry);
        // isQRIconClicked is set true only next to startQRCodeScanner, so the scanner manager
        // exists whenever this branch runs.
        if(isQRIconClicked){
            qrCodeScannerManager.stopQRCodeScanner();
            isQRIconClicked = false;
            Nums_rows.setVisibility(View.VISIBLE);
        }

        // A default of "0.00" leaves the numpad empty; "2.50" prefills 2.5.
        if(!dev_defPrice.isEmpty() && Double.parseDouble(dev_defPrice)>0.00) {
            numpad.setDefaultNumber(Double.parseDouble(dev_defPrice));
        }
        String css = "<span style='color:white'><b></b></span>";
        ShowMode.setText(Html.fromHtml(css, Html.FROM_HTML_MODE_COMPACT));
        String css0 = getString(R.string.msg_waitingFC);
        if(dev_mode ==1) css0 = getString(R.string.msg_payFC);

        // Inactive terminals show the not-available message and error icon in place of the waiting
        // prompt.
        if(!is_activeT) {
            css0 = getString(R.string.msg_FC_NA);
            Glide.with(this)
                    .load(R.drawable.fc_card_error)
                    .into(displayStatusIcon);
        } else
            Glide.with(this)
                .load(R.drawable.fc_check_card)
                .into(displayStatusIcon);
        StatusDisplay.setText(Html.fromHtml(css0, Html.FROM_HTML_MODE_COMPACT));
        paymentButton.setText(R.string.btn_topup);
        withdrawButton.setText(R.string.btn_withdraw);
        POSbutton.setText(R.string.btn_POS);
        paymentButton.setEnabled(false);
        withdrawButton.setEnabled(false);
        POSbutton.setEnabled(false);

        // The inactivity timer is stopped here and starts again after the next card answer or key
        // press.
        stopInactivityTimer();
    }


    @Override
    public void ChangeMenu() {
        // Only flips menu_num and the button label; the numpad reads nothing back from here.
        Log.d("myapp", "menu_num : " + menu_num);
        if(menu_num){
            menuButton.setText("Show Menu");
            menu_num = false;
        } else {
            menuButton.setText("Show Numpad");
            menu_num = true;
        }
    }

    /**
     * Finds an installed payment app by asking the package manager for the package; a
     * NameNotFoundException means it is absent. The result enables the POS button and allows
     * MakeBankPayment.
     */
    public boolean isMyPOSSDKAvailable(Context context){
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.fenlalio.top", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void MakeBankPayment(double ammount){
        // The bank top-up always tops up, so the card request sent after payment carries type 1.
        op_Type = true; //top-up
        if(isQRIconClicked){
            qrCodeScannerManager.stopQRCodeScanner();
            isQRIconClicked = false;
            Nums_rows.setVisibility(View.VISIBLE);
        }
        // Without the payment app the button is turned into a disabled notice instead of starting
        // a payment.
        if(isMyPOSSDKAvailable(this)) {
        if (ammount > 0) {
            // The card and amount are saved because another tap could change tag_uid and tag_id
            // before the payment result returns.
            POS_saved_uid = tag_uid;
            POS_saved_tid = tag_id;
            POS_saved_ammount = ammount;

            // registerPOSInfo hands back the terminal data, and initiatePayment then opens the
            // payment screen with it.
            MyPOSAPI.registerPOSInfo(this, posInfo -> {
                initiatePayment(posInfo, ammount);
            });

        } else {
            // A zero amount only clears the input.
            numpad.clearInputsWrapper();
        }
        } else {
            paymentButton.setText(R.string.no_bank_pos);
            paymentButton.setIconResource(R.drawable.nopos_logo_small);
            paymentButton.setEnabled(false);
        }
    }
/**
 * Opens the bank payment screen with request code 1, which onActivityResult matches. The currency
 * comes from the terminal's currency name through the enum's valueOf, which throws
 * IllegalArgumentException for a name with no matching constant. Each payment gets a random UUID
 * as its foreign id, duser_id as operator code and the card id as reference.
 */
private void initiatePayment(POSInfo posInfo, double amount) {
    posInfo.getTID();
    String curr =posInfo.getCurrencyName();
    posInfo.getMerchantData().getMerchantName();

     MyPOSAPI.openPaymentActivity(MainActivity.this, MyPOSPayment.builder()
             .productAmount(amount)
             .currency(com.fenlalio.glasssdk.Currency.valueOf(curr))
             .foreignTransactionId(UUID.randomUUID().toString())
             .tippingModeEnabled(false)
             .operatorCode(duser_id)
             .reference(tag_id, 1)
             .mastercardSonicBranding(true)
             .visaSensoryBranding(true)
             .printMerchantReceipt(2)
             .printCustomerReceipt(2)
             .eReceiptReceiver(null)
             .build(), 1);
}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the payment screen, is handled here.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK with no data is shown as a cancelled transaction.
                if (data == null) {
                    ShowPaymentStatus(getString(R.string.pos_trans_cnl));
                    return;
                }

                // A missing status extra reads as 3, so it never counts as success.
                int transactionStatus = data.getIntExtra("status", 3);
                ShowPaymentStatus(getString(R.string.pos_trans_result) + transactionStatus);
                // Only status 0 with transaction_approved true credits the card; an unapproved
                // result shows the response code instead.
                if (transactionStatus == 0) {
                    boolean transactionApproved = data.getBooleanExtra("transaction_approved", false);
                    if (transactionApproved) { //status 0: success
                        // With no saved card the bank payment is reported as done, but no card
                        // request is sent.
                        if(Objects.equals(POS_saved_uid, "") || Objects.equals(POS_saved_tid, "")){
                            ShowPaymentStatus(getString(R.string.pos_payment_ok) + "FC Err");
                        } else {
                            // Set before the request so that its parameters send POS_saved_ammount
                            // and is_POS 1; the sale answer clears it and the saved card.
                            isPOS_Payment =true;
                            sendPostRequest(POS_saved_uid, POS_saved_tid, true);
                            // Shown after sendPostRequest so it replaces the card check message
                            // until the server answer arrives.
                            ShowPaymentStatus(getString(R.string.pos_payment_ok));
                        }
                    } else {
                        String code = data.getStringExtra("response_code");
                        ShowPaymentStatus(getString(R.string.pos_payment_err) + code);
                    }
                }
            } else {
                // Handle other result codes such as RESULT_CANCELED
                ShowPaymentStatus(getString(R.string.pos_trans_cnl));
            }
        }
    }

    /**
     * Shows the bank payment state with its label and the payment logo.
     */
    public void ShowPaymentStatus(String status){
        String css=  "<b>"+getString(R.string.pos_status)+" :</b><br/>"+status;
        StatusDisplay.setText(Html.fromHtml(css, Html.FROM_HTML_MODE_COMPACT));
        Glide.with(this)
                .load(R.drawable.mypos_logo)
                .into(displayStatusIcon);
    }

    @Override
    public void MakeFCPayment(double ammount, boolean type, boolean FC_btn){

        // type true means top-up and false withdraw; the choice is also sent as the type
        // parameter.
        op_Type= type; //1 -> top-up, 0 -> withdraw
        isFC_Pay_Clicked=FC_btn;
        SumSale = ammount;
        // Acts only after a card check has filled card_balance and card_id; otherwise the call
        // does nothing, and the numpad keeps its input.
        if(card_balance != null && !card_balance.isEmpty() && card_id != null && !card_id.isEmpty()) {
        // A withdraw with no amount (the Withdraw button) takes the whole card balance; a payment
        // (fixed price, or a second tap with an amount) takes the amount. card_balance must parse
        // as a number here.
        if(!op_Type && ammount == 0) SumSale = Double.parseDouble(card_balance); //withdraw 100%
        // An amount above 1000 is only shown with the over-limit note; no request is sent.
        if(SumSale>1000){ // more 1000 we consider Ex
            if(dev_mode==0) {
                String CardBalDev = "&nbsp;|&nbsp;<b>"+ getString(R.string.msg_Balance)+": </b>" + card_balance + " "+ systemCurrency;
                ShowMode.setText(Html.fromHtml(ShowMode.getText().toString() + CardBalDev, Html.FROM_HTML_MODE_COMPACT));
            }
            String SaleDev = getString(R.string.msg_amount) + ": "+ String.format("%.2f", SumSale) +" "+ systemCurrency;
                SaleDev += "<br/><span style='color:red'>"+getString(R.string.msg_amountEx)+ "</span>";
            StatusDisplay.setText(Html.fromHtml(SaleDev, Html.FROM_HTML_MODE_COMPACT));
        } else if(SumSale>0) {
            // A PIN is asked only for withdrawals from a tapped card; top-ups and cards that came
            // with a check value go straight to the request.
            if(isPIN && !isAPP && !op_Type) {
                NumPad.setVisibility(View.GONE);
                PIN_input.setVisibility(View.VISIBLE);
                otpView_pin.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(otpView_pin, InputMethodManager.SHOW_IMPLICIT);

                // Each call replaces the completion listener, so only the latest PIN prompt sends
                // a request.
                otpView_pin.setOtpCompletionListener(otp -> {
                    // This will be called when the OTP is entered completely
                    PIN_entered = otp;
                    // The field is cleared at once so that the next prompt starts empty; the typed
                    // PIN stays in PIN_entered for the request.
                    otpView_pin.setText("");
                    imm.hideSoftInputFromWindow(otpView_pin.getWindowToken(), 0);
                    PIN_input.setVisibility(View.GONE);
                    NumPad.setVisibility(View.VISIBLE);
                    isFC_Pay_Clicked=true;
                    sendPostRequest(tag_uid, tag_id, true);
                });
            } else {
                    // Sends the sale for the card held in tag_uid and tag_id, with SumSale as
                    // sum_sale.
                    sendPostRequest(tag_uid, tag_id, true);
            }
        }  else if(SumSale==0 && !op_Type){
            sendPostRequest(tag_uid, tag_id, true); //check balance
        }
            // Clearing the numpad does not change the sum sent, because the request reads SumSale.
            numpad.clearInputsWrapper();
        }
    }

    /**
     * Queries the terminal's status and settings, applies them to the screen, stores a new link,
     * and keeps retrying every 30 s while the terminal is inactive, errors or cannot be reached.
     */
    private void getSerialInfo(){ //check machine status and load user advert
        // A finishing activity starts no new query, which ends the retry chain.
        if(isFinishing()  || isDestroyed()) return;

        executor.execute(() -> {
            // Runs on the executor thread, so the network flag is fresh when updateTermStatus
            // reads it in the answer.
            isNetworkOK = isNetworkAvailable();
            // Status codes are rebuilt by each status query. The card request paths add to the
            // same list until the next query. The list is only touched on the UI thread.
            runOnUiThread(checkStatus::clear);
            // The answer and error handlers both move their work to the UI thread, where the views
            // and checkStatus are touched.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, assignUrl,
                    response -> runOnUiThread(() -> {
                        Log.d("myapp", "Server response received");
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // These fields are replaced even when the answer carries an error.
                            serialNumber = jsonResponse.optString("serial_id", "");
                            enc_key = jsonResponse.optString("enc_key", "");
                            duser_id = jsonResponse.optString("user", "");
                            is_activeT = jsonResponse.optInt("active", 0) == 1;
                            // An empty name shows "None"; a longer one is cut to 20 characters, so
                            // "Entrance desk number four" becomes "Entrance desk number".
                            terminalName = jsonResponse.optString("name", "").isEmpty()? "None": jsonResponse.optString("name", "").substring(0, Math.min(jsonResponse.optString("name", "").length(), 20));
                            is_error = jsonResponse.optString("error", "");
                            systemCurrency = jsonResponse.optString("sys_cur", "");
                            dev_mode = jsonResponse.optInt("dev_mode", 0);
                            lock_dev = jsonResponse.optInt("lock_dev", 0);
                            cash_opt = jsonResponse.optInt("cash_opt", 0);
                            // A string that does not parse as a number makes the parseDouble calls
                            // below throw NumberFormatException.
                            dev_defPrice = jsonResponse.optString("def_price", "0.00");

                            // With no user the ad image keeps its current source.
                            if (!duser_id.isEmpty()) {
                                // advertUrl without ".gif", then the user: user "u7" turns the
                                // file name advertCD.gif into advertCDu7.gif.
                                userAdvertUrl = advertUrl.substring(0, advertUrl.length() - 4) + duser_id + ".gif";

                                Glide.with(this).load(userAdvertUrl).error(R.drawable.fc_logo).into(adImageView);
                            }


                            // Mode 1 charges the default price, so without a positive price the
                            // terminal falls back to mode 0; for example def_price "0.00" turns
                            // dev_mode 1 into 0. An NFC adapter that is missing or off then forces
                            // the terminal inactive, whatever the server says.
                            if (dev_mode == 1 && (dev_defPrice.isEmpty() || Double.parseDouble(dev_defPrice)<=0.00)){
                                dev_mode = 0;
                            }
                            //force disable
                            if (nfcAdapter == null || !nfcAdapter.isEnabled()) is_activeT=false;

                            // Only an answer without an error stores the serial and key, so a
                            // rejected device keeps its last stored link.
                            if(is_error.isEmpty()){
                                // The value "renew" keeps the stored key in place of one from the
                                // answer, and nothing is stored then.
                                if(enc_key.equals("renew")){
                                    enc_key = SecureStorageManager.getEncKey(this);
                                } else
                                {
                                SecureStorageManager.storeSerialNumber(this, serialNumber, enc_key);
                                SecureStorageManager.storeEncKey(this, enc_key);
                                }
                            } else {
                                // An error also shows as the terminal name in the status table and
                                // adds code 1.
                                is_activeT=false;
                                terminalName=is_error;
                                checkStatus.add(1);
                            }

                            // Active: the numpad and waiting prompt are shown, the password is
                            // asked once per run, and the retry is cancelled.
                            if(is_activeT) {
                                InitMessage.setVisibility(View.GONE);
                                NumPad.setVisibility(View.VISIBLE);
                                
                                String css0 = getString(R.string.msg_waitingFC);
                                if(dev_mode ==1) css0 = getString(R.string.msg_payFC);

                                Glide.with(this)
                                        .load(R.drawable.fc_check_card)
                                        .into(displayStatusIcon);
                                StatusDisplay.setText(Html.fromHtml(css0, Html.FROM_HTML_MODE_COMPACT));
                                // Reapplied on each refresh, so a price changed on the server
                                // reaches the numpad without a new sale.
                                if(!dev_defPrice.isEmpty() && Double.parseDouble(dev_defPrice)>0.00) {
                                    numpad.setDefaultNumber(Double.parseDouble(dev_defPrice));
                                }
                                // okPass stays true after an accepted password, so later refreshes
                                // do not ask again.
                                if(!okPass) {
                                    enterPass(5);//requires pass
                                }
                                retryHandler.removeCallbacks(serialInfoRetry);
                                iconStatus.setImageResource(R.drawable.ic_info_24dp);
                            } else {
                                // Inactive: code 10 is added, the action buttons are disabled, and
                                // the query repeats after 30 s.
                                checkStatus.add(10);
                                iconStatus.setVisibility(View.VISIBLE);
                                InitMessage.setVisibility(View.GONE);
                                NumPad.setVisibility(View.VISIBLE);

                                String css0 = getString(R.string.msg_FC_NA);
                                paymentButton.setEnabled(false);
                                withdrawButton.setEnabled(false);
                                POSbutton.setEnabled(false);
                                Glide.with(this)
                                        .load(R.drawable.fc_card_error)
                                        .into(displayStatusIcon);
                                StatusDisplay.setText(Html.fromHtml(css0, Html.FROM_HTML_MODE_COMPACT));

                                // Removing first keeps a single pending retry, so the check below
                                // always finds none and posts it.
                                retryHandler.removeCallbacks(serialInfoRetry);
                                if (!retryHandler.hasCallbacks(serialInfoRetry)) {
                                    retryHandler.postDelayed(serialInfoRetry, default_retry);
                                }
                            }
                            // Redraws the status table and info text from the values just set.
                            updateTermStatus();

                        } catch (JSONException e) {
                            // An answer that is not JSON leaves the screen and fields from before
                            // and only schedules another query.
                            e.printStackTrace();
                            // An answer that is no JSON is retried like a failed query.
                            retryHandler.removeCallbacks(serialInfoRetry);
                            retryHandler.postDelayed(serialInfoRetry, default_retry);
                        }
                    }), error -> runOnUiThread(() -> {
                // Handle error
                Log.e("myapp", "Error: " + error.toString());
                // The error path runs only after the retry policy below has given up; the terminal
                // then counts as inactive and code 2 is added.
                is_activeT =false;
                InitMessage.setVisibility(View.GONE);
                NumPad.setVisibility(View.VISIBLE);
                String css0 = getString(R.string.msg_waitingFC);
                if(dev_mode ==1) css0 = getString(R.string.msg_payFC);
                if(!is_activeT) {
                    css0 = getString(R.string.msg_FC_NA);
                    Glide.with(this)
                            .load(R.drawable.fc_card_error)
                            .into(displayStatusIcon);
                } else
                    Glide.with(this)
                            .load(R.drawable.fc_check_card)
                            .into(displayStatusIcon);
                StatusDisplay.setText(Html.fromHtml(css0, Html.FROM_HTML_MODE_COMPACT));

                // Code 2 makes the info panel show the error text for a failed status query.
                checkStatus.add(2);
                updateTermStatus();

                retryHandler.removeCallbacks(serialInfoRetry);
                if (!retryHandler.hasCallbacks(serialInfoRetry)) {
                    retryHandler.postDelayed(serialInfoRetry,  default_retry);
                }
            })) {
                // The checksum is fixed when the request object is built, from the serial and key
                // held at that moment, even though getParams runs later.
                // Generate the checksum
                final String checksum = SecureStorageManager.generateSHA256Checksum(serialNumber + enc_key);

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    // isUser is 1 once a key was accepted or was stored at start.
                    params.put("serial_id", serialNumber);
                    params.put("isUser", String.valueOf(KeyAssigned ? 1 : 0));
                    // unLink is 1 only after the unlink dialog has been confirmed.
                    params.put("unLink", String.valueOf(unLink ? 1 : 0));
                    params.put("chk", checksum);
                    params.put("app_lang", appLanguage);

                    return params;
                }
            };

            // Set the retry policy with a 10-second timeout and 12 retries, each timeout 1.2 times
            // the one before
            int timeoutMs = 10000;
            int maxRetries = 12;
            float backoffMultiplier = 0.2f;
            // Volley grows each attempt's timeout by the multiplier times the current timeout: 10
            // s, then 12 s, then 14.4 s, for up to 12 retries, about 8 minutes in all before the
            // error handler runs.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(timeoutMs, maxRetries, backoffMultiplier);
            // With 12 retries, the error handler and its 30 s retry run only after every attempt
            // has timed out.
            stringRequest.setRetryPolicy(policy);

            // The request is only queued here; Volley sends it on its own threads and answers on
            // the UI thread.
            requestQueue.add(stringRequest);
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The foreground dispatch set up in onResume delivers taps through onNewIntent.
        super.onNewIntent(intent);
        // Foreground dispatch delivers each tapped card here.
        processIntent(intent);
    }

    /**
     * Handles a card tap while the terminal is active: it reads the card id and the encrypted
     * balance from the tag, then either pays with the amount on the numpad or sends a card check.
     * A second NDEF record supplies the app check value.
     */
    private void processIntent(Intent intent) {
        // Taps are ignored while the terminal is inactive, so no card request goes out before a
        // status answer has made it active.
        if (is_activeT) {
            isAPP = false;
            String action = intent.getAction();
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                last_tag= tag;
                if (tag != null) {


                // The tag's own id bytes as hex are sent as UID and later tell whether the tapped
                // tag may be written.
                final String uid = bytesToHexString(tag.getId());
                final String tagIdString = readNfcTag(tag);
                // tag_id and tag_uid are set before any request, because MakeFCPayment and the PIN
                // prompt later send these fields and not the local values.
                tag_id = tagIdString;
                tag_uid =uid;
                // A tag that cannot be read as NDEF returns a null id and no request is sent.
                if (tagIdString != null) {
                    // A second tap of the card just checked, while the numpad holds an amount,
                    // pays that amount as a withdraw with type false.
                    if(Objects.equals(card_id, tagIdString) && numpad.getAmount()>0  && !isAPP) { //payment
                        MakeFCPayment(numpad.getAmount(), false,false);
                    }
                    else {
                        // In mode 0 a new card starts from an empty numpad or the default price;
                        // mode 1 keeps the amount so it can be charged.
                        if(dev_mode==0) {
                        numpad.clearInputsWrapper();
                            if (!dev_defPrice.isEmpty() && Double.parseDouble(dev_defPrice) > 0.00) {
                                numpad.setDefaultNumber(Double.parseDouble(dev_defPrice));
                            }
                        }
                        // A new card needs its own PIN, so the old one is dropped before the
                        // request reads it.
                        PIN_entered = "";
                        retryHandler.removeCallbacks(serialInfoRetry);
                        // In mode 1 a tap with no amount sends nothing; with an amount the check
                        // answer goes on to the payment itself.
                        if (dev_mode == 0 || numpad.getAmount() > 0) sendPostRequest(uid, tagIdString, false);
                    }
                }

                // The message extras are read after the request is handed to the executor, so
                // isAPP and tag_chk set here may or may not reach that request's parameters.
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (rawMsgs != null) {
                    NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                    for (int i = 0; i < rawMsgs.length; i++) {
                        msgs[i] = (NdefMessage) rawMsgs[i];
                    }
                    // Only the first message is used; the check value is its second record.
                    NdefRecord[] records = msgs[0].getRecords();
                    // Process according to your NFC tag records' structure.
                    if (records.length>1) {
                        NdefRecord record = records[1];
                        String payload = new String(record.getPayload());
                        // In a text record with a two-letter language code, the status byte and
                        // the code fill the first three characters, so the rest is the text.
                        tag_chk = payload.substring(3);
                        isAPP = true;
                    }
                }
                } else {
                    Log.d("NFC :", "tag is null");
                }
            }
        }
    }

    /**
     * Reads the first NDEF record as "id|encrypted balance". It sets card_balance2 from the second
     * part, decrypted with the company name string, and returns the id cut to its last 6
     * characters, or null when the tag has no NDEF, cannot be read or holds no records.
     */
    private String readNfcTag(Tag tag) {
        String tagId = null;

        // Ndef.get returns null for a tag without NDEF support, which leaves the id null.
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();

                NdefMessage ndefMessage = ndef.getNdefMessage();
                NdefRecord[] records = ndefMessage.getRecords();
                if (records.length > 0) {
                    NdefRecord record = records[0];
                    // The payload of a text record begins with its status byte and language code,
                    // so these end up at the front of the first part.
                    String recordPayload = new String(record.getPayload(), StandardCharsets.UTF_8);

                    // Splitting at the bar gives the id and, when present, the encrypted balance;
                    // more parts are ignored.
                    String[] parts = recordPayload.split("\\|");
                    if (parts.length > 0) {
                        tagId = parts[0];
                        if (parts.length > 1) {
                            // A card without a second part clears card_balance2, so no older
                            // card's balance is shown.
                            card_balance2 = SecureStorageManager.decryptCard(parts[1], getString(R.string.company_name));
                        } else card_balance2 = "";

                        // Keeping the last six characters also drops the record's status byte and
                        // language code: a payload of the status byte, "en" and "CARD01" is 9
                        // characters and gives "CARD01".
                        if (tagId.length() > 6) tagId = tagId.substring(Math.max(0, tagId.length() - 6));
                    }
                }

            } catch (Exception e) {
                Log.e("NFC Read Error", e.toString());
            } finally {
                try {
                    ndef.close();
                } catch (IOException e) {
                    Log.e("NFC Close Error", e.toString());
                }
            }
        }

        // Read and close failures are only logged, so any failure before the id was taken returns
        // null.
        return tagId;
    }

/**
 * Replaces the tag's NDEF message with one text record "ID|encrypted balance", then reads it back
 * and compares the text. It returns true only when the write succeeded and the read-back record is
 * a text record holding exactly that text.
 */
private boolean save_Sale_2card(String ID, String balance, Tag tag) {
    boolean isDone = false;

    // Encrypt the balance using SecureStorageManager
    String encryptedData = SecureStorageManager.encryptCard(balance, getString(R.string.company_name));

    // Create the NDEF message with the encrypted data
    NdefRecord originalRecord = NdefRecord.createTextRecord("en", ID + "|" + encryptedData);
    // A tag without NDEF support is not written and gives false.
    Ndef ndef = Ndef.get(tag);
    if (ndef != null) {
        try {
            ndef.connect();
            // The new message holds only this record, so any second record with a check value is
            // removed by the write.
            NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{originalRecord});
            // Attempt to write to the card
            ndef.writeNdefMessage(ndefMessage);
            // Set as soon as the write returns, and set back to false by any failed check or
            // exception that follows.
            isDone = true;
            // Read back and verify the written data
            NdefMessage readBackMessage = ndef.getNdefMessage();
            NdefRecord[] records = readBackMessage.getRecords();
            if (records.length > 0) {
                NdefRecord record = records[0];
                byte[] payload = record.getPayload();
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    // The status byte's low bits hold the language code length; for "en" it is 2,
                    // so the text starts at index 3.
                    int languageCodeLength = payload[0] & 0xFF;
                    String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, StandardCharsets.UTF_8);
                    // The text must match both parts and the separator exactly, or the write
                    // counts as failed.
                    if (!text.equals(ID + "|" + encryptedData)) {
                        Log.e("NFC Write Error", "Record at index 0 not written correctly");
                        isDone = false;
                    } else {
                        Log.d("NFC Write", "Record at index 0 written successfully");
                    }
                } else {
                    Log.e("NFC Write Error", "Record at index 0 is not a text record");
                    isDone = false;
                }
            } else {
                Log.e("NFC Write Error", "Record at index 0 not found in read-back message");
                isDone = false;
            }
        } catch (Exception e) {
            Log.e("NFC Read Error 2", e.toString());
            isDone = false;
        } finally {
            try {
                ndef.close();
            } catch (IOException e) {
                Log.e("NFC Close Error", e.toString());
            }
        }
    }

    // False when the tag has no NDEF, the write throws, or the read-back does not match.
    return isDone;
}

    /**
     * Writes the new balance to the tapped card, trying at once and then every second on the main
     * thread while a non-cancellable dialog asks for another tap. A successful write closes the
     * dialog; Cancel removes all pending tries of this handler, which is created anew for each
     * call.
     */
    void attemptSaveToCard(String ID, String balance, Tag tag) {
        // Create a handler to delay retry attempts
        Handler handler = new Handler(Looper.getMainLooper());

        // Create the alert dialog to show status
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage("Card update failed. Tap the card again...")
                .setCancelable(false)
                .setNegativeButton("Cancel", (dialog, id) -> {
                    // Stop retries and close the dialog when cancel is clicked
                    handler.removeCallbacksAndMessages(null);
                    dialog.cancel();
                })
                .create();

        // Runnable to retry the card save operation every second
        Runnable retrySaveRunnable = new Runnable() {
            @Override
            public void run() {
                // The first try runs right after the dialog is shown, so a card still on the
                // reader is written and the dialog closes at once.
                if (save_Sale_2card(ID, balance, tag)) {
                    // If save is successful, stop retrying and dismiss the dialog
                    alertDialog.dismiss(); // Close the alert dialog
                } else {
                    // If not successful, keep trying, but only if the dialog is still showing
                    if (alertDialog.isShowing()) {
                        // Retries continue only while the dialog is still showing, so they end
                        // once Cancel has closed it.
                        handler.postDelayed(this, 1000); // Retry after 1 second
                    }
                }
            }
        };

        // Show the alert dialog and start retry logic
        alertDialog.show();
        // Posting the runnable puts the first try after the dialog has been shown.
        handler.post(retrySaveRunnable); // Start retrying
    }

    /**
     * Two uppercase hex digits per byte, so the bytes 0x04 and 0xA1 become "04A1".
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }


    /**
     * Sends a card check (isSale_2Data false) or a sale (true) for card id and tag uid, then
     * applies the JSON answer: it disables on errors, shows the balance and enables the buttons
     * after a check, or logs the sale and writes the new balance back to the card after a sale. A
     * failed request puts the terminal back into status polling.
     */
    private void sendPostRequest(final String uid, final String id, Boolean isSale_2Data) {

        // Shown at once, before the request is even queued, and replaced when the answer arrives.
        String css0 = "<span style='color:lime'>" + getString(R.string.msg_check_card) + "</span>";
        StatusDisplay.setText(Html.fromHtml(css0, Html.FROM_HTML_MODE_COMPACT));
        Glide.with(this)
                .load(R.drawable.card)
                .into(displayStatusIcon);

        // Parameters are read when Volley sends the request, so the field values used are those at
        // that moment.
        executor.execute(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> runOnUiThread(() -> {
                        // Handle the response from the server
                        Log.d("myapp", "Server response: " + response);

                        // Any answer containing "ERR" counts as a failed request with code 3, even
                        // if it is JSON.
                        if (response.contains("ERR")) {
                            String cssErr = "<span style='color:red'>" + getString(R.string.msg_procc_err) + "</span>";
                            StatusDisplay.setText(Html.fromHtml(cssErr, Html.FROM_HTML_MODE_COMPACT));
                            Glide.with(this)
                                    .load(R.drawable.fc_card_error)
                                    .into(displayStatusIcon);

                            startInactivityTimer();

                            checkStatus.add(3);
                            updateTermStatus();

                        } else {
                            // Parse the JSON response
                            try {
                                //"active": yes? 1:0
                                JSONObject jsonResponse = new JSONObject(response);
                                // A card answer can also switch the terminal off; the next card
                                // requests then stop and only a status query turns it on again.
                                is_activeT = jsonResponse.optInt("active", 0) == 1;
                                card_balance = jsonResponse.optString("balance", "");
                                String encryptedCardId = jsonResponse.optString("card_id", "");
                                // sale_ok and isPIN are replaced by each answer, including plain
                                // checks.
                                sale_ok = jsonResponse.optInt("sale_ok", 0) == 1;

                                saleStatus = jsonResponse.optString("status", "");
                                user_lock = jsonResponse.optInt("isLock", 0);
                                isPIN = jsonResponse.optInt("isPIN", 0) == 1;
                                card_max_price = jsonResponse.optString("max_price", "");
                                // Set just before the sale branch, so each successful sale prunes
                                // month-old logs and then logs itself.
                                sys_comm=564;
                                // The card id comes back encrypted with the link key; it must
                                // decrypt to the id sent, or the answer is shown as a card error.
                                card_id =SecureStorageManager.decryptString(encryptedCardId,enc_key);
                                // A disabled terminal shows code 6 and the device error icon, and
                                // keeps all three buttons off.
                                if (!is_activeT) {
                                    //device is disabled
                                    checkStatus.add(6);
                                    updateTermStatus();
                                    // msg_Tdis
                                    String css00 = "<span style='color:red'>" + getString(R.string.msg_Tdis) + "</span>";
                                    Glide.with(this)
                                            .load(R.drawable.device_error)
                                            .into(displayStatusIcon);
                                    StatusDisplay.setText(Html.fromHtml(css00, Html.FROM_HTML_MODE_COMPACT));
                                    paymentButton.setEnabled(false);
                                    withdrawButton.setEnabled(false);
                                    POSbutton.setEnabled(false);
                                    startInactivityTimer();
                                } else {
                                    if(card_id != null && !card_id.isEmpty() && card_id.equals(id)){
                                        // Sales go through this branch; checks show the card or,
                                        // in mode 1, go on to the payment.
                                        if (isSale_2Data) {
                                            // A refused sale adds code 4 and shows the server's
                                            // status text.
                                            if (sale_ok) {
                                                String css1 = "<b>"+ getString(R.string.msg_amount)+": </b>" + String.format("%.2f", SumSale)+" "+ systemCurrency;
                                                // After a bank payment the shown amount is the POS
                                                // amount, since SumSale is not set by that path.
                                                if(isPOS_Payment) css1 =  "<b>"+ getString(R.string.msg_amount)+": </b>" + String.format("%.2f", POS_saved_ammount) + " "+systemCurrency;
                                                // Mode 0 shows the new balance and mode 1 shows the
                                                // card id.
                                                if(dev_mode==0) css1 += "<br/><b>"+ getString(R.string.msg_newBalance)+": </b>" + card_balance + " "+ systemCurrency;
                                                else css1 += "<br/><b>"+ getString(R.string.msg_app_name)+" : " + card_id+"</b>";
                                                StatusDisplay.setText(Html.fromHtml(css1, Html.FROM_HTML_MODE_COMPACT));
                                                Glide.with(this)
                                                        .load(R.drawable.paid)
                                                        .into(displayStatusIcon);

                                                // The log gets the POS amount after a bank payment
                                                // and SumSale otherwise, and log_SaleInfo marks
                                                // withdrawals with a minus sign.
                                                if(sys_comm == 564) {
                                                    clearLogSales(false);// clear last month logs
                                                    log_SaleInfo(id, String.valueOf(isPOS_Payment ? POS_saved_ammount : SumSale));  // log Payments
                                                } else if (sys_comm==335) {
                                                    clearLogSales(true);// clear all logs
                                                }

                                                // A tapped card gets its new balance written back.
                                                if (last_tag != null && uid.equals(bytesToHexString(last_tag.getId()))) attemptSaveToCard(id, card_balance, last_tag);

                                                // The buttons show done and stay disabled until
                                                // NewSale, so one tap cannot start a second sale.
                                                SumSale = 0.0;
                                                numpad.clearInputsWrapper();
                                                // All three buttons get the same done label.
                                                paymentButton.setText(R.string.btn_done);
                                                paymentButton.setEnabled(false);
                                                withdrawButton.setText(R.string.btn_done);
                                                withdrawButton.setEnabled(false);
                                                POSbutton.setText(R.string.btn_done);
                                                POSbutton.setEnabled(false);
                                            } else {
                                                checkStatus.add(4);
                                                updateTermStatus();

                                                String css00 = "<b>" + getString(R.string.msg_card_p_err) + "</b><br/>" + saleStatus;
                                                StatusDisplay.setText(Html.fromHtml(css00, Html.FROM_HTML_MODE_COMPACT));
                                                Glide.with(this)
                                                        .load(R.drawable.fc_card_error)
                                                        .into(displayStatusIcon);
                                                paymentButton.setEnabled(false);
                                                withdrawButton.setEnabled(false);
                                                POSbutton.setEnabled(false);
                                            }
                                            // Bank payment data is cleared after every sale
                                            // answer, accepted or refused, so later requests send
                                            // SumSale again.
                                            isPOS_Payment = false;
                                            POS_saved_uid="";
                                            POS_saved_tid="";
                                            POS_saved_ammount=0;
                                        } else {//check only
                                            // isLock 2 marks the card as not accepted; the status
                                            // text it sets disables the buttons in mode 0.
                                            if(user_lock==2 ) {
                                                saleStatus = "<span style='color:red'>"+getString(R.string.msg_card_not_acc) + "</span>";
                                                card_balance = "";
                                                card_balance2 = "";
                                                Glide.with(this)
                                                        .load(R.drawable.fc_card_error)
                                                        .into(displayStatusIcon);

                                            }
                                            // Mode 0 shows the card id, both balances and any
                                            // status text, and enables the buttons only when the
                                            // status text is empty. Mode 1 sends the numpad amount
                                            // straight to MakeFCPayment with op_Type as last set,
                                            // which is false, a withdraw, until a top-up sets it.
                                            if(dev_mode==0) {
                                                String css5 = "<span style='color:white'><b>" + getString(R.string.msg_app_name) + " : " + card_id + "</b></span>";
                                                ShowMode.setText(Html.fromHtml(css5, Html.FROM_HTML_MODE_COMPACT));
                                                String CardBalDev = "";
                                                if (!card_balance.isEmpty()) CardBalDev = "<b>" + getString(R.string.msg_Balance) + ": </b>" + card_balance + " " + systemCurrency;
                                                if (!card_balance2.isEmpty()) CardBalDev += "<br><b>" + getString(R.string.msg_Balance2) + ": </b>" + card_balance2 + " " + systemCurrency;
                                                CardBalDev +=saleStatus;

                                                StatusDisplay.setText(Html.fromHtml(CardBalDev, Html.FROM_HTML_MODE_COMPACT));
                                                // A non-empty status disables all three buttons and
                                                // adds code 5.
                                                if (!saleStatus.isEmpty()) {
                                                    paymentButton.setEnabled(false);
                                                    withdrawButton.setEnabled(false);
                                                    POSbutton.setEnabled(false);
                                                    checkStatus.add(5);
                                                    updateTermStatus();
                                                } else {
                                                    paymentButton.setText(R.string.btn_topup);
                                                    withdrawButton.setText(R.string.btn_withdraw);
                                                    POSbutton.setText(R.string.btn_POS);
                                                    paymentButton.setEnabled(true);
                                                    // Withdraw is enabled only for a balance above zero
                                                    // and cash_opt 1; card_balance must parse as a
                                                    // number here.
                                                    if(Double.parseDouble(card_balance)>0.0) withdrawButton.setEnabled(cash_opt == 1);
                                                    // The POS button depends on the payment app being
                                                    // installed.
                                                    POSbutton.setEnabled(isMyPOSSDKAvailable(this));
                                                }
                                            } else
                                            MakeFCPayment(numpad.getAmount(), op_Type,false);

                                        }
                                        // Any answer for the matching card starts the 60 s timer,
                                        // after which an untouched screen returns to a new sale.
                                        startInactivityTimer();
                                    } else {
                                        // The decrypted id does not match the card sent, so code 5
                                        // is added and the buttons are disabled.
                                        String css0b = "<span style='color:red'>"+ getString(R.string.msg_card_err)+" !</span>";
                                        StatusDisplay.setText(Html.fromHtml(css0b, Html.FROM_HTML_MODE_COMPACT));
                                        Glide.with(this)
                                                .load(R.drawable.fc_card_error)
                                                .into(displayStatusIcon);

                                        checkStatus.add(5);
                                        updateTermStatus();
                                        paymentButton.setEnabled(false);
                                        withdrawButton.setEnabled(false);
                                        POSbutton.setEnabled(false);
                                        startInactivityTimer();
                                    }
                                }
                            } catch (JSONException e) {
                                // An answer that is neither "ERR" nor JSON leaves the check
                                // message on screen.
                                e.printStackTrace();
                            }
                        }

                    }), e -> runOnUiThread(() -> {
                // Handle error
                Log.e("myapp", "Error: " + e.toString());

                        // A failed card request sets the terminal inactive, adds code 7, resets
                        // the sale, shows the info panel and queries the status again.
                        is_activeT =false;

                        checkStatus.add(7);
                        updateTermStatus();
                        // NewSale cancels any pending status retry before getSerialInfo starts a
                        // new query.
                        NewSale();
                        NumPad.setVisibility(View.GONE);
                        InitMessage.setVisibility(View.VISIBLE);
                getSerialInfo();
            })) {
                // Generate the checksum
                final String checksum = SecureStorageManager.generateSHA256Checksum(serialNumber + enc_key);

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The id and uid are encrypted with the link key and URL-encoded here; Volley
                    // form-encodes the body once more, so after decoding the form the server gets
                    // the URL-encoded text.
                    final String encId = SecureStorageManager.encryptString(id, enc_key);
                    try {
                        params.put("card_id", URLEncoder.encode(encId, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    final String encuid = SecureStorageManager.encryptString(uid, enc_key);
                    try {
                        params.put("UID", URLEncoder.encode(encuid, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    // Serial number and checksum identify the terminal, as in the status query.
                    params.put("serial_id", serialNumber);
                    params.put("chk", checksum);
                    params.put("app_lang", appLanguage);

                    // op_Type is sent for checks as well, with its last value.
                    params.put("type", op_Type ? "1":"0"); //1 -> top-up, 0 -> withdraw
                    // sum_sale and is_POS are sent only for sales; with isPOS_Payment the bank
                    // amount replaces SumSale.
                    if(isSale_2Data){
                        if(isPOS_Payment) params.put("sum_sale", String.valueOf(POS_saved_ammount));
                        else params.put("sum_sale", String.valueOf(SumSale));
                        params.put("is_POS", isPOS_Payment? "1":"0");
                    }
                    // The check value goes only with cards from the app or QR path.
                    if(isAPP){
                        params.put("app_chk", tag_chk);
                    }
                    // The PIN is sent only for a withdraw, in encrypted form. PIN_entered keeps the
                    // typed PIN, so a retry of the request encrypts the same PIN.
                    if (!PIN_entered.isEmpty() && !op_Type) {
                        String encPIN = SecureStorageManager.encryptString(PIN_entered, enc_key);
                        try {
                            params.put("PIN", URLEncoder.encode(encPIN, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }

                    }
                    return params;
                }
            };

            requestQueue.add(stringRequest);
        });
    }

    @Override
    protected void onPause() {
        // Foreground dispatch must be off while the activity is paused; onResume turns it on
        // again.
        super.onPause();
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        // The screen may turn off while the activity is in the background.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Remove callbacks to prevent memory leaks and unnecessary execution
        mHandler.removeCallbacks(mShowAdRunnable);
        if (qrCodeScannerManager != null) qrCodeScannerManager.onPause();
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and after every return, so the NFC prompt and the dispatch setup
        // repeat each time.
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (nfcAdapter != null) {
            // NFC that is off shows the settings dialog again on every resume and redraws the
            // status table.
            if (!nfcAdapter.isEnabled()) {
                showNFCEnableDialog();
                updateTermStatus();
            }
            // SINGLE_TOP brings taps back to this instance through onNewIntent instead of starting
            // a new activity.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The NFC service adds the tag extras to this PendingIntent, so it has to be mutable.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Only NDEF-discovered taps of any MIME type reach the activity while it is in front.
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*"); // Accept all MIME types
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }

            IntentFilter[] intentFilter = new IntentFilter[]{ndef};
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilter, null);


        }

        // Ensure the ad immediately disappears
        if (Advert_main != null) {
            // The ad is hidden on every return, and its 5 min delay starts again.
            Advert_main.setVisibility(View.GONE);
        }

        mHandler.removeCallbacks(mShowAdRunnable);
        mHandler.postDelayed(mShowAdRunnable, 300000); // 5 mins delay
        if (qrCodeScannerManager != null) qrCodeScannerManager.onResume();
    }

    @Override
    public void onUserInteraction() {
        // Every touch hides the ad and pushes the next one 5 min further out.
        super.onUserInteraction();

        // Make sure the ad hides when the user interacts with the screen
        Advert_main.setVisibility(View.GONE);
        mHandler.removeCallbacks(mShowAdRunnable);
        mHandler.postDelayed(mShowAdRunnable, 300000); // 5 mins delay
    }

    /**
     * Returns true when the active network uses Wi-Fi, cellular or Ethernet; whether the server
     * can be reached is not tested.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                // A network that has no capabilities counts as unavailable.
                return networkCapabilities != null &&
                        (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        }
        return false;
    }

/**
 * Called by checkKey with the key result.
 */
public interface CheckKeyCallback {
    void onResult(boolean result);
}
    /**
     * Called by checkPass with the password result.
     */
    public interface CheckPassCallback {
        void onResult(boolean result);
    }

    /**
     * wrongKeyLimit is passed on to checkKey.
     */
    private void enterKey(int wrongKeyLimit) {
        // Shows the link panel and keyboard; a completed key goes to checkKey, and an accepted key
        // marks the device as linked and starts the status query.
        GetUser.setVisibility(View.VISIBLE);
        otpViewLink.requestFocus();

        InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(otpViewLink, InputMethodManager.SHOW_IMPLICIT);

        // Each call replaces the listener, so the latest prompt handles the next key.
        otpViewLink.setOtpCompletionListener(otp -> {
            // This will be called when the OTP is entered completely
            PIN_entered = otp.toUpperCase();
            otpViewLink.setText("");
            imm.hideSoftInputFromWindow(otpViewLink.getWindowToken(), 0);

            // Perform the asynchronous check and handle the result in the callback
            checkKey(wrongKeyLimit, result -> {
                if (result) {
                    KeyAssigned = true;
                    getSerialInfo();
                } else {
                    // A false result comes only with a limit of 0 or less; the counter resets and
                    // the panel closes.
                    incorrectAttempts=0;
                    GetUser.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Sends the typed key as serial_id with isUser 0. An okKey answer stores the returned serial
     * and key and calls back with true; a wrong key counts an attempt and either asks again or, at
     * the limit, locks the field and offers only closing the app.
     */
    private void checkKey(int wrongKeyLimit, final CheckKeyCallback callback) {
    executor.submit(() -> {
        // The answer handlers run on the UI thread, where Volley delivers them, and the UI part is
        // posted there once more.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, assignUrl,
                response -> {
                    // Handle the response from the server
                    Log.d("myapp", "Server response received");

                    // Parse the JSON response
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // These fields are replaced from the answer before okKey is checked, so a
                        // wrong-key answer changes them in memory too, though only an accepted key
                        // stores them.
                        serialNumber = jsonResponse.optString("serial_id", "");
                        enc_key = jsonResponse.optString("enc_key", "");
                        is_error = jsonResponse.optString("error", "");
                        okKey = jsonResponse.optInt("okKey", 0) == 1;
                        runOnUiThread(() -> {
                            if (!okKey) {
                                // The counter is shared with password entry and reset when a key
                                // is accepted.
                                incorrectAttempts++;
                                // With a limit of 5 the fifth wrong key locks input; a limit of 0
                                // or less never locks.
                                if (incorrectAttempts >= wrongKeyLimit && wrongKeyLimit > 0) {
                                    otpViewLink.setEnabled(false);
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(otpViewLink.getWindowToken(), 0);
                                    LinkStatus.setText(getString(R.string.pin_incK_msg1) + wrongKeyLimit + getString(R.string.pin_incK_msg2));
                                    closeButton.setVisibility(View.VISIBLE);
                                    // finishAffinity closes this activity and those below it in
                                    // the task.
                                    closeButton.setOnClickListener(v -> finishAffinity());
                                } else {
                                    LinkStatus.setText(getString(R.string.pin_enterK) + is_error);
                                    // A limit above zero asks again; otherwise the caller gets
                                    // false.
                                    if (wrongKeyLimit > 0) enterKey(wrongKeyLimit);
                                    else callback.onResult(false);
                                }
                            } else {
                                // The accepted serial and key are stored before the callback
                                // starts the status query.
                                SecureStorageManager.storeSerialNumber(this, serialNumber, enc_key);
                                SecureStorageManager.storeEncKey(this, enc_key);
                                incorrectAttempts = 0;
                                GetUser.setVisibility(View.GONE);
                                LinkStatus.setText(getString(R.string.pin_correctK));
                                callback.onResult(true);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, e -> {
            // Handle error
            Log.e("myapp", "Error: " + e.toString());
            // A network failure offers only closing the activity.
            LinkStatus.setText(getString(R.string.msg_comm_err));
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(v -> finish());
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("isUser", "0");
                // The typed key travels as serial_id, which the server checks in place of a stored
                // serial.
                params.put("serial_id", PIN_entered);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    });
}

/**
 * The password is submitted with the keyboard's Done action, and wrongPassLimit is passed on to
 * checkPass.
 */
private void enterPass(int wrongPassLimit) {
        // Shows the password panel; pressing Done sends the text to checkPass, and an accepted
        // password shows the status icon and table.
        PASS_input.setVisibility(View.VISIBLE);
    otpView.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(otpView, InputMethodManager.SHOW_IMPLICIT);
        // Each call replaces the listener, so only the latest prompt handles Done.
        otpView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The password shares PIN_entered with the key and PIN prompts; a later PIN prompt
                // overwrites it.
                PIN_entered = otpView.getText().toString();
                otpView.setText("");
                imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
                checkPass(wrongPassLimit, new CheckPassCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // A false result comes only with a limit of 0 or less, which resets the
                        // attempt counter.
                        if (result) {
                            iconStatus.setVisibility(View.VISIBLE);
                            termStatus.setVisibility(View.VISIBLE);
                        } else incorrectAttempts = 0;
                    }
                });
                // Returning true consumes the Done action, so the keyboard does not run its
                // default action.
                return true;
            }
            return false;
        });
    }

    /**
     * Sends the serial, checksum and encrypted password. okPass true hides the panel and calls
     * back with true; a wrong password counts an attempt and asks again, or at the limit hides the
     * field and offers only closing the app.
     */
    private void checkPass(int wrongPassLimit, final CheckPassCallback callback) {
        executor.submit(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, checkPassUrl,
                    response -> {
                        // Handle the response from the server
                        Log.d("myapp", "Server response: " + response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            is_error = jsonResponse.optString("error", "");
                            // okPass stays true afterwards, so getSerialInfo no longer calls
                            // enterPass.
                            okPass = jsonResponse.optInt("okPass", 0) == 1;
                            runOnUiThread(() -> {
                                if (!okPass) {
                                    incorrectAttempts++;
                                    // With a limit of 5 the fifth wrong password hides the field;
                                    // a limit of 0 or less never does.
                                    if (incorrectAttempts >= wrongPassLimit && wrongPassLimit > 0) {
                                        otpView.setEnabled(false);
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);

                                        pin_text.setText(getString(R.string.pin_incP_msg1) + wrongPassLimit + getString(R.string.pin_incP_msg2));
                                        otpView.setVisibility(View.GONE);
                                        closeButton1.setVisibility(View.VISIBLE);
                                        // finishAffinity closes this activity and those below it
                                        // in the task.
                                        closeButton1.setOnClickListener(v -> finishAffinity());
                                    } else {
                                        pin_text.setText(is_error + getString(R.string.pin_enterP));
                                        // The message is set before the prompt is armed again, so
                                        // the user sees why.
                                        if (wrongPassLimit > 0) enterPass(wrongPassLimit);
                                        else callback.onResult(false);
                                    }
                                } else {
                                    // The counter is reset, so a later key entry starts from zero.
                                    incorrectAttempts = 0;
                                    pin_text.setText(getString(R.string.pin_correctP));
                                    PASS_input.setVisibility(View.GONE);
                                    callback.onResult(true);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, e -> {
                Log.e("myapp", "Error: " + e.toString());
                pin_text.setText(getString(R.string.msg_comm_err));
                closeButton1.setVisibility(View.VISIBLE);
                closeButton1.setOnClickListener(v -> finish());
            }) {
                // Computed when the request object is built on the executor, from the serial and
                // key held then.
                final String checksum = SecureStorageManager.generateSHA256Checksum(serialNumber + enc_key);

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Serial and checksum identify the terminal, as in the status query.
                    params.put("serial_id", serialNumber);
                    params.put("chk", checksum);
                    // PASS is sent only when text was entered, in encrypted form. PIN_entered keeps
                    // the typed text, so a retry of the request encrypts the same password.
                    if (!PIN_entered.isEmpty()) {
                        String encPass = SecureStorageManager.encryptString(PIN_entered, enc_key);
                        try {
                            params.put("PASS", URLEncoder.encode(encPass, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return params;
                }
            };

            requestQueue.add(stringRequest);
        });
    }

    /**
     * Redraws the status table with name, network, terminal and NFC state, and rebuilds the info
     * text from checkStatus and the sale log totals. It can be called many times between status
     * queries.
     */
    protected void updateTermStatus() {
            isNFCEnabled = nfcAdapter != null && nfcAdapter.isEnabled();
        String stNFC = isNFCEnabled ? "<span style='color:lime'> OK </span>" : "<span style='color:red'>"+ getString(R.string.status_disabled)+" </span>";
        // No adapter at all shows N/A in place of disabled.
        if(nfcAdapter == null) stNFC = "<span style='color:red'>N/A </span>";
        String stNet = !isNetworkOK ? "<span style='color:red'> NO </span>" : "<span style='color:lime'> OK </span>";
        String stTerm = (is_activeT? "<span style='color:lime'>" + getString(R.string.status_enabled)+ "</span>": "<span style='color:red'>" + getString(R.string.status_disabled) + "</span>");
            String Term_html =
                    "<html><head>" +
                            "<style>" +
                            "body {" +
                            "background-color: black;" +
                            "font-size: 11px;" +
                            "color: white;" +
                            "margin: 0;" +
                            "padding: 0;" +
                            "display: flex;" +
                            "justify-content: center;" + // Center content horizontally
                            "}" +
                            "table {" +
                            "width: 90%;" + // Adjust width to fit within the container
                            "border-collapse: collapse;" +
                            "}" +
                            "td {" +
                            "padding: 0px;" +
                            "font-size: 11px;" +
                            "}" +
                            "td:first-child {" +
                            "padding-right: 30px;" + // Add space between columns
                            "}" +
                            "</style>" +
                            "</head>" +
                            "<body>" +
                            "<table>" +
                            "<tr>" +
                            "<td>"+ getString(R.string.status_name)+": " + terminalName + "</td>" +
                            "<td>" + getString(R.string.status_net) + ": " + stNet + "</td>" +
                            "</tr>" +
                            "<tr>" +
                            "<td>"+ getString(R.string.status_info)+": " + stTerm + "</td>" +
                            "<td>NFC: " + stNFC + "</td>" +
                            "</tr>" +
                            "</table>" +
                            "</body>" +
                            "</html>";
                    // The WebViewClient set in onCreate makes the view visible once this page
                    // loads.
                    termStatus.loadData(Term_html, "text/html", "UTF-8");
        // Network and NFC codes are added on each call, so they build up until getSerialInfo
        // clears the list, and the loop below shows each only once.
        if(!isNetworkOK)checkStatus.add(8);
        if(!isNFCEnabled)checkStatus.add(9);

        StringBuilder message = new StringBuilder();
        // A cross heads the info text when any code is present, a check mark when none is.
        if(!checkStatus.isEmpty()) {
            message.append("<span style='color:red'>\u2717 </span><b><u>" + getString(R.string.status_sys_info) + ":</u></b><br/>");
        } else {
            message.append("<span style='color:lime'>\u2713 </span><b><u>" + getString(R.string.status_sys_info) + ":</u></b><br/>");
        }
        // The set keeps the first time each code appears, so a list of 10, 9, 9 shows lines for 10
        // and 9.
        Set<Integer> seen = new HashSet<>();
        for (int number : checkStatus) {
            if (seen.add(number)) { // `add` returns false if element is already present
                String status_err = convertNumberToText(number);
                message.append("<br/><span style='color:red'>\u2717 </span>").append(status_err);
            }
        }
        if(checkStatus.isEmpty())
            message.append("<br/><span style='color:lime'>\u2713 </span>").append(getString(R.string.status_no_err));

        // The restart hint is always shown below the codes.
        message.append("<br/><br/><div style='text-align:center'>\u21BB ").append(getString(R.string.status_restart)).append("</div ><br/>");
        // Withdrawals are logged as negative amounts, so the sums are net: a 20 top-up and a 5
        // withdraw today give 15.00 from 2 sales.
        Pair<Pair<Double, Integer>, Pair<Double, Integer>> logSums = calcLogSales();
        double todaySum = logSums.first.first;
        int todayCount = logSums.first.second;
        // Get month log sum
        double monthSum = logSums.second.first;
        int monthCount = logSums.second.second;
        // The totals block is shown only when the day or 30-day sum is above zero.
        if(todaySum>0 || monthSum>0) {
            message.append("<br/><div style='text-align:center'>").append(getString(R.string.sysinfo_today)).append(": ")
                    .append(todayCount).append("<br/>" + getString(R.string.sysinfo_todayA))
                    .append(": ").append(String.format("%.2f", todaySum)).append("<br/><br/>")
                    .append(getString(R.string.sysinfo_month)).append(": ".toUpperCase())
                    .append(monthCount).append("<br/>" + getString(R.string.sysinfo_monthA))
                    .append(": ").append(String.format("%.2f", monthSum)).append( "</div >");
        }

        infoMess.setText(Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_LEGACY));
        iconStatus.setImageResource(R.drawable.ic_info_24dp);
    }

    /**
     * Starts a single 60 s countdown unless one is running; its ticks do nothing, and its finish
     * starts a new sale.
     */
    private void startInactivityTimer() {
        if (!isTimerActive) {
            isTimerActive = true;
            inactivityTimer = new CountDownTimer(INACTIVITY_DELAY, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // NewSale stops the timer and clears the flag, so the next key press starts a
                    // new one.
                    NewSale();
                    isTimerActive = false;
                }
            }.start();
        }
    }

    /**
     * Cancels and starts again, so each key press pushes the timeout 60 s further.
     */
    private void resetInactivityTimer() {
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            isTimerActive = false;
        }
        startInactivityTimer();
    }

    /**
     * Cancels and forgets the timer, so a later start makes a new one.
     */
    private void stopInactivityTimer() {
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            inactivityTimer = null;
            isTimerActive = false;
        }
    }

    /**
     * Maps the codes added to checkStatus to text: 1 server error, 2 failed status query, 3 ERR
     * answer, 4 refused sale, 5 card status or mismatch, 6 disabled terminal, 7 failed card
     * request, 8 no network, 9 NFC off, 10 inactive terminal.
     */
    private String convertNumberToText(int number) {
        return switch (number) {
            case 1 -> getString(R.string.msg_err1);
            case 2 -> getString(R.string.msg_err2);
            case 3 -> getString(R.string.msg_err3);
            case 4 -> getString(R.string.msg_err4);
            case 5 -> getString(R.string.msg_err5);
            case 6 -> getString(R.string.msg_err6);
            case 7 -> getString(R.string.msg_err7);
            case 8 -> getString(R.string.msg_err8);
            case 9 -> getString(R.string.msg_err9);
            case 10 -> getString(R.string.msg_err10);
            default -> getString(R.string.msg_err11);
        };
    }

    /**
     * Asks to open the NFC settings; it cannot be dismissed by tapping outside, and No only closes
     * it.
     */
    private void showNFCEnableDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_NFC))
                .setPositiveButton(getString(R.string.alert_yes), (dialog, id) -> {
                    // User clicked "Enable NFC"
                    startActivity(new Intent("android.settings.NFC_SETTINGS")); //Settings.ACTION_NFC_SETTINGS
                })
                .setNegativeButton(getString(R.string.alert_no), (dialog, id) -> {
                    // User cancelled the dialog
                })
                .setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Appends a sale to the log under numbered keys tag_id_n, sum_sale_n and date_n, with n taken
     * from the counter, which is then raised by one.
     */
    private void log_SaleInfo(String tagId, String saleSum) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int counter = sharedPreferences.getInt(KEY_COUNTER, 0);

        // The card id is stored encrypted with the link key.
        String encryptedTag_Id = SecureStorageManager.encryptString(tagId, enc_key);

        // Indices only grow between full clears, so pruned entries leave gaps that later reads see
        // as defaults.
        String keyTagId = "tag_id_" + counter;
        String keySumSale = "sum_sale_" + counter;
        String keyDate = "date_" + counter;

        Date currentTime = new Date();

        // Withdrawals are stored negative: "12.5" becomes "-12.5".
        if(!op_Type)  saleSum = "-" + saleSum;
        counter++;
        editor.putInt(KEY_COUNTER, counter);
        editor.putString(keyTagId, encryptedTag_Id);
        editor.putString(keySumSale, saleSum);
        editor.putLong(keyDate, currentTime.getTime());

        // apply writes the change in the background and returns at once.
        editor.apply();
    }

    /**
     * Removes log entries: all of them with isOlder true, otherwise those dated more than 30 days
     * ago.
     */
    private void clearLogSales(boolean isOlder) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int counter = sharedPreferences.getInt(KEY_COUNTER, 0);
        long cutoffTime;
        // Clearing all also resets the counter to 0, so new entries start at index 0 again.
        if (isOlder) {
            // Clear all records
            cutoffTime = Long.MAX_VALUE;
        } else {
            // Older than one month
            long oneMonthInMillis =  30L * 24L * 60L * 60L * 1000L;
            // 30 days is 2,592,000,000 ms; entries older than now minus that are removed.
            cutoffTime = System.currentTimeMillis() - oneMonthInMillis;
        }

        for (int i = 0; i < counter; i++) {
            String keyDate = "date_" + i;
            long timeInMillis = sharedPreferences.getLong(keyDate, 0);

            // Gaps read as date 0, which is older than any cutoff, so removing them again has no
            // effect.
            if (isOlder || timeInMillis < cutoffTime) {
                String keyTagId = "tag_id_" + i;
                String keySumSale = "sum_sale_" + i;
                editor.remove(keyTagId);
                editor.remove(keySumSale);
                editor.remove(keyDate);
            }
        }

        // A partial clear keeps the counter, so later entries keep their indices.
        if (isOlder) {
            // Reset the counter to 0 if clearing all records
            editor.putInt(KEY_COUNTER, 0);
        }

        editor.apply();
    }

    /**
     * Scans every log index and returns the sum and count of entries since local midnight and of
     * those from the last 30 days.
     */
    private Pair<Pair<Double, Integer>, Pair<Double, Integer>> calcLogSales() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        int counter = sharedPreferences.getInt(KEY_COUNTER, 0);

        // Today's entries also fall in the 30-day window, so they are counted in both.
        long todayStartTime = getStartOfDayInMillis();
        long oneMonthInMillis = 30L * 24L * 60L * 60L * 1000L;
        long monthStartTime = System.currentTimeMillis() - oneMonthInMillis;

        double sumToday = 0.0, sumMonth = 0.0;
        int countToday = 0, countMonth = 0;

        for (int i = 0; i < counter; i++) {
            String keyDate = "date_" + i;
            String keySumSale = "sum_sale_" + i;

            long timeInMillis = sharedPreferences.getLong(keyDate, 0);
            // Removed entries read "0" and date 0, so they add nothing and fall outside both
            // windows.
            double saleAmount = Double.parseDouble(sharedPreferences.getString(keySumSale, "0"));

            if (timeInMillis >= todayStartTime) {
                sumToday += saleAmount;
                countToday++;
            }
            // The month figure covers the last 30 days, not the calendar month.
            if (timeInMillis >= monthStartTime) {
                sumMonth += saleAmount;
                countMonth++;
            }
        }

        // Create pairs for today's and month's statistics
        Pair<Double, Integer> todayStats = new Pair<>(sumToday, countToday);
        Pair<Double, Integer> monthStats = new Pair<>(sumMonth, countMonth);

        return new Pair<>(todayStats, monthStats);
    }

    /**
     * Midnight of today in the device's default time zone.
     */
    private long getStartOfDayInMillis() {
        // Get current date at 00:00:00
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Asks before unlinking. On yes, the status query is started with unLink set, the stored link
     * data is cleared and any pending retry is cancelled.
     */
    private void ConfirmUnlink() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_unlink));

        builder.setMessage(getString(R.string.alert_unlink_msg));

        builder.setPositiveButton(getString(R.string.alert_yes), (dialog, which) -> {
            // unLink is never set back to false in this class, so every later status query also
            // sends unLink 1.
            unLink=true;
            getSerialInfo();
            // getSerialInfo only hands its work to the executor, so clearing the stored data here
            // does not wait for the server answer.
            SecureStorageManager.clearStoredData(this);
            retryHandler.removeCallbacks(serialInfoRetry);
        });

        builder.setNegativeButton(getString(R.string.alert_no), (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void ConfirmWithdraw() {
        // The message shows card_balance as the amount that will be withdrawn.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_withdraw));

        builder.setMessage(getString(R.string.alert_withdraw_msg)+" "+card_balance+" ?");

        // Amount 0 with type false makes MakeFCPayment withdraw the whole card balance.
        builder.setPositiveButton(getString(R.string.alert_yes), (dialog, which) -> MakeFCPayment(0, false,true));

        builder.setNegativeButton(getString(R.string.alert_no), (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Utility method to update locale configuration
    private Context updateLocale(Context base, String languageCode) {
        // An empty code leaves the context unchanged; otherwise the process default locale is set
        // and a context with that locale is returned.
        if (!TextUtils.isEmpty(languageCode)) {
            Locale locale = new Locale(languageCode);
            // Changing the default locale also affects formatting with the default locale, such as
            // the amounts written with two decimals.
            Locale.setDefault(locale);

            Configuration config = base.getResources().getConfiguration();
            config.setLocale(locale);

            // Update the context with the new configuration
            base = base.createConfigurationContext(config);
        }
        return base;
    }
    // Save selected language to SharedPreferences
    public static void saveLanguagePreference(Context context, String languageCode) {
        // Stored under LANGUAGE_KEY in the same file as the sale log.
        context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("LANGUAGE_KEY", languageCode)
                .apply();
    }

    // Load the selected language from SharedPreferences
    public static String loadLanguagePreference(Context context) {
        // Returns an empty string when no language has been chosen.
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .getString("LANGUAGE_KEY", "");
    }

    /**
     * Saves the choice, sets it for the server requests and recreates the activity;
     * attachBaseContext then loads the saved language for the new instance.
     */
    public void onUserLanguageSelected(String selectedLanguage) {
        // Save the selected language
        saveLanguagePreference(this, selectedLanguage);
        // The new instance reads the language again in onCreate, so this value matters only until
        // recreate runs.
        appLanguage = selectedLanguage;

        // Recreate the activity to apply the new language
        recreate();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the layout and strings are loaded in the saved language.
        String language = loadLanguagePreference(newBase);
        Context context = updateLocale(newBase, language);
        super.attachBaseContext(context);
    }

    @Override
    protected void onDestroy() {
        // Pending ad and status runnables are removed so they cannot run on the destroyed
        // activity.
        super.onDestroy();
        mHandler.removeCallbacks(mShowAdRunnable);
        retryHandler.removeCallbacks(serialInfoRetry);
        if (qrCodeScannerManager != null) qrCodeScannerManager.onDestroy();
        // Stopping the queue ends its dispatcher threads; answers still on the way are not
        // delivered.
        requestQueue.stop();
    }

    /**
     * Hides the number rows to make room for the camera view and starts a new scanner manager on
     * each call, with setScannedTagId as its result handler.
     */
    private void startQRCodeScanner() {
        Nums_rows.setVisibility(View.GONE);
        qrCodeScannerManager = new QRCodeScannerManager(this, barcodeScannerView, this::setScannedTagId);
        // Manually start scanning
        qrCodeScannerManager.startScanner();
    }

    @Override
    public void onQRCodeScanned(String result) {
        // Results from the scanner interface go to the same handler as the manager's own callback.
        setScannedTagId(result);
    }

    /**
     * Accepts a QR code of the form "time|6 letters or digits|check". A time within the last
     * minute starts a card check with an empty uid and the code as card id; anything else shows
     * the QR error and disables the buttons. Every scan ends with a short vibration.
     */
    public void setScannedTagId(String result) {
        isAPP = false;
        tag_chk="";
        // A scan starts its own request, so any pending status retry is cancelled.
        retryHandler.removeCallbacks(serialInfoRetry);
        Nums_rows.setVisibility(View.VISIBLE);
        // "14:03:27|AB12CD|x9" gives time 14:03:27, card id AB12CD and check value x9.
        String[] parts = result.split("\\|");
        String qrCode="";
        String timestamp;
        // Three parts with a six-character middle are taken as time, card id and check value.
        if (parts.length == 3 && parts[1].matches("[a-zA-Z0-9]{6}")) {

            qrCode = parts[1];
            tag_chk = parts[2];
            timestamp = parts[0];
        } else {
            // Any other text keeps its last six characters with an empty time; isValidTime rejects
            // the empty time, so these codes end in the QR error.
            timestamp = "";
            qrCode = result.substring(Math.max(0, result.length() - 6));
        }

        isQRIconClicked = false;
        // Both the code's form and its time must pass before a request is sent.
        if(qrCode.matches("[a-zA-Z0-9]{6}") && isValidTime(timestamp)){
            scannedTagId=qrCode;
            // An empty uid matches no tapped tag, so a QR sale never writes a balance back to a
            // card.
            tag_uid ="";
            tag_id =scannedTagId;
            isAPP = true;

            sendPostRequest(tag_uid, scannedTagId, false);
        } else {
            String css0b = "<b>"+ getString(R.string.msg_errQR)+"</b><br/>";
            StatusDisplay.setText(Html.fromHtml(css0b, Html.FROM_HTML_MODE_COMPACT));
            Glide.with(this)
                    .load(R.drawable.fc_card_error)
                    .into(displayStatusIcon);
            paymentButton.setEnabled(false);
            withdrawButton.setEnabled(false);
            POSbutton.setEnabled(false);
        }
        // Vibrates for 50 ms on every scan, accepted or rejected.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * Parses an HH:mm:ss time of today and accepts it when at most one whole minute has passed
     * since then; a time that does not parse gives false.
     */
    private boolean isValidTime(String timestamp) {
        try {
            // A time such as "14:3:27" does not match the two-digit pattern and fails to parse.
            LocalTime qrTime =  LocalTime.parse(timestamp, DateTimeFormatter.ofPattern("HH:mm:ss"));
            LocalTime now =  LocalTime.now();

            // toMinutes drops the seconds, so 14:03:27 scanned at 14:05:26, 1 min 59 s later,
            // still gives 1 and passes.
            return (Duration.between(qrTime, now).toMinutes() <= 1);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
