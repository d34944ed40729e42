/*
 * Turns the engine's attention state into Android notifications and records in shared preferences
 * what has been shown, so a message or provider item already announced is not posted again.
 * notifyMessage and notifyProvider handle single pushed items: called on the main thread, they
 * hand the work to the scheduler thread; otherwise they ask the engine for an "attention" snapshot
 * and post through post(). syncAttention makes a full pass over a snapshot, posting conversations,
 * missed calls and voicemail that moved past their stored markers and cancelling displayed tags it
 * no longer keeps. updateProvider cancels discarded provider items and records their message ids,
 * and these paths share the notified: and message: entries and synchronize on the notifier object.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;
import co.jalrizo.sessioncloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts and reconciles notifications for messages, provider items, missed calls and voicemail.
 * State lives in the "norvelix_attention" preferences. "notified:<tag>" holds the highest
 * message id shown per conversation, "message:<profileId>" the highest id seen, and "displayed"
 * the tags currently shown, so later syncs can cancel stale ones.
 */
public final class AttentionNotifier {
    public static String activeTarget;
    public static Function0 listener;
    public static final AttentionNotifier INSTANCE = new AttentionNotifier();
    /**
     * Set by the first startPolling call and never reset here, so the polling task is scheduled at
     * most once per process.
     */
    public static final AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * One background thread runs the polling task and every job handed off from the main thread,
     * so these run one after another; the synchronized blocks still guard calls arriving on other
     * threads.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static String getActiveTarget() {
        return activeTarget;
    }

    /**
     * A message carrying byoMailboxId gets a "sip-message:" target that holds a JSON object of its
     * profileId, uri and mailbox id; getInt and getString throw JSONException if profileId or uri
     * is missing. Everything else maps to "messages", and post treats both forms as message
     * targets.
     */
    public static String attentionTarget(JSONObject message) throws JSONException {
        if (message.has("byoMailboxId")) {
            return "sip-message:" + new JSONObject().put("profileId", message.getInt("profileId"))
                    .put("uri", message.getString("uri")).put("mailboxId", message.getString("byoMailboxId"));
        }
        return "messages";
    }

    public static void clearActiveTarget() {
        activeTarget = null;
    }

