/*
 * Receives Firebase Cloud Messaging data pushes and sends each one down one of several paths,
 * chosen by its keys. The paths are a hosted-message notification, an XMPP wake that asks the
 * engine for a snapshot, a BYO message that is stored and handed to the engine, or a call wake or
 * cancel that starts or withdraws an incoming call. handleMessage starts the engine first and
 * drops everything while a reset is pending; the branches are tried in order, so a push takes at
 * most one path. Several paths block the messaging thread on a CountDownLatch for at most 8
 * seconds so engine work can run before the callback returns. onNewToken saves a rotated token and
 * forwards it to sync only once the engine is ready.
 */
package co.jalrizo.sessioncloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PushTokenStore;
import unnamed.AttentionState;
import unnamed.BigTextStyle;
import unnamed.ByoPushManager;
import unnamed.DispatchTask2;
import unnamed.EngineActionRunnable;
import unnamed.Failure;
import unnamed.FeatureFlags;
import unnamed.HostedStatus;
import unnamed.LatchReleaseRunnable;
import unnamed.LineIterator;
import unnamed.MainThreadAction;
import unnamed.MultiTask;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.PendingCall;
import unnamed.PushMessageHandler;
import unnamed.StringUtils;
import unnamed.SyncScheduler;
import unnamed.XmppPush;
import unnamed.XmppPushState;
import unnamed.XmppSnapshotCallback;

public final class NorveLixMessagingService extends FirebaseMessagingService
{
    public static final int DEFAULT_ID = 0;

    private static final String TAG = "NorveLixPush";

