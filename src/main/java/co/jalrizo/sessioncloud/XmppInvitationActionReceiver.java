/*
 * Handles accept and decline broadcasts for an invitation by handing them to a background task,
 * and offers blocking helpers that send a JSON command to NorveLixEngine and wait for its string
 * reply. onReceive filters the action and the extras, drops a request whose profile:invitation key
 * is already in the shared inFlight set, keeps the broadcast alive with goAsync() and runs the
 * task on a shared cached pool with a deadline 7 s ahead. requestInvitationSync builds the
 * payload, lets a caller hook add fields, and passes the engine a callback that holds a latch and
 * a result holder. It then turns the reply into a JSONObject, and findInvitation uses that to pick
 * one entry out of a listing.
 */
package co.jalrizo.sessioncloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FeatureFlags;
import unnamed.InvitationActionTask;
import unnamed.Preconditions;
import unnamed.ResultCallback;
import unnamed.ResultHolder;
import unnamed.SessionActionCallback;

public final class XmppInvitationActionReceiver extends BroadcastReceiver {
   
   public static final ExecutorService executor = Executors.newCachedThreadPool();
   
   public static final ConcurrentHashMap.KeySetView inFlight = ConcurrentHashMap.newKeySet();
   
   public XmppInvitationActionReceiver() {
      super();
   }
   
   /**
    * Calls requestInvitationSync with the deadline moved to the front and a fixed payload hook.
    */
   public static JSONObject requestInvitation(int profileId,
         int invitationId,
         long deadlineMs,
         String operation) throws InterruptedException, JSONException {
      return requestInvitationSync(deadlineMs, profileId, invitationId, operation, new SessionActionCallback(9));
   }
   
   public final void onReceive(Context ctx, Intent intent) {
      String action = intent.getAction();
      if (action == null) return;
      boolean isAccept = false;
      // The switch only narrows by hash; each case confirms the exact action with equals, and any
      // other action returns.
      switch (action.hashCode()) {
      default:
         return;
      case -785071640:
         if (!action.equals("xmppInvitationDecline")) return;
         break;
      case -251613226:
         if (!action.equals("xmppInvitationAccept")) return;
         isAccept = true;
      }
      int id = intent.getIntExtra("invitationId", 0);
      int profileId = intent.getIntExtra("profileId", 0);
      // Missing extras read as 0, so an intent that lacks either id is ignored, as is any intent
      // while the feature is disabled.
      if (profileId <= 0 || id <= 0 || !FeatureFlags.isEnabled()) return;
      String dedupeKey = profileId + ":" + id;
      // add() returns false when the key is already present, e.g. a second "3:17" broadcast is
      // dropped while the first key is still in the set.
      if (!inFlight.add(dedupeKey)) return;
      // The pending result goes to the task, so the broadcast can be finished after onReceive
      // returns.
      PendingResult pending = this.goAsync();
      Context appCtx = ctx.getApplicationContext();
      long deadlineMs = SystemClock.elapsedRealtime() + 7000L;
      InvitationActionTask task = new InvitationActionTask(appCtx, isAccept, deadlineMs, profileId, id, dedupeKey, pending);
      executor.execute(task);
   }
   
   public static final JSONObject requestInvitationSync(long deadlineMs,
         int profileId,
         int invitationId,
         String operation,
         Function1 payloadBuilder) throws InterruptedException, JSONException {
      // Returns null without sending when the engine is not ready, is being reset, or the deadline
      // has already passed.
      if (!NorveLixEngine.isEngineReady() || NorveLixEngine.resetInProgress) return null;
      long timeoutMs = deadlineMs - SystemClock.elapsedRealtime();
      if (timeoutMs <= 0L) return null;
      CountDownLatch latch = new CountDownLatch(1);
      ResultHolder response = new ResultHolder();
      JSONObject payload = new JSONObject().put("op", operation)
         .put("profileId", profileId)
         .put("id", invitationId);
      payloadBuilder.invoke(payload);
      String json = payload.toString();
      ResultCallback callback = new ResultCallback(response, latch, 1);
      NorveLixEngine.handleCommandExecuted(json, callback);
      // The wait is capped at 1 s: with 7000 ms left it still waits at most 1000 ms, with 300 ms
      // left it waits 300 ms; a timeout or a null reply gives null.
      long waitMs = timeoutMs > 1000L ? 1000L : timeoutMs;
      boolean completed = latch.await(waitMs, TimeUnit.MILLISECONDS);
      if (!completed) return null;
      String reply = (String) response.value;
      if (reply == null) return null;
      return new JSONObject(reply);
   }
   
   public static final JSONObject findInvitation(long deadlineMs, int profileId, int invitationId) throws InterruptedException, JSONException {
      JSONObject response = requestInvitation(profileId, invitationId, deadlineMs, "invitations");
      JSONArray array = response == null ? null : response.optJSONArray("invitations");
      // A null response and a reply without an "invitations" array are handled alike.
      if (array == null) {
        Preconditions.log("Unavailable");
        return null;
      }
      // Each element is read as a JSONObject; an element that is not an object makes getJSONObject
      // throw JSONException.
      IntProgression range = RangesKt.until(0, array.length());
      ArrayList<JSONObject> invitations = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
      IntIterator indices = range.iterator();
      while (indices.hasNext()) {
        invitations.add(array.getJSONObject(indices.nextInt()));
      }
      JSONObject result = null;
      int index = 0;
      for (int n = invitations.size(); index < n; index++) {
        JSONObject invitation = invitations.get(index);
        // The first entry matching both ids wins; a missing field reads as 0, and no match returns
        // null.
        if (invitation.optInt("id") == invitationId && invitation.optInt("profileId") == profileId) {
         result = invitation;
         break;
        }
      }
      return result;
   }
}