    public static void post(Context context, NotificationManager manager, String tag, String target, String title,
            String text, int number, boolean sound) {
        // Nothing is posted while the engine reports a pending reset.
        if (!NorveLixEngine.isResetPending()) {
            String channelId;
            // Only "messages" and "sip-message:" targets count as messages; any other target, such
            // as "recents" or "voicemail" from syncAttention, goes to the communication_activity
            // channel and gets the "reminder" category.
            if (!target.equals("messages") && !target.startsWith("sip-message:")) {
                channelId = "communication_activity";
            } else if (sound) {
                channelId = "sip_messages";
            } else {
                channelId = "sip_messages_silent";
            }
            int sdk = Build.VERSION.SDK_INT;
            // Channels exist from API 26; registering an id that already exists is allowed, so the
            // channel is set up again on every post.
            if (sdk >= 26) {
                AttentionChannels.prepareChannels();
                NotificationChannel channel = AttentionChannels.createChannel(channelId,
                        !target.equals("messages") && !target.startsWith("sip-message:") ? "Missed calls and voicemail"
                        : sound ? "SIP messages" : "SIP messages (silent)");
                if (!sound) {
                    AttentionChannels.silenceChannel(channel);
                }
                manager.createNotificationChannel(channel);
            }
            // From API 33 the POST_NOTIFICATIONS runtime permission is required; without it the
            // call returns without posting or reporting anything.
            if (sdk < 33 || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                // The data URI carries the encoded tag, so intents for different tags are not
                // equal and each notification keeps its own PendingIntent even though all use
                // request code 0 with FLAG_UPDATE_CURRENT; two posts for the same tag share one,
                // and the later extras replace the earlier ones.
                Intent intent = new Intent(context, MainActivity.class).setAction("showAttention")
                        .setData(Uri.parse("norvelix-attention://open/" + Uri.encode(tag)))
                        .putExtra("attentionTarget", target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationBuilder builder = new NotificationBuilder(context, channelId);
                builder.notification.icon = R.drawable.ic_notification;
                builder.contentTitle = NotificationBuilder.truncateText(title);
                builder.contentText = NotificationBuilder.truncateText(text);
                BigTextStyle style = new BigTextStyle();
                style.bigText = NotificationBuilder.truncateText(text);
                builder.setStyle(style);
                // Badge count: 1 for pushed items, or the unread, missed-call or voicemail count
                // passed by syncAttention.
                builder.number = number;
                builder.category = !target.equals("messages") && !target.startsWith("sip-message:") ? "reminder" : "msg";
                builder.visibility = Notification.VISIBILITY_PRIVATE;
                builder.priority = Notification.PRIORITY_HIGH;
                builder.silent = !sound;
                // Auto-cancel removes the notification when tapped; the displayed set is only
                // brought in line on the next syncAttention.
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.contentIntent = contentIntent;
                Notification notification = builder.build();
                // Notifications are keyed by (tag, 0), and every cancel in this class uses the
                // same pair, so the tag alone identifies a notification.
                manager.notify(tag, 0, notification);
            }
        }
    }

    public static void startPolling(Context context) {
        // compareAndSet lets only the first caller through; repeated or concurrent callers return
        // at once.
        if (!scheduled.compareAndSet(false, true)) {
            return;
        }
        // The application context is kept so the repeating task does not hold on to the caller's
        // Activity or Service.
        Context applicationContext = context.getApplicationContext();
        ContextRunnable task = new ContextRunnable(applicationContext, 1);
        // First run after 1 second, then 2 seconds after each run finishes; on the single-thread
        // scheduler a slow run delays the next one rather than overlapping it.
        scheduler.scheduleWithFixedDelay(task, 1L, 2L, TimeUnit.SECONDS);
    }

    /**
     * Posts one incoming message unless its conversation's notified:<tag> is already at or above
     * the conversation id, then records that id. The tag format
     * attention:message:<profileId>:<peer> matches syncAttention, so both paths share the same
     * notified: entries and a message shown here is not shown again by a later sync.
     */
    public final void notifyMessage(Context context, JSONObject message, JSONObject conversation) throws JSONException {
        Context applicationContext = context.getApplicationContext();
        // On the main thread the work is wrapped in a BackgroundTask on the scheduler and this
        // call returns at once, because the engine command below blocks until it returns its
        // response.
        if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
            scheduler.execute(new BackgroundTask(applicationContext, message, conversation, 0));
            return;
        }
        // If the engine isn't ready, nothing is posted and nothing is recorded.
        if (NorveLixEngine.isEngineReady()) {
            int profileId = conversation.getInt("profileId");
            String peer = conversation.getString("peer");
            long id = conversation.getLong("id");
            String tag = "attention:message:" + profileId + ":" + peer;
            // Quick check before the engine round trip; it is repeated inside the lock because
            // another thread may have recorded this id meanwhile. Example:
            // notified:attention:message:2:alice holds 40 and the conversation id is 41, so it
            // proceeds; at 41 or above it stops.
            if (applicationContext.getSharedPreferences("norvelix_attention", Context.MODE_PRIVATE).getLong("notified:".concat(tag), 0L)
                    < id) {
                String request = new JSONObject().put("op", "attention").put("profileId", profileId).toString();
                String response = NorveLixEngine.INSTANCE.handleCommand(request);
                // A null response drops the message without recording it.
                if (response != null) {
                    JSONObject attention = new JSONObject(response);
                    synchronized (this) {
                        SharedPreferences preferences = applicationContext.getSharedPreferences("norvelix_attention",
                                Context.MODE_PRIVATE);
                        if (preferences.getLong("notified:".concat(tag), 0L) < id) {
                            // While in a call with this peer focused, no notification is posted
                            // and the tag stays out of displayed, but the ids below are still
                            // recorded, so the message is not posted later either.
                            boolean focused = NorveLixCallService.inCall
                                    && peer.equals(attention.optString("focusedPeer"));
                            if (!focused) {
                                NotificationManager manager = applicationContext.getSystemService(NotificationManager.class);
                                String target = attentionTarget(message);
                                String title = message.optString("title", "New message");
                                String text = message.getString("text");
                                Object parsed;
                                // The text may be a JSON envelope; anything that doesn't parse as
                                // a JSON object is shown as it is.
                                try {
                                    parsed = new JSONObject(text);
                                } catch (Throwable e) {
                                    parsed = new Failure(e);
                                }
                                JSONObject body = (JSONObject) (parsed instanceof Failure ? null : parsed);
                                // For an envelope with attachments the body field is shown
                                // instead; optString yields "" when body is missing, and a blank
                                // body becomes "Attachment".
                                if (body != null && body.has("attachments")) {
                                    text = body.optString("body");
                                    if (StringsKt.isBlank(text)) {
                                        text = null;
                                    }
                                    if (text == null) {
                                        text = "Attachment";
                                    }
                                }
                                // Badge count 1; sound follows the engine's messageSounds flag,
                                // defaulting to on.
                                post(applicationContext, manager, tag, target, title, text, 1,
                                        attention.optBoolean("messageSounds", true));
                            }
                            // The stored set is copied before adding, since a set returned by
                            // getStringSet must not be modified in place.
                            Set empty = Collections.EMPTY_SET;
                            Set<String> stored = preferences.getStringSet("displayed", empty);
                            Set displayed = new LinkedHashSet<>(stored != null ? stored : empty);
                            if (!focused) {
                                displayed.add(tag);
                            }
                            // message:<profileId> only moves up, to the largest id seen, so
                            // syncAttention treats this id as handled; apply writes asynchronously
                            // while the in-memory preferences already show the new values.
                            preferences.edit().putLong("notified:".concat(tag), id)
                                    .putLong("message:" + profileId, Math.max(preferences.getLong("message:" + profileId, 0L), id))
                                    .putStringSet("displayed", displayed).apply();
                        }
                    }
                }
            }
        }
    }

