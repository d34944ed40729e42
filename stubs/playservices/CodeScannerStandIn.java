package playservices;

import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.internal.mlkit_code_scanner.zzoz;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Google Play services code scanner screen (the activity behind the intent
 * com.google.android.gms.mlkit.ACTION_SCAN_BARCODE that play-services-code-scanner's delegate
 * activity starts for a result; there is no Play services app, and no camera, under Robolectric).
 * Instead of reading a code with the camera it is handed the code's text, and it answers as that
 * screen does: RESULT_OK with the barcode parcel under extra_barcode_result, or, when the user
 * backs out, RESULT_CANCELED with extra_error_code 201 (cancelled).
 */
public final class CodeScannerStandIn {
    public static final String ACTION_SCAN_BARCODE = "com.google.android.gms.mlkit.ACTION_SCAN_BARCODE";
    /** The scanner's error code for a scan the user cancelled. */
    public static final int ERROR_CANCELLED = 201;

    private CodeScannerStandIn() {
    }

    /** True for the scan request the code scanner library sends to Play services. */
    public static boolean isScanRequest(Intent intent) {
        return intent != null && ACTION_SCAN_BARCODE.equals(intent.getAction())
                && "com.google.android.gms".equals(intent.getPackage());
    }

    /**
     * The result data for the code read as a QR code. A request that does not accept QR codes
     * (extra_supported_formats set without FORMAT_QR_CODE; 0 means all formats) reads nothing,
     * which the scanner reports as cancelled.
     */
    public static Intent scanned(Intent request, String code) {
        int formats = request.getIntExtra("extra_supported_formats", 0);
        if (formats != 0 && (formats & Barcode.FORMAT_QR_CODE) == 0) {
            return cancelled();
        }
        zzoz barcode = new zzoz(Barcode.FORMAT_QR_CODE, code, code, code.getBytes(StandardCharsets.UTF_8),
                null, Barcode.TYPE_TEXT, null, null, null, null, null, null, null, null, null);
        return new Intent().putExtra("extra_barcode_result", SafeParcelableSerializer.serializeToBytes(barcode));
    }

    /** The result data when the user leaves the scanner without a code (result RESULT_CANCELED). */
    public static Intent cancelled() {
        return new Intent().putExtra("extra_error_code", ERROR_CANCELLED);
    }
}
