/*
 * A callback whose f runs one of five branches chosen by classId, using the receiver and argument
 * fixed at construction. Branches 0 and 1 start HiddenActivity for a sign-in flow unless the
 * CancellationSignal is canceled. Branch 2 writes a string into a preferences object. Branch 3
 * handles the outcome of a share. Any other classId launches a one-time purchase through the
 * billing client and reports back on a channel result.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.credentials.playservices.controllers.identityauth.HiddenActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public final class CredentialsCallback implements c20 {
    /**
     * 0 begins sign-in, 1 launches a sign-in intent, 2 stores a preference, 3 handles a share
     * result, and every other value runs the purchase branch.
     */
    public final int classId;
    public final Object argument;
    public final Object receiver;

    public CredentialsCallback(Object receiver, int classId, Object argument) {
        this.classId = classId;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object f(Object obj) {
        Unit sessionState;
        switch (this.classId) {
            case 0:
                CancellationSignal cancellationSignal = (CancellationSignal) this.receiver;
                SignInRequest signInRequest = (SignInRequest) this.argument;
                Context context = signInRequest.context;
                ic beginSignInResult = (ic) obj;
                // When the signal is already canceled, nothing is launched and Unit is returned.
                if (!CancellationChecker.isCanceled(cancellationSignal)) {
                    Intent intent = new Intent(context, HiddenActivity.class);
                    HiddenActivityLauncher.putFlow(signInRequest.flowOptions, intent, "BEGIN_SIGN_IN");
                    // The pending intent from the begin-sign-in result travels in the launch
                    // intent, and the flow name tags it as BEGIN_SIGN_IN.
                    intent.putExtra("EXTRA_FLOW_PENDING_INTENT", beginSignInResult.k);
                    try {
                        context.startActivity(intent);
                    } catch (Exception unused) {
                        if (!CancellationChecker.isCanceled(cancellationSignal)) {
                            // A failed launch is reported on the request's executor through
                            // DispatchTask2 code 5, but only if the signal is still not canceled.
                            signInRequest.executor().execute(new DispatchTask2(5, signInRequest));
                        }
                    }
                }
                return Unit.INSTANCE;
            case 1:
                CancellationSignal intentSignal = (CancellationSignal) this.receiver;
                SignInIntentRequest signInIntentRequest = (SignInIntentRequest) this.argument;
                Context intentContext = signInIntentRequest.context;
                PendingIntent pendingIntent = (PendingIntent) obj;
                // A null pending intent throws NullPointerException here, before any cancellation
                // check.
                pendingIntent.getClass();
                if (!CancellationChecker.isCanceled(intentSignal)) {
                    Intent launchIntent = new Intent(intentContext, HiddenActivity.class);
                    HiddenActivityLauncher.putFlow(signInIntentRequest.flowOptions, launchIntent, "SIGN_IN_INTENT");
                    launchIntent.putExtra("EXTRA_FLOW_PENDING_INTENT", pendingIntent);
                    try {
                        intentContext.startActivity(launchIntent);
                    } catch (Exception ignored) {
                        if (!CancellationChecker.isCanceled(intentSignal)) {
                            // Same failure path as the begin-sign-in branch, but with
                            // DispatchTask2 code 6.
                            signInIntentRequest.executor().execute(new DispatchTask2(6, signInIntentRequest));
                        }
                    }
                }
                return Unit.INSTANCE;
            case 2:
                PreferenceWriter preferenceWriter = (PreferenceWriter) this.receiver;
                String storedValue = (String) this.argument;
                ig0 preferences = (ig0) obj;
                // The value is first stored under PreferenceWriter.KEY and then passed to write.
                // This branch returns null, unlike the others.
                preferences.e(PreferenceWriter.KEY, storedValue);
                preferenceWriter.write(preferences, storedValue);
                return null;
            case 3:
                ErrorContext holderContext = (ErrorContext) this.receiver;
                MethodChannel.Result onShareResult = (MethodChannel.Result) this.argument;
                Object value = ((BoxedResult) obj).value;
                // A non-null exception marks the boxed value as a failure; otherwise the value is
                // the Unit success.
                Throwable exception = BoxedResult.exceptionOrNull(value);
                if (exception == null) {
                    sessionState = (Unit) value;
                } else {
                    ShareHolder shareHolder = (ShareHolder) holderContext.holder;
                    // On failure the holder is marked done and its pending reference cleared
                    // before the channel receives a "Share failed" error. On success nothing is
                    // reported from here.
                    shareHolder.done.set(true);
                    shareHolder.pending = null;
                    onShareResult.error("Share failed", exception.getMessage(), exception);
                }
                return Unit.INSTANCE;
            default:
                PurchaseRestorer purchaseRestorer = (PurchaseRestorer) this.receiver;
                RestorationChannelResult purchaseResult = (RestorationChannelResult) this.argument;
                vl0 productDetails = (vl0) obj;
                // Missing product details store the message on the restorer, report
                // product_unavailable, call finish, and stop.
                if (productDetails == null) {
                    String combinedResolutionMessage = "The one-time upgrade is unavailable in Google Play for this installation.";
                    purchaseRestorer.message = combinedResolutionMessage;
                    purchaseResult.error("product_unavailable", combinedResolutionMessage, null);
                    purchaseRestorer.finish();
                    return SessionState.INSTANCE;
                }
                ParamsBuilder paramsBuilder = new ParamsBuilder(9);
                paramsBuilder.productDetails = productDetails;
                if (productDetails.a() != null) {
                    productDetails.a().getClass();
                    String str2 = productDetails.a().b;
                    if (str2 != null) {
                        paramsBuilder.offerToken = str2;
                    }
                }
                // This second pass sets the offer token only when it has at least one character.
                // An empty token written by the block above stays as it is.
                ul0 offerDetails = productDetails.a();
                if (offerDetails != null) {
                    String offerToken = offerDetails.b;
                    if (offerToken != null && (offerToken = offerToken.length() <= 0 ? null : offerToken) != null) {
                        if (TextUtils.isEmpty(offerToken)) {
                            Preconditions.reject("offerToken can not be empty");
                            return null;
                        }
                        paramsBuilder.offerToken = offerToken;
                    }
                }
                kc client = purchaseRestorer.client;
                Activity activity = purchaseRestorer.activity;
                // productDetails was set non-null above, so on this path the guard passes.
                if (((vl0) paramsBuilder.productDetails) == null) {
                    Preconditions.rejectNull("ProductDetails is required for constructing ProductDetailsParams.");
                    return null;
                }
                // A one-element list, so the empty and null-element checks below pass here.
                List productParamsList = IdentifierList.of(new ProductParams(paramsBuilder));
                ArrayList arrayList = new ArrayList(productParamsList);
                boolean zIsEmpty = arrayList.isEmpty();
                if (zIsEmpty) {
                    Preconditions.reject("Details of the products must be provided.");
                    return null;
                }
                int size = arrayList.size();
                for (int index = 0; index < size; index++) {
                    if (((ProductParams) arrayList.get(index)) == null) {
                        Preconditions.reject("ProductDetailsParams cannot be null.");
                        return null;
                    }
                }
                FirebaseAutoInitState firebaseAutoInitState = new FirebaseAutoInitState();
                // True when the first product's JSON has a non-empty packageName; optString
                // returns an empty string for a missing key.
                firebaseAutoInitState.initialized = !zIsEmpty && !((ProductParams) arrayList.get(0)).details.b.optString("packageName").isEmpty();
                // TextUtils.isEmpty(null) is true, so hasOldPurchase is false and the conflict
                // check below never rejects on this path.
                boolean hasOldPurchase = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
                boolean zIsEmpty3 = TextUtils.isEmpty(null);
                if (hasOldPurchase && !zIsEmpty3) {
                    Preconditions.reject("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                    return null;
                }
                firebaseAutoInitState.reporter = new PushMessageHandler(7);
                firebaseAutoInitState.messaging = new ArrayList();
                firebaseAutoInitState.cachedAutoInit = ImmutableListBase.copyOf(arrayList);
                // Response code 0 means the purchase screen opened, and the result succeeds with
                // null. Any other code reports purchase_failed, with a message built by
                // describeCode from the code and the given prefix and suffix.
                oc billingResult = client.c(activity, firebaseAutoInitState);
                billingResult.getClass();
                int responseCode = billingResult.a;
                if (responseCode == 0) {
                    purchaseResult.success(null);
                    return SessionState.INSTANCE;
                }
                purchaseResult.error("purchase_failed", EncoderConfig.describeCode(responseCode, "Google Play could not open the purchase (", ")."), null);
                return SessionState.INSTANCE;
        }
    }
}