    /**
     * A discarded item's notification is cancelled and its tag is dropped from displayed, while
     * its attention:provider:<id> flag stays true, so notifyProvider won't post it again.
     */
    public final synchronized void updateProvider(Context context, JSONObject item, JSONObject update) throws JSONException {
        String tag = "attention:provider:" + item.getString("id");
        SharedPreferences preferences = context.getSharedPreferences("norvelix_attention", Context.MODE_PRIVATE);
        if (update.optBoolean("discarded")) {
            context.getSystemService(NotificationManager.class).cancel(tag, 0);
            Set empty = Collections.EMPTY_SET;
            Set<String> stored = preferences.getStringSet("displayed", empty);
            Set displayed = new LinkedHashSet<>(stored != null ? stored : empty);
            displayed.remove(tag);
            preferences.edit().putStringSet("displayed", displayed).apply();
            return;
        }
        // When the item was already notified and the update names a message id, that id is set on
        // the matching conversation tag and raised into message:<profileId>, so syncAttention,
        // which posts only ids above notified:<tag>, skips it. Example: update {profileId: 2,
        // peer: "bob", id: 57} sets notified:attention:message:2:bob to 57.
        if (preferences.getBoolean(tag, false) && update.optLong("id") > 0L) {
            String messageTag = "attention:message:" + update.getInt("profileId") + ":" + update.getString("peer");
            preferences.edit().putLong("notified:".concat(messageTag), update.getLong("id"))
                    .putLong("message:" + update.getInt("profileId"),
                    Math.max(preferences.getLong("message:" + update.getInt("profileId"), 0L),
                    update.getLong("id"))).apply();
        }
    }

