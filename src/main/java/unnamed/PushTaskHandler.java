/*
 * Carries out background push work as a java.util.function.Function whose argument type depends on
 * operation: a Long account id, a PushRequest, a Function0 run before resetting, or an invitations
 * JSON string. Each branch delegates to ByoPushManager or the engine. Any throwable escaping
 * apply, checked or not, is rethrown undeclared through sneakyThrow. The invitation branch first
 * reconciles shown notifications with the current invitation list, then claims new invitations
 * through the engine. It clears PendingFlag.inProgress on every exit.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one push task chosen by operation: 0 hosted status, 1 unregistering profiles at the relay,
 * 2 the app reset, anything else invitation notifications. The one-argument constructor picks 2.
 */
public final class PushTaskHandler implements Function {
    public final int operation;
    public final Context context;

    public PushTaskHandler(Context context) {
        this.operation = 2;
        this.context = context;
    }

    public PushTaskHandler(Context context, int operation) {
        this.operation = operation;
        this.context = context;
    }

    @Override
    public final Object apply(Object argument) {
        try {
            switch (this.operation) {
                case 0: {
                    // Unboxing requires a non-null Long; a null argument throws
                    // NullPointerException.
                    long pushAccountId = (Long) argument;
                    return ByoPushManager.getHostedStatus(context, pushAccountId);
                }
                case 1: {
                    PushRequest request = (PushRequest) argument;
                    String relayHost = request.host;
                    // With no host in the request, the relay host is chosen from push config
                    // loaded through ByoPushManager.
                    if (relayHost == null) {
                        relayHost = ByoPushManager.selectRelayHost(context, ByoPushManager.loadPushConfig(ByoPushManager.INSTANCE, true, 5));
                    }
                    String pushToken = ByoPushManager.getPushToken(context);
                    List list = Collections.singletonList(request.profileId);
                    boolean confirmed = false;
                    // Without a relay host or a push token, no request is sent and the result is
                    // false.
                    if (relayHost != null && pushToken != null) {
                        // The body names the single profile, the device token and the permanent
                        // flag; the same list is also passed to the post call.
                        JSONObject body = new JSONObject().put("identifiers", new JSONArray(list)).put("deviceToken", pushToken).put("nonVoIPdeviceToken", "").put("permanent", request.permanent);
                        // Only status 200 counts as confirmed; any other status leaves confirmed
                        // false and triggers the warning.
                        if (ByoPushManager.postRelayRequest(relayHost, "UnregisterProfilesConfirmed", body, list) == 200) {
                            confirmed = true;
                        }
                    }
                    if (!confirmed) {
                        Log.w("NorveLixPush", "Disabled account push removal unconfirmed; cleanup retained");
                    }
                    return Boolean.valueOf(confirmed);
                }
                case 2: {
                    Function0 unregister = (Function0) argument;
                    // The relay unregistration runs first, then the engine reset; the stored data
                    // is cleared last.
                    MultiTask storageReset = new MultiTask(3, context);
                    // If unregister or the engine reset throws, storageReset never runs and the
                    // throwable leaves apply through sneakyThrow.
                    unregister.invoke();
                    NorveLixEngine.resetApp();
                    storageReset.invoke();
                    return Unit.INSTANCE;
                }
                default: {
                    String json = (String) argument;
                    try {
                        // A null argument is parsed as an empty object, so a missing invitations
                        // array skips all work apart from clearing the flag in finally.
                        JSONArray invitations = new JSONObject(json == null ? "{}" : json).optJSONArray("invitations");
                        if (invitations != null) {
                            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                            IntProgression indexRange = RangesKt.until(0, invitations.length());
                            ArrayList tagList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indexRange, 10));
                            IntIterator indices = indexRange.iterator();
                            while (indices.hasNext()) {
                                JSONObject invitation = invitations.getJSONObject(indices.nextInt());
                                // Tags take the form xmpp:<profileId>:invitation:<id>, e.g.
                                // profile 4 and invitation 17 give xmpp:4:invitation:17.
                                tagList.add("xmpp:" + invitation.getInt("profileId") + ":invitation:" + invitation.getInt("id"));
                            }
                            Set currentTags = CollectionsKt.toSet(tagList);
                            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                            ArrayList staleNotifications = new ArrayList();
                            // An active notification is stale when its tag has the invitation form
                            // but names no invitation in the current list; notifications with
                            // other tags are left alone.
                            for (StatusBarNotification statusBarNotification : activeNotifications) {
                                String tag = statusBarNotification.getTag();
                                if (tag != null) {
                                    Pattern pattern = Pattern.compile("xmpp:[0-9]+:invitation:[0-9]+");
                                    if (pattern.matcher(tag).matches() && !currentTags.contains(statusBarNotification.getTag())) {
                                        staleNotifications.add(statusBarNotification);
                                    }
                                }
                            }
                            // Stale notifications are cancelled by both tag and id, after the scan
                            // has finished.
                            Iterator staleIterator = staleNotifications.iterator();
                            while (staleIterator.hasNext()) {
                                StatusBarNotification staleNotification = (StatusBarNotification) staleIterator.next();
                                notificationManager.cancel(staleNotification.getTag(), staleNotification.getId());
                            }
                            // New invitations are alerted only while notifications from this app
                            // are enabled.
                            if (notificationManager.areNotificationsEnabled()) {
                                String attention = NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"attention\"}");
                                // A null reply, or a reply without messageSounds, leaves sounds
                                // on.
                                boolean messageSounds = new JSONObject(attention != null ? attention : "{}").optBoolean("messageSounds", true);
                                int length = invitations.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject invitation = invitations.getJSONObject(i);
                                    // optInt returns 0 when alerted is missing, so such
                                    // invitations count as not yet alerted; none are claimed
                                    // during a call.
                                    if (invitation.optInt("alerted") == 0) {
                                        if (!NorveLixCallService.inCall) {
                                            String claim = new JSONObject().put("op", "claimInvitation").put("id", invitation.getInt("id")).put("profileId", invitation.getInt("profileId")).toString();
                                            // The claim command carries the invitation's id and
                                            // profile id, and the InvitationListener passed with
                                            // it gets the context, the invitation and the sound
                                            // setting.
                                            NorveLixEngine.handleCommandExecuted(claim, new InvitationListener(context, invitation, messageSounds));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in this task is logged and swallowed, so it still returns
                        // Unit.INSTANCE.
                        Log.w("NorveLixPush", "XMPP invitation notification deferred");
                    } finally {
                        // The flag is reset after success and after a swallowed failure alike.
                        PendingFlag.inProgress.set(false);
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable undeclared) {
            // Any throwable the switch lets out is rethrown unchanged, such as a JSONException
            // from building the relay body.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
