package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The paid unlock ("Push and Business"). It holds only while the preferences "standalone_purchases"
 * keep a Google Play upgrade purchase whose signature verifies against the app's Play licence key
 * (string resource 2131755097). The purchase restore (BackgroundTask) stores or clears them.
 */
public final class FeatureFlags {
    /** The application context, set by NorveLixEngine.start. Until then nothing is unlocked. */
    public static volatile Context context;

    private FeatureFlags() {
    }

    /** True when the stored purchase and signature verify. */
    public static boolean isEnabled() {
        Context ctx = context;
        if (ctx == null) {
            return false;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("standalone_purchases", 0);
        String purchase = prefs.getString("purchase", null);
        String signature = prefs.getString("signature", null);
        if (purchase == null || signature == null) {
            return false;
        }
        return verify(purchase, signature, ctx.getString(2131755097));
    }

    /** The same check as isEnabled, under the name the engine and MainActivity gate on. */
    public static boolean isUnlocked() {
        return isEnabled();
    }

    /**
     * Google Play's purchase check: signature is the Base64 SHA1withRSA signature of json under the
     * Base64 X.509 RSA public key. An empty json, signature or key never verifies.
     */
    public static boolean verify(String json, String signature, String base64PublicKey) {
        if (TextUtils.isEmpty(json) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w("NorveLixPurchases", "Purchase signature check failed", e);
            return false;
        }
    }
}