    /**
     * Posts a provider item once: the boolean preference keyed by its tag marks it as done, and it
     * is checked both before the engine call and again under the lock.
     */
    public final void notifyProvider(Context context, JSONObject item) {
        try {
            Context applicationContext = context.getApplicationContext();
            if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                // Like notifyMessage, a main-thread call hands the work to the scheduler, here as
                // a ProviderTask.
                scheduler.execute(new ProviderTask(applicationContext, 1, item));
                return;
            }
            if (NorveLixEngine.isEngineReady()) {
                String tag = StringUtils.concat("attention:provider:", item.getString("id"));
                if (!applicationContext.getSharedPreferences("norvelix_attention", Context.MODE_PRIVATE).getBoolean(tag, false)) {
                    String request = new JSONObject().put("op", "attention").put("profileId", item.getInt("profileId"))
                            .toString();
                    String response = NorveLixEngine.INSTANCE.handleCommand(request);
                    if (response != null) {
                        JSONObject attention = new JSONObject(response);
                        // An error response posts nothing and leaves the flag unset, so a later
                        // call for the same item tries again.
                        if (!attention.has("error")) {
                            synchronized (this) {
                                SharedPreferences preferences = applicationContext.getSharedPreferences("norvelix_attention",
                                        Context.MODE_PRIVATE);
                                if (!preferences.getBoolean(tag, false)) {
                                    NotificationManager manager = applicationContext.getSystemService(NotificationManager.class);
                                    String target = attentionTarget(item);
                                    String title = item.optString("title", "New message");
                                    String text = item.getString("text");
                                    post(applicationContext, manager, tag, target, title, text, 1,
                                            attention.optBoolean("messageSounds", true));
                                    Set empty = Collections.EMPTY_SET;
                                    Set<String> stored = preferences.getStringSet("displayed", empty);
                                    Set displayed = new LinkedHashSet<>(stored != null ? stored : empty);
                                    displayed.add(tag);
                                    // The flag and the displayed tag are written in one edit;
                                    // nothing in this class clears the flag, which is what keeps
                                    // the item from being posted twice.
                                    preferences.edit().putBoolean(tag, true).putStringSet("displayed", displayed).apply();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, including a checked JSONException, is rethrown unchanged through
            // sneakyThrow, since this method declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Full pass over the engine's attention snapshot. It posts conversations, missed calls and
     * voicemail that moved past their stored markers, then cancels every displayed tag not kept in
     * this pass. Provider tags are always kept, so only updateProvider removes them. It does
     * nothing while a reset is pending, while the engine isn't ready, or when the response is
     * null.
     */
    public final void syncAttention(Context context) throws JSONException {
        if (!NorveLixEngine.isResetPending() && NorveLixEngine.isEngineReady()) {
            String response = NorveLixEngine.INSTANCE.handleCommand("{\"op\":\"attention\"}");
            if (response != null) {
                JSONObject attention = new JSONObject(response);
                synchronized (this) {
                    // A snapshot with an error or without a positive profileId changes nothing,
                    // neither notifications nor stored markers.
                    if (attention.has("error") || attention.optInt("profileId") <= 0) {
                        return;
                    }
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    SharedPreferences preferences = context.getSharedPreferences("norvelix_attention", Context.MODE_PRIVATE);
                    String profileId = String.valueOf(attention.optInt("profileId"));
                    boolean messageSounds = attention.optBoolean("messageSounds", true);
                    Set empty = Collections.EMPTY_SET;
                    Set<String> stored = preferences.getStringSet("displayed", empty);
                    Set displayedTags = stored != null ? stored : empty;
                    ArrayList providerTags = new ArrayList<>();
                    Iterator iterator = displayedTags.iterator();
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        String displayedTag = (String) next;
                        if (displayedTag.startsWith("attention:provider:")) {
                            providerTags.add(next);
                        }
                    }
                    // keep starts with the provider tags and collects every tag that should stay
                    // shown; at the end it replaces displayed, and anything outside it is
                    // cancelled.
                    Set keep = new LinkedHashSet<>(providerTags);
                    long lastMessageId = preferences.getLong("message:" + profileId, -1L);
                    // With no stored marker (-1), this pass only records a baseline and posts no
                    // messages, so old conversations are not announced. The marker is written back
                    // as at least 0, so only the very first pass counts as first.
                    boolean firstSync = lastMessageId < 0L;
                    // New messages are those past the stored id, in whatever order they are listed.
                    long storedMessageId = lastMessageId;
                    JSONArray conversations = attention.optJSONArray("conversations");
                    if (conversations != null) {
                        int length = conversations.length();
                        for (int index = 0; index < length; index++) {
                            JSONObject conversation = conversations.getJSONObject(index);
                            long id = conversation.optLong("id");
                            // A conversation without its own profileId takes the snapshot's
                            // profileId.
                            String conversationProfileId = String.valueOf(conversation.optInt("profileId", Integer.parseInt(profileId)));
                            String tag = "attention:message:" + conversationProfileId + ":" + conversation.optString("peer");
                            // Every listed conversation's tag is kept even when nothing is posted
                            // now, so an existing notification for it survives this pass.
                            keep.add(tag);
                            // The peer focused during a call has its notification cancelled and is
                            // left out of keep; its notified: entry is not touched.
                            if (NorveLixCallService.inCall && Objects.equals(conversationProfileId, profileId)
                                    && Objects.equals(conversation.optString("peer"), attention.optString("focusedPeer"))) {
                                manager.cancel(tag, 0);
                                keep.remove(tag);
                            } else if (!firstSync && id > storedMessageId
                                    && preferences.getLong("notified:" + tag, 0L) < id) {
                                // Posting needs three conditions: this is not the first pass, the
                                // id is above the pass's starting marker, and it is above this
                                // tag's notified: entry, which notifyMessage or updateProvider may
                                // already have raised. The sender is the user part of the URI,
                                // with any sip: or sips: prefix removed.
                                String uri = conversation.optString("uri");
                                String user = StringUtils.substringBefore(
                                        StringsKt.removePrefix(StringsKt.removePrefix(uri, "sip:"), "sips:"), '@');
                                // Trim '<', '>' and spaces from both ends of the user part
                                char[] trimChars = {'<', '>', ' '};
                                // start walks forward over trimmable characters, then end walks
                                // backward and stops at the first kept character. Example: "< bob
                                // >" gives start 2 and end 4, so sender is "bob"; an empty or
                                // all-trimmable user leaves start past end and yields "", which
                                // becomes "New message" below.
                                int end = user.length() - 1;
                                boolean startFound = false;
                                int start = 0;
                                while (start <= end) {
                                    char current = user.charAt(!startFound ? start : end);
                                    int match = 0;
                                    // Linear search over the three trim characters: match ends as
                                    // the index found, or as -1 when all three miss.
                                    while (true) {
                                        if (match >= 3) {
                                            match = -1;
                                            break;
                                        }
                                        if (current == trimChars[match]) {
                                            break;
                                        }
                                        match++;
                                    }
                                    boolean trimmable = match >= 0;
                                    if (!startFound) {
                                        if (!trimmable) {
                                            startFound = true;
                                        } else {
                                            start++;
                                        }
                                    } else {
                                        if (!trimmable) {
                                            break;
                                        }
                                        end--;
                                    }
                                }
                                String sender = user.subSequence(start, end + 1).toString();
                                String text = conversation.optString("text");
                                Object parsed;
                                try {
                                    parsed = new JSONObject(text);
                                } catch (Throwable e) {
                                    parsed = new Failure(e);
                                }
                                if (parsed instanceof Failure) {
                                    parsed = null;
                                }
                                JSONObject body = (JSONObject) parsed;
                                String contentType = conversation.optString("contentType");
                                // A file-transfer content type or an attachments envelope shows
                                // the body field; when there is no body text, including when the
                                // text is not JSON at all, the notification says "Attachment".
                                if (contentType.startsWith("application/x-norvelix-filetransfer")
                                        || body != null && body.has("attachments")) {
                                    if (body != null) {
                                        text = body.optString("body");
                                        if (text != null) {
                                            if (StringsKt.isBlank(text)) {
                                                text = null;
                                            }
                                            if (text == null) {
                                                text = "Attachment";
                                            }
                                        } else {
                                            text = "Attachment";
                                        }
                                    } else {
                                        text = "Attachment";
                                    }
                                }
                                if (StringsKt.isBlank(sender)) {
                                    sender = "New message";
                                }
                                // The text is cut to its first 300 characters, the badge is the
                                // conversation's unread count (0 if absent), and the target is
                                // always "messages".
                                post(context, manager, tag, "messages", sender, StringsKt.take(text, 300),
                                        conversation.optInt("unread"), messageSounds);
                                // Only posted conversations get their notified: entry raised.
                                preferences.edit().putLong("notified:" + tag, id).apply();
                            }
                            // The marker advances for every listed conversation, including the
                            // focused one and those not posted.
                            lastMessageId = Math.max(lastMessageId, id);
                        }
                    }
                    // The floor of 0 turns an absent marker into a real one even when no
                    // conversations were listed, ending first-pass mode for the next call.
                    preferences.edit().putLong("message:" + profileId, Math.max(0L, lastMessageId)).apply();
                    int missed = attention.optInt("missed");
                    long lastMissedId = attention.optLong("lastMissedId");
                    long previousMissedId = preferences.getLong("missed", -1L);
                    // A missed count above 0 keeps the tag shown; a new post also needs a stored
                    // id and a larger lastMissedId. Example: stored 4, lastMissedId 6 and missed 2
                    // post "2 missed calls" with badge 2; at missed 0 the tag is left out of keep
                    // and cancelled below.
                    if (missed > 0) {
                        keep.add("attention:missed");
                        if (previousMissedId >= 0L && lastMissedId > previousMissedId) {
                            post(context, manager, "attention:missed", "recents", "Missed call",
                                    missed == 1 ? "1 missed call" : missed + " missed calls", missed, true);
                        }
                    }
                    // The stored id never decreases and is at least 0 after the first pass, so the
                    // first pass only sets the baseline.
                    preferences.edit().putLong("missed", Math.max(lastMissedId, Math.max(previousMissedId, 0L))).apply();
                    // Voicemail is tracked only when the snapshot isn't hosted; for hosted
                    // snapshots no voicemail tag is kept, so any displayed one is cancelled below.
                    if (!attention.optBoolean("hosted")) {
                        long voicemailAccountId = attention.optLong("voicemailAccountId");
                        int voicemailCount = attention.optInt("voicemailCount");
                        boolean voicemailWaiting = attention.optBoolean("voicemailWaiting");
                        int waitingCount;
                        // A waiting flag with a count of 0 still counts as 1, so an indicator
                        // without a count can still count as growth.
                        if (voicemailWaiting) {
                            waitingCount = Math.max(voicemailCount, 1);
                        } else {
                            waitingCount = 0;
                        }
                        int previousCount = preferences.getInt("voicemail:" + voicemailAccountId, -1);
                        if (voicemailWaiting) {
                            keep.add("attention:voicemail:" + voicemailAccountId);
                            // Posts only when a previous count is stored and the waiting count
                            // grew. Example: stored 2 and waiting with count 3 posts "3 unread
                            // voicemail messages"; waiting with count 0 against a stored 0 gives 1
                            // and posts "You have new voicemail".
                            if (previousCount >= 0 && waitingCount > previousCount) {
                                post(context, manager, "attention:voicemail:" + voicemailAccountId, "voicemail",
                                        "New voicemail",
                                        voicemailCount > 0 ? voicemailCount + " unread voicemail messages" : "You have new voicemail",
                                        voicemailCount, true);
                            }
                        }
                        // The count is stored per voicemail account id, and it is 0 when nothing
                        // waits, so the next waiting indicator counts as growth.
                        preferences.edit().putInt("voicemail:" + voicemailAccountId, waitingCount).apply();
                    }
                    Set emptyAgain = Collections.EMPTY_SET;
                    Set<String> storedAgain = preferences.getStringSet("displayed", emptyAgain);
                    Set<String> previousTags = storedAgain != null ? storedAgain : emptyAgain;
                    // Tags shown before this pass but not kept are cancelled, and the displayed
                    // set then becomes exactly keep.
                    for (String displayedTag : previousTags) {
                        if (!keep.contains(displayedTag)) {
                            manager.cancel(displayedTag, 0);
                        }
                    }
                    preferences.edit().putStringSet("displayed", keep).apply();
                }
            }
        }
    }

    /**
     * Declared to return RuntimeException so callers can write throw sneakyThrow(...); the
     * unchecked cast to T lets a checked exception leave a method that does not declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
