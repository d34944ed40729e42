package unnamed;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import co.jalrizo.sessioncloud.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Scans one QR code with the Google Play services code scanner. The answer is the code's text,
 * null when the user cancels, or the error qr_scan_failed.
 */
public final class QrScanner {
    public final MainActivity activity;

    public QrScanner(MainActivity activity) {
        this.activity = activity;
    }

    public final void scan(MethodChannel.Result result) {
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity, options);
        scanner.startScan()
                .addOnSuccessListener(barcode -> result.success(barcode.getRawValue()))
                .addOnCanceledListener(() -> result.success(null))
                .addOnFailureListener(e -> result.error("qr_scan_failed", e.getMessage(), null));
    }
}
