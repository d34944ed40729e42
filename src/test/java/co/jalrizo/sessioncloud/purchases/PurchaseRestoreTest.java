package co.jalrizo.sessioncloud.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import co.jalrizo.sessioncloud.main.ChannelDriver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import unnamed.FeatureFlags;
import unnamed.PurchaseRestorer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRestoreTest {
    /**
     * J15: MainActivity's start restores purchases from Play billing. Play (the stand-in) owns
     * none, so the receipt kept from an earlier run (refunded; it can not verify anyway) is wiped.
     */
    @Test
    public void restoreOnStartStaysLocked() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("standalone_purchases", 0).edit()
                .putString("purchase", "{\"productId\":\"co.jalrizo.session_chat.upgrade\"}")
                .putString("signature", "cmVmdW5kZWQ=").commit();
        ChannelDriver driver = new ChannelDriver();
        PurchaseRestorer restorer = awaitRestore(driver);

        assertNull(restorer.errorMessage);
        assertTrue(driver.activity.getSharedPreferences("standalone_purchases", 0).getAll().isEmpty());
        assertFalse(FeatureFlags.isUnlocked());
    }

    /**
     * Paid billing (test-only, PaidBilling): an upgrade still pending at Play and one bought with a
     * Play-style signature. No key ships, so the bought one fails the check: the restore reports
     * the receipt unverified, stores nothing and the app stays locked.
     */
    @Test
    @Config(shadows = PaidBilling.class)
    public void paidReceiptIsNotVerified() throws Exception {
        ChannelDriver driver = new ChannelDriver();
        PurchaseRestorer restorer = awaitRestore(driver);

        assertTrue(restorer.hasUpgrade);
        assertEquals("The upgrade receipt could not be verified. Please try restoring again or contact support.",
                restorer.errorMessage);
        assertTrue(driver.activity.getSharedPreferences("standalone_purchases", 0).getAll().isEmpty());
        assertFalse(FeatureFlags.isUnlocked());
    }

    /** Billing answers on the main thread, the purchase check runs on the engine's executor. */
    private static PurchaseRestorer awaitRestore(ChannelDriver driver) {
        PurchaseRestorer restorer = driver.activity.purchasesScreen;
        assertNotNull(restorer);
        for (int i = 0; i < 100 && restorer.restoring; i++) {
            ChannelDriver.drainEngine();
        }
        assertFalse(restorer.restoring);
        return restorer;
    }

    /** Test-only: Play billing as for a user who bought the upgrade. The stand-in itself stays unpaid. */
    @Implements(BillingClient.class)
    public static class PaidBilling {
        @Implementation
        protected void queryPurchasesAsync(String productType, PurchasesResponseListener listener) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair playKey = generator.generateKeyPair();
            List<Purchase> owned = Arrays.asList(purchase(playKey, 4, "pending-token"), purchase(playKey, 0, "bought-token"));
            new Handler(Looper.getMainLooper()).post(() -> listener.onQueryPurchasesResponse(new BillingResult(0, ""), owned));
        }

        private static Purchase purchase(KeyPair playKey, int state, String token) throws Exception {
            String json = new JSONObject().put("orderId", "GPA.3301-0000-" + state).put("packageName", "co.jalrizo.session_chat")
                    .put("productId", "co.jalrizo.session_chat.upgrade").put("purchaseState", state)
                    .put("purchaseToken", token).put("acknowledged", true).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(playKey.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
        }
    }
}