    /**
     * An interrupt during a latch wait restores the thread's interrupt flag, and a JSON error in
     * the payload is logged instead of thrown; other exceptions are not caught here.
     */
    @Override
    public final void onMessageReceived(RemoteMessage message)
    {
        try
        {
            handleMessage(message);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (JSONException e)
        {
            Log.w(TAG, "Push payload could not be read", e);
        }
    }

    /**
     * The branch is chosen first by "type" equal to hosted_message, then by "xmpp" equal to "true"
     * or "1", then by everything else, where a valid BYO message takes precedence over call
     * handling.
     */
    private void handleMessage(RemoteMessage message) throws InterruptedException, JSONException
    {
        // The engine must be initialised before isResetPending is asked. While a reset is pending,
        // every push is dropped.
        NorveLixEngine.INSTANCE.start(getApplicationContext());
        if (NorveLixEngine.isResetPending())
            return;

        Map<String, String> data = message.getData();

        if (Objects.equals(data.get("type"), "hosted_message"))
        {
            Log.i(TAG, "Hosted message wake received");
            Context context = getApplicationContext();
            new Handler(Looper.getMainLooper()).post(new MainThreadAction(1));
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android 8.0 (API 26) and later a notification needs its channel to exist, so the
            // channel is created before anything is posted to it.
            if (Build.VERSION.SDK_INT >= 26)
            {
                NotificationChannels.checkSupported();
                notificationManager.createNotificationChannel(
                        NotificationChannels.hostedMessagesChannel());
            }

            // On Android 13 (API 33) and later posting needs the POST_NOTIFICATIONS grant; without
            // it the branch ends with no notification and nothing else is done.
            if (Build.VERSION.SDK_INT < 33 ||
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED)
            {
                // One notification per conversation
                String conversationId = data.get("conversationId");
                if (conversationId == null)
                    conversationId = "";
                // Masking off the sign bit keeps the id non-negative, so a hash of -5 becomes
                // 2147483643; the same conversation id always gives the same notification id.
                int notificationId = conversationId.hashCode() & 0x7FFFFFFF;
                // Tapping opens MainActivity with the showMessages action; CLEAR_TOP with
                // SINGLE_TOP reuses an instance already on top instead of stacking another.
                Intent intent = new Intent(context, MainActivity.class)
                        .setAction("showMessages")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Using the notification id as the request code keeps each conversation's
                // PendingIntent separate, and FLAG_UPDATE_CURRENT refreshes an existing one for
                // that conversation.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Title and text each fall back to "New message" when missing or blank.
                String notificationTitle = data.get("senderDisplayName");
                if (notificationTitle != null)
                {
                    if (StringsKt.isBlank(notificationTitle))
                        notificationTitle = null;
                    if (notificationTitle == null)
                        notificationTitle = "New message";
                }
                else
                    notificationTitle = "New message";
                String notificationText = data.get("text");
                if (notificationText != null)
                {
                    if (StringsKt.isBlank(notificationText))
                        notificationText = null;
                    if (notificationText == null)
                        notificationText = "New message";
                }
                else
                    notificationText = "New message";

                // The notification goes to the hosted_messages channel created above, stays
                // private on the lock screen and cancels itself when tapped.
                NotificationBuilder builder = new NotificationBuilder(context, "hosted_messages");
                builder.notification.icon = R.drawable.ic_notification;
                builder.contentTitle = NotificationBuilder.truncateText(notificationTitle);
                builder.contentText = NotificationBuilder.truncateText(notificationText);
                BigTextStyle style = new BigTextStyle();
                style.bigText = NotificationBuilder.truncateText(notificationText);
                builder.setStyle(style);
                builder.category = Notification.CATEGORY_MESSAGE;
                builder.visibility = Notification.VISIBILITY_PRIVATE;
                builder.priority = Notification.PRIORITY_HIGH;
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.contentIntent = pendingIntent;
                Notification notification = builder.build();
                // Tag and id together identify the notification, so a new message in the same
                // conversation replaces the earlier one instead of adding another.
                notificationManager.notify("hosted:" + conversationId, notificationId, notification);
                return;
            }
        }
        else if (ArraysKt.toSet(new String[]{"true", "1"}).contains(data.get("xmpp")))
        {
            Context context = getApplicationContext();
            // If the flag is off or a reset is pending, the XMPP push is dropped.
            if (FeatureFlags.isEnabled() && ! NorveLixEngine.isResetPending())
            {
                XmppPush push = null;
                if (ArraysKt.toSet(new String[]{"true", "1"}).contains(data.get("xmpp")))
                {
                    boolean wake = ArraysKt.toSet(new String[]{"true", "1"}).contains(data.get("wake"));
                    String recipientJid = data.get("recipientJid");
                    String recipient = StringUtils.substringBefore(recipientJid == null ? "" : recipientJid, '/');
                    String senderJid = data.get("senderJid");
                    String sender = StringUtils.substringBefore(senderJid == null ? "" : senderJid, '/');
                    Pattern jidPattern = Pattern.compile("^[^\\s/@]+@[^\\s/@]+$");
                    // A wake push does not need a valid sender
                    if (jidPattern.matcher(recipient).matches() && (wake || jidPattern.matcher(sender).matches()))
                    {
                        String senderName = data.get("senderName");
                        String displayName;
                        if (senderName != null && ! StringsKt.isBlank(senderName))
                            displayName = StringsKt.take(senderName, 200);
                        else
                            displayName = sender;

                        String body = data.get("messageBody");
                        String preview;
                        if (body != null && ! StringsKt.isBlank(body))
                        {
                            LineIterator lines = new LineIterator(body);
                            // Only the first line is tried as a link; a URI syntax error is caught
                            // into a Failure, so uri stays null and the body is kept as sent.
                            String firstLine = ( String ) (! lines.hasNext() ? null : lines.next());
                            String trimmedLine = firstLine != null ? StringsKt.trim(firstLine).toString() : null;
                            Object parsed;
                            try
                            {
                                parsed = new URI(trimmedLine == null ? "" : trimmedLine);
                            }
                            catch (Throwable throwable)
                            {
                                parsed = new Failure(throwable);
                            }
                            URI uri = ( URI ) (parsed instanceof Failure ? null : parsed);

                            // A file link on the first line is replaced by the remaining text or by its kind
                            if (uri != null && Objects.equals(uri.getScheme(), "https"))
                            {
                                String host = uri.getHost();
                                String path = uri.getPath();
                                if (host != null && host.length() != 0 &&
                                        uri.getUserInfo() == null && uri.getFragment() == null &&
                                        path != null && path.length() != 0 &&
                                        (path.length() <= 0 ||
                                                ! CharsKt.equals(path.charAt(path.length() - 1), '/', false)))
                                {
                                    // The link line is dropped and the rest, trimmed, becomes the
                                    // body; with no newline the body becomes empty and the file
                                    // kind is used instead.
                                    int newline = StringsKt.indexOf(body, '\n', 0, false);
                                    body = StringsKt.trim(newline != -1
                                            ? body.substring(newline + 1, body.length())
                                            : "").toString();
                                    if (body.length() <= 0)
                                    {
                                        String extension = StringsKt.substringAfterLast(path, '.', path)
                                                .toLowerCase(Locale.ROOT);
                                        switch (extension)
                                        {
                                            case "bmp":
                                            case "gif":
                                            case "jpg":
                                            case "png":
                                            case "svg":
                                            case "tif":
                                            case "avif":
                                            case "heic":
                                            case "heif":
                                            case "jpeg":
                                            case "tiff":
                                            case "webp":
                                                body = "Photo";
                                                break;
                                            case "3gp":
                                            case "avi":
                                            case "m4v":
                                            case "mkv":
                                            case "mp4":
                                            case "mov":
                                            case "mpg":
                                            case "mpeg":
                                            case "webm":
                                                body = "Video";
                                                break;
                                            default:
                                                body = "File";
                                                break;
                                        }
                                    }
                                }
                            }
                            // The preview is capped at 1000 characters.
                            preview = StringsKt.take(body, 1000);
                        }
                        else
                            preview = "New message";
                        // push stays null when the addresses fail validation, and then nothing
                        // more is done for this push.
                        push = new XmppPush(recipient, sender, displayName, preview, wake);
                    }
                }
                if (push != null)
                {
                    // The latch goes to the snapshot callback together with the push; the wait
                    // gives up after 8 seconds, and its result is not checked.
                    CountDownLatch latch = new CountDownLatch(1);
                    NorveLixEngine.handleCommandExecuted("{\"op\":\"snapshot\"}",
                            new XmppSnapshotCallback(push, context, latch));
                    latch.await(8L, TimeUnit.SECONDS);
                }
            }
        }
        else
        {
            String fcmMessageId = message.getMessageId();

            // A non-null payload marks a valid BYO message; with the feature flag off it is
            // dropped, and the call handling below is still skipped.
            JSONObject payload = parseByoMessage(data, fcmMessageId);
            if (payload != null)
            {
                if (FeatureFlags.isEnabled())
                {
                    try
                    {
                        // The push is stored before the engine task runs, and the task receives
                        // the latch through MultiTask. The wait is capped at 8 seconds, and any
                        // exception in these steps is logged and the push dropped.
                        PushMessageHandler.INSTANCE.storePush(getApplicationContext(), payload);

                        CountDownLatch latch = new CountDownLatch(1);
                        MultiTask callback = new MultiTask(4, latch);
                        NorveLixEngine.executor.execute(
                                new EngineActionRunnable(getApplicationContext(), 1, callback));
                        latch.await(8L, TimeUnit.SECONDS);
                        return;
                    }
                    catch (Exception exception)
                    {
                        Log.w(TAG, "Unable to process BYO message push");
                        return;
                    }
                }
            }
            else if (! data.containsKey("text") && ! data.containsKey("xmpp"))
            {
                // The profile comes from "sipId", else "profileId"; a non-numeric value gives
                // null, which sends the push to the scType checks below.
                String profileIdText = data.get("sipId");
                if (profileIdText == null)
                    profileIdText = data.get("profileId");
                Integer profileId = profileIdText != null ? StringsKt.toIntOrNull(profileIdText) : null;
                String callId = data.get("callId");
                if (callId == null || StringsKt.isBlank(callId))
                    callId = null;

                // A cancel with a profile but no call id does nothing and does not fall through to
                // the scType checks.
                if (profileId != null && data.get("cancel") != null)
                {
                    if (callId != null)
                    {
                        // Every access to the pending-call map in this class holds the
                        // AttentionState instance lock. DispatchTask2 is then posted to run on the
                        // main looper.
                        synchronized (AttentionState.INSTANCE)
                        {
                            AttentionState.pendingCalls.remove(callId);
                        }
                        new Handler(Looper.getMainLooper()).post(new DispatchTask2(17, callId));
                        return;
                    }
                }
                else if (profileId != null && data.get("missedcall") == null && callId != null)
                {
                    Executor executor = NorveLixEngine.executor;
                    if (! NorveLixEngine.isEngineReady() || NorveLixEngine.isResetPending())
                    {
                        // Wait for the engine to load account storage
                        boolean loaded = false;
                        // A task holding the latch is queued on the engine executor. Storage
                        // counts as loaded only if the latch is released within 8000 ms and the
                        // engine then reports ready with no reset pending; an interrupt restores
                        // the flag and leaves loaded false.
                        CountDownLatch latch = new CountDownLatch(1);
                        executor.execute(new LatchReleaseRunnable(latch, 0));
                        try
                        {
                            loaded = latch.await(8000L, TimeUnit.MILLISECONDS) &&
                                    NorveLixEngine.isEngineReady() && ! NorveLixEngine.isResetPending();
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                        }
                        if (! loaded)
                        {
                            Log.w(TAG, "BYO call wake could not load account storage");
                            return;
                        }
                    }

                    // Wakes for an account whose hosted status is anything but ENABLED are
                    // ignored.
                    if (ByoPushManager.getHostedStatus(getApplicationContext(), profileId.intValue()) != HostedStatus.ENABLED)
                    {
                        Log.i(TAG, "Ignoring BYO call wake for an unavailable account");
                        return;
                    }

                    String relayHost = data.get("puship");
                    String relayToken = data.get("pushToken");
                    // Relay host and token must both be non-blank, or the wake is dropped without
                    // a log. A sent time of 0 skips the age check, while a push sent 61000 ms
                    // before now is dropped as stale.
                    if (relayHost != null && ! StringsKt.isBlank(relayHost) &&
                            relayToken != null && ! StringsKt.isBlank(relayToken))
                    {
                        // Wakes older than a minute are stale
                        if (message.getSentTime() > 0L && System.currentTimeMillis() - message.getSentTime() > 60000L)
                        {
                            Log.i(TAG, "Ignoring expired BYO call wake");
                            return;
                        }
                        int priority = message.getPriority();
                        Log.i(TAG, "BYO FCM call wake received profile=" + profileId + " priority=" + priority);

                        // The caller label prefers remoteDisplayName, then remoteUser, then
                        // remoteAor, then "Incoming call"; remoteAor is only checked for null.
                        String caller = data.get("remoteDisplayName");
                        if (caller == null || StringsKt.isBlank(caller))
                        {
                            caller = data.get("remoteUser");
                            if (caller == null || StringsKt.isBlank(caller))
                            {
                                caller = data.get("remoteAor");
                                if (caller == null)
                                    caller = "Incoming call";
                            }
                        }

                        // The call service receives the relay profile, host and token along with
                        // the call id and the caller label.
                        Intent intent = new Intent(this, NorveLixCallService.class)
                                .putExtra("pushCallId", callId)
                                .putExtra("caller", caller)
                                .putExtra("relayProfileId", profileId.intValue())
                                .putExtra("relayHost", relayHost)
                                .putExtra("relayToken", relayToken);
                        try
                        {
                            // Before Android 8.0 a plain startService is used; from 8.0 on, a
                            // background start must go through startForegroundService. A failed
                            // start is logged and ends the push.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                            {
                                startService(intent);
                                return;
                            }
                            ContextCompat.startForegroundService(this, intent);
                            return;
                        }
                        catch (Exception exception)
                        {
                            Log.e(TAG, "Unable to start BYO incoming call service", exception);
                            return;
                        }
                    }
                }
                else
                {
                    // Pushes without a numeric profile, or with a "missedcall" key, end up here
                    // and are handled only when scType and a non-blank scCallId are both present.
                    String scType = data.get("scType");
                    String scCallId = data.get("scCallId");
                    if (scType != null && scCallId != null && ! StringsKt.isBlank(scCallId))
                    {
                        if (scType.equals("callCancel"))
                        {
                            synchronized (AttentionState.INSTANCE)
                            {
                                AttentionState.pendingCalls.remove(scCallId);
                            }
                            new Handler(Looper.getMainLooper()).post(new DispatchTask2(17, scCallId));
                            return;
                        }
                        if (scType.equals("call"))
                        {
                            // Wakes older than a minute are stale
                            if (message.getSentTime() > 0L && System.currentTimeMillis() - message.getSentTime() > 60000L)
                            {
                                Log.i(TAG, "Ignoring expired call wake");
                                return;
                            }

                            Log.i(TAG, "Hosted FCM call wake received priority=" + message.getPriority());
                            AttentionState attention = AttentionState.INSTANCE;
                            String packageName = getApplicationContext().getPackageName();
                            String extension = data.get("scExtension");
                            if (extension == null)
                                extension = "";
                            String callerName = data.get("scCallerName");
                            if (callerName == null)
                                callerName = "";
                            String callerNumber = data.get("scCaller");
                            if (callerNumber == null)
                                callerNumber = "";
                            // nanoTime gives a monotonic clock, so the expiry ignores wall-clock
                            // changes; with a current value of 5000 ms the entry expires at 45000.
                            long nowMillis = System.nanoTime() / 1000000L;
                            synchronized (attention)
                            {
                                // Remember the caller details for 40 seconds, keeping at most 16 calls
                                if (packageName.equals("co.jalrizo.sessioncloud") &&
                                        ! StringsKt.isBlank(scCallId) && ! StringsKt.isBlank(extension) &&
                                        ! StringsKt.isBlank(callerName) && ! StringsKt.isBlank(callerNumber) &&
                                        ! Objects.equals(StringsKt.trim(callerName).toString(),
                                                StringsKt.trim(callerNumber).toString()))
                                {
                                    // Details are kept only for this app's own package name, when
                                    // the id, extension, name and number are all non-blank and the
                                    // trimmed name differs from the trimmed number, such as name
                                    // "Ann" with number "100".
                                    AttentionState.pendingCalls.put(scCallId,
                                            new PendingCall(extension, StringsKt.trim(callerName).toString(),
                                                    StringsKt.trim(callerNumber).toString(),
                                                    nowMillis + 40000L));
                                    // Eviction removes whichever key the map's key set yields
                                    // first, repeating until only 16 remain.
                                    while (AttentionState.pendingCalls.size() > 16)
                                        AttentionState.pendingCalls.remove(
                                                CollectionsKt.first(AttentionState.pendingCalls.keySet()));
                                }
                            }

                            // The caller label uses the untrimmed scCallerName, falling back to
                            // scCaller and then to "Incoming call"; a blank scCaller is still
                            // used.
                            String caller = data.get("scCallerName");
                            if (caller == null || StringsKt.isBlank(caller))
                            {
                                caller = data.get("scCaller");
                                if (caller == null)
                                    caller = "Incoming call";
                            }
                            Intent intent = new Intent(this, NorveLixCallService.class)
                                    .putExtra("pushCallId", scCallId)
                                    .putExtra("caller", caller);
                            try
                            {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                {
                                    startService(intent);
                                    return;
                                }
                                ContextCompat.startForegroundService(this, intent);
                                return;
                            }
                            catch (Exception exception)
                            {
                                Log.e(TAG, "Unable to start incoming call service", exception);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The token is saved before it is forwarded; if the engine is not ready, only the stored copy
     * and the XMPP state are updated here.
     */
    @Override
    public final void onNewToken(String token)
    {
        // Persist immediately
        PushTokenStore.saveFcmToken(getApplicationContext(), token);
        XmppPushState.updateToken(token);
        if (NorveLixEngine.isEngineReady())
            SyncScheduler.pushToken(0, SyncScheduler.defaultCallback, getApplicationContext(), token);
    }

    // Builds the pushMessage request for a BYO message wake, or null when the push is not one
    private static JSONObject parseByoMessage(Map<String, String> data, String fcmMessageId) throws JSONException
    {
        // Hosted messages, XMPP pushes ("true" or "1" in any case), cancels and missed calls are
        // never treated as BYO messages.
        if (Objects.equals(data.get("type"), "hosted_message"))
            return (null);

        String xmpp = data.get("xmpp");
        if (ArraysKt.toSet(new String[]{"true", "1"}).contains(xmpp != null ? xmpp.toLowerCase(Locale.ROOT) : null) ||
                data.containsKey("cancel") || data.containsKey("missedcall"))
            return (null);

        String profileIdText = data.get("sipId");
        if (profileIdText == null)
            profileIdText = data.get("profileId");
        if (profileIdText == null)
            return (null);
        // The profile id must parse as an int above zero, so "0", "-3" or "12a" reject the push.
        Integer profileId = StringsKt.toIntOrNull(profileIdText);
        if (profileId == null || profileId.intValue() <= 0)
            return (null);

        String text = data.get("text");
        // Text must be between 1 and 65536 characters long.
        if (text == null || text.length() <= 0 || text.length() > 65536)
            return (null);

        String remoteAor = data.get("remoteAor");
        if (remoteAor == null || StringsKt.isBlank(remoteAor))
        {
            remoteAor = data.get("remoteUser");
            if (remoteAor == null || StringsKt.isBlank(remoteAor))
                return (null);
        }

        String remoteUser;
        // For a name-addr such as "Bob <sip:b@h>", the text after '<' is cut at '>' to give
        // "sip:b@h"; a value without both brackets is just trimmed.
        if (StringsKt.indexOf(remoteAor, '<', 0, false) >= 0 && StringsKt.indexOf(remoteAor, '>', 0, false) >= 0)
        {
            int start = StringsKt.indexOf(remoteAor, '<', 0, false);
            if (start != -1)
                remoteAor = remoteAor.substring(start + 1, remoteAor.length());
            remoteUser = StringUtils.substringBefore(remoteAor, '>');
        }
        else
            remoteUser = StringsKt.trim(remoteAor).toString();
        // Reject overlong URIs and line breaks
        if (remoteUser.length() > 1024 || remoteUser.indexOf('\r') != -1 || remoteUser.indexOf('\n') != -1)
            return (null);

        String contentType = data.get("contentType");
        if (contentType == null || StringsKt.isBlank(contentType))
            contentType = "text/plain";

        String messageId = data.get("messageId");
        if (messageId == null || StringsKt.isBlank(messageId))
        {
            // The id prefers the data's messageId, then the FCM message id, then a random UUID, so
            // the request always carries a non-blank id.
            messageId = fcmMessageId != null && ! StringsKt.isBlank(fcmMessageId) ? fcmMessageId : null;
            if (messageId == null)
                messageId = UUID.randomUUID().toString();
        }

        // The title prefers remoteDisplayName, then the raw remoteUser value, and falls back to
        // the extracted URI.
        String title = remoteUser;
        String remoteDisplayName = data.get("remoteDisplayName");
        if (remoteDisplayName != null && ! StringsKt.isBlank(remoteDisplayName))
            title = remoteDisplayName;
        else
        {
            String remoteUserName = data.get("remoteUser");
            if (remoteUserName != null && ! StringsKt.isBlank(remoteUserName))
                title = remoteUserName;
        }

        JSONObject payload = new JSONObject()
                .put("op", "pushMessage")
                .put("profileId", profileId.intValue())
                .put("text", text)
                .put("uri", remoteUser)
                .put("contentType", contentType)
                .put("id", messageId)
                .put("title", title);

        String mailboxId = data.get("byoMailboxId");
        if (mailboxId == null)
            return (payload);
        // A mailbox id must be hex in 8-4-4-4-12 groups, and the message id must start with
        // "byo:", the mailbox id and ":"; otherwise the whole push is rejected.
        Pattern mailboxPattern = Pattern.compile("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
        if (! mailboxPattern.matcher(mailboxId).matches() ||
                ! payload.getString("id").startsWith("byo:" + mailboxId + ":"))
            return (null);
        payload.put("byoMailboxId", mailboxId);
        String fetchRequired = data.get("fetchRequired");
        // fetchRequired is true only for "true" or "1" in any case; a missing value gives false.
        payload.put("fetchRequired", ArraysKt.toSet(new String[]{"true", "1"})
                .contains(fetchRequired != null ? fetchRequired.toLowerCase(Locale.ROOT) : null));
        return (payload);
    }
}
