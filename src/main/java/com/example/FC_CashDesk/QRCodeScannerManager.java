package com.example.FC_CashDesk;

import android.app.Activity;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRCodeScannerManager {
    private final CaptureManager captureManager;
    private final DecoratedBarcodeView barcodeScannerView;
    private final QRCodeScannerResultHandler resultHandler;
    private boolean isScannerActive; // Przechowujemy informację czy skaner jest już uruchomiony
    private final Activity activity;

    public QRCodeScannerManager(Activity activity, DecoratedBarcodeView barcodeScannerView, QRCodeScannerResultHandler resultHandler) {
        this.activity = activity;
        this.barcodeScannerView = barcodeScannerView;
        this.captureManager = new CaptureManager(activity, barcodeScannerView);
        // No saved state is passed, so the capture starts fresh each time this manager is created.
        captureManager.initializeFromIntent(activity.getIntent(), null);
        this.isScannerActive = false; // Początkowo skaner jest wyłączony
        this.resultHandler = resultHandler;
    }

    public void startScanner() {
        // The flag keeps a second decodeSingle callback from being registered while a scan is
        // running.
        if (!isScannerActive) { // Uruchamianie tylko jeśli skaner nie jest aktywny
            barcodeScannerView.setVisibility(View.VISIBLE);
            captureManager.onResume(); // Uruchamia skanowanie

            isScannerActive = true; // Oznaczamy skaner jako aktywny

            // Start nieblokującego nasłuchiwania wyniku
            barcodeScannerView.decodeSingle(result -> {
                // Odbiór wyniku i przesłanie go do zewnętrznego handlera
                handleResult(result.getText());
                // Stopping the scanner clears isScannerActive, so the Activity's onResume does not
                // restart the camera after a scan.
                stopQRCodeScanner(); // Automatycznie zatrzymaj skaner po odczytaniu
            });
        }
    }

    public void stopQRCodeScanner() {
        barcodeScannerView.setVisibility(View.GONE);
        captureManager.onPause(); // Zatrzymuje skanowanie

        isScannerActive = false; // Oznaczamy skaner jako nieaktywny
    }

    private void handleResult(String result) {
        // Przekazanie wyniku dalej do zdefiniowanego handlera
        if (resultHandler != null) {
            resultHandler.onQRCodeScanned(result);
        }
    }

    public void onResume() {
        if (isScannerActive) {
            // The lifecycle methods only take effect while a scan is running, so a stopped scanner
            // stays paused.
            captureManager.onResume();
        }
    }

    public void onPause() {
        if (isScannerActive) {
            captureManager.onPause();
        }
    }

    public void onDestroy() {
        if (isScannerActive) {
            // When no scan is running at destroy time, captureManager.onDestroy is never called.
            captureManager.onDestroy();
        }
    }

    // Interfejs dla handlera wyniku skanowania QR Code
    public interface QRCodeScannerResultHandler {
        void onQRCodeScanned(String result);
    }
}
