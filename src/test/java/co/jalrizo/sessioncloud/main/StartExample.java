/*
 * Runs a scripted session against MainActivity. Each line of the file named by the example system
 * property is a command: its first word picks an action and the rest is the argument; blank lines
 * and lines starting with # are skipped. After each line, settle acts on what Robolectric only
 * recorded (service starts and stops, started activities, notifications, finished replies) and
 * prints it. Then one second of main-looper time passes while the activity is alive. The fields
 * carry state between lines: pending sends, activity results still owed by request code, the open
 * scan request, what has already been printed, and whether MainActivity is in the background or
 * finished.
 */
package co.jalrizo.sessioncloud.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import co.jalrizo.sessioncloud.MainActivity;

import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import playservices.CodeScannerStandIn;

/**
 * The README's example (not a test: its name matches no surefire pattern). Plays the Flutter UI,
 * the user, and the SIP network against the program, one line of the file named by -Dexample at a
 * time (line format: README, "Start"), and prints each reply, posted notification and started
 * activity. Where Robolectric only records, it does what Android would: starts and stops the
 * services, hands intents to MainActivity, runs the code scanner's delegate activity, reads a
 * shared stream. One second of device time passes between two lines.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * This is the action of the intent Android uses to ask for runtime permissions.
     * startActivities prints such a request instead of holding it for a result line.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final PrintStream out = System.out;
    /**
     * Holds replies still owed to send lines; settle prints each one and removes it once it
     * arrives.
     */
    private final List<ChannelDriver.Pending> waiting = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Holds activity results still owed, keyed by request code, each stored as the requesting
     * activity and its intent; a result line removes its entry.
     */
    private final Map<Integer, Object[]> forResult = new LinkedHashMap<>();
    /**
     * An identity set of the notifications already printed and the intents already handled as
     * started-for-result, so neither is handled twice.
     */
    private final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
    private Application app;
    private ChannelDriver driver;
    private ActivityController<GmsBarcodeScanningDelegateActivity> scanner;
    private Intent scanRequest;
    private boolean finished;
    /**
     * Set by home, so the next MainActivity intent restarts the stopped activity before delivering
     * the intent.
     */
    private boolean background;

    @Test
    public void run() throws Exception {
        String path = System.getProperty("example");
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Name the example file: -Dexample=examples/session.txt");
        }
        app = RuntimeEnvironment.getApplication();
        PlayServicesDevice.install(app);
        // A phone has an ANDROID_ID; Robolectric's device has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a1c0e7b2d4a61");
        // Every line runs even if the one before it failed: the failure is printed and the session
        // goes on.
        for (String raw : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                // The first word is the command and the trimmed remainder is rest, which is empty
                // when there is no space. For example, "call dial +1555" gives the command call
                // and the rest "dial +1555".
                run(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
            } catch (RuntimeException | AssertionError e) {
                out.println("failed: " + e);
            }
            settle();
            // No device time passes before MainActivity starts or after it finishes.
            if (driver != null && !finished) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                settle();
            }
        }
        // Sends still waiting after the last line get up to TIMEOUT_MS of real time, and settle
        // keeps collecting their replies meanwhile.
        long deadline = System.currentTimeMillis() + ChannelDriver.TIMEOUT_MS;
        while (!waiting.isEmpty() && System.currentTimeMillis() < deadline) {
            settle();
            Thread.sleep(10);
        }
        for (ChannelDriver.Pending pending : waiting) {
            out.println(pending.method + ": no reply");
        }
    }

    private void run(String command, String rest) throws Exception {
        if (command.equals("contact")) {
            // The number is the last word and the name is everything before it, so names may
            // contain spaces: "Alice Example +15551230001".
            int split = rest.lastIndexOf(' ');
            DeviceContacts.add(app, rest.substring(0, split), rest.substring(split + 1));
            return;
        }
        if (command.equals("start") && driver != null) {
            throw new IllegalStateException("MainActivity is already running");
        }
        // Any command other than contact first starts MainActivity if it is not running. Only a
        // start line with an argument uses a launch intent.
        if (driver == null) {
            driver = command.equals("start") && !rest.isEmpty()
                    ? new ChannelDriver(intent(rest).setClass(app, MainActivity.class)) : new ChannelDriver();
            out.println("MainActivity started");
            settle();
        }
        // For most commands, the first word of rest is a method name, code or id, and tail is
        // whatever follows it.
        String[] words = rest.split("\\s+", 2);
        String tail = words.length > 1 ? words[1] : "";
        switch (command) {
            case "start":
                return;
            case "call":
            case "send":
                // call and send both go out without blocking; call then waits here for its reply,
                // while send leaves the reply to settle.
                ChannelDriver.Pending pending = driver.send(words[0], ChannelDriver.parseArguments(tail));
                if (command.equals("send")) {
                    waiting.add(pending);
                } else {
                    try {
                        out.println(words[0] + ": " + driver.await(pending));
                    } catch (AssertionError e) {
                        out.println(words[0] + ": no reply");
                    }
                }
                return;
            case "intent":
                driver.controller.newIntent(intent(rest));
                return;
            case "result":
                Object[] request = forResult.remove(Integer.parseInt(words[0]));
                // A tail of ok answers RESULT_OK and anything else answers RESULT_CANCELED; no
                // data intent is returned either way.
                shadowOf((Activity) request[0]).receiveResult((Intent) request[1],
                        tail.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                return;
            case "permission":
                if (!driver.answerPermissions(rest.equals("grant"))) {
                    throw new IllegalStateException("No permission request is waiting");
                }
                return;
            case "sip":
                // With no tail the hook gets an empty argument list; otherwise the tail must parse
                // to a list.
                sipEvent(words[0], tail.isEmpty() ? new ArrayList<>() : (List<?>) ChannelDriver.parseArguments(tail));
                return;
            case "scan":
                // The open scan request is used once and then cleared.
                Intent scan = scanRequest;
                scanRequest = null;
                boolean cancel = rest.equals("cancel");
                // The word cancel answers with the cancelled payload; any other rest is handed to
                // the scanner as the scanned code.
                shadowOf(scanner.get()).receiveResult(scan, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        cancel ? CodeScannerStandIn.cancelled() : CodeScannerStandIn.scanned(scan, rest));
                return;
            case "tap":
                tap(Integer.parseInt(words[0]), tail);
                return;
            case "home":
                // Pausing and stopping without destroying leaves MainActivity stopped, as pressing
                // Home would.
                background = true;
                driver.controller.pause().stop();
                return;
            case "advance":
                // The program's own schedulers run on real time: let it pass beside device time.
                for (long left = Long.parseLong(rest), step; left > 0; left -= step) {
                    step = Math.min(100, left);
                    Thread.sleep(step);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                    settle();
                }
                return;
            default:
                throw new IllegalArgumentException("Unknown line");
        }
    }

    /** "ACTION|- [DATA|- [EXTRAS-JSON]]" as an Intent. */
    private static Intent intent(String spec) {
        // The spec is split into at most three parts, so the extras JSON may contain spaces.
        String[] parts = spec.split("\\s+", 3);
        Intent intent = new Intent(parts[0].equals("-") ? null : parts[0]);
        if (parts.length > 1 && !parts[1].equals("-")) {
            intent.setData(Uri.parse(parts[1]));
        }
        if (parts.length > 2) {
            for (Map.Entry<?, ?> extra : ((Map<?, ?>) ChannelDriver.parseArguments(parts[2])).entrySet()) {
                Object value = extra.getValue();
                // Extras keep their boolean and integer types; every other value is stored as its
                // string form.
                if (value instanceof Boolean) {
                    intent.putExtra((String) extra.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra((String) extra.getKey(), (Integer) value);
                } else {
                    intent.putExtra((String) extra.getKey(), String.valueOf(value));
                }
            }
        }
        return intent;
    }

    /** Calls the engine stand-in's public static network hook of that name (JSON numbers to long/int). */
    private void sipEvent(String name, List<?> args) throws Exception {
        // A hook is chosen by name and argument count only, and the first public method that
        // matches is invoked.
        for (Method method : Class.forName("co.jalrizo.sessioncloud.ShadowNorveLixEngine").getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = args.toArray();
            for (int i = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Parsed numbers are converted to long or int to match the parameter type; other
                // arguments pass through as parsed.
                if (type == long.class) {
                    values[i] = ((Number) values[i]).longValue();
                } else if (type == int.class) {
                    values[i] = ((Number) values[i]).intValue();
                }
            }
            Object result = method.invoke(null, values);
            if (method.getReturnType() != void.class) {
                out.println(name + " -> " + result);
            }
            return;
        }
        throw new IllegalArgumentException("The engine stand-in has no event " + name + "/" + args.size());
    }

    /**
     * An empty title taps the notification body. A title picks the action with that title, and if
     * several actions share it, the last one wins.
     */
    private void tap(int id, String actionTitle) throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            PendingIntent target = actionTitle.isEmpty() ? notification.contentIntent : null;
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (actionTitle.contentEquals(action.title)) {
                    target = action.actionIntent;
                }
            }
            // Only the notification with the matching id and a tap target is sent; all others are
            // passed over.
            if (posted.getId() == id && target != null) {
                target.send();
                // Android removes an auto-cancel notification when its body is tapped, and this
                // does the same; action taps leave the notification in place.
                if (actionTitle.isEmpty() && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(posted.getTag(), id);
                }
                return;
            }
        }
        throw new IllegalStateException("Nothing to tap: notification " + id + " " + actionTitle);
    }

    /** Idles, does what Android would with what Robolectric recorded, and prints it. */
    private void settle() {
        if (driver == null) {
            return;
        }
        // Starting services or activities can start more of them, so rounds repeat while either
        // one acted, up to 20 rounds. The non-short-circuit | makes both run in every round.
        for (int round = 0; round < 20 && (driver.startRecordedServices(out) | startActivities()); round++) {
            ChannelDriver.idle();
        }
        // Recorded service stops are handled once the start rounds are done.
        driver.stopRecordedServices(out);
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // put returns null only for a notification not seen before, so each notification is
            // printed once.
            if (seen.put(n, Boolean.TRUE) == null) {
                StringBuilder text = new StringBuilder("notification " + posted.getId() + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (n.actions != null && n.actions.length > 0) {
                    text.append(" | actions:");
                    for (Notification.Action action : n.actions) {
                        text.append(' ').append(action.title);
                    }
                }
                out.println(text);
            }
        }
        for (Iterator<ChannelDriver.Pending> it = waiting.iterator(); it.hasNext(); ) {
            ChannelDriver.Pending pending = it.next();
            if (pending.reply() != null) {
                out.println(pending.method + ": " + pending.reply());
                it.remove();
            }
        }
        // When MainActivity finishes it is taken through destroy once; finished then stops further
        // device time and intents.
        if (!finished && driver.activity.isFinishing()) {
            finished = true;
            driver.controller.pause().stop().destroy();
            out.println("MainActivity finished");
        }
    }

    private boolean startActivities() {
        boolean acted = false;
        ShadowActivity.IntentForResult started;
        // This first pass handles activities started for a result; negative request codes and
        // intents for MainActivity itself are left to the plain pass below.
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (started.requestCode < 0 || MainActivity.class.getName().equals(className(intent))) {
                continue;
            }
            acted = true;
            // Marked as seen so the plain started-activity pass below does not handle the same
            // intent again.
            seen.put(intent, Boolean.TRUE);
            if (PERMISSIONS.equals(intent.getAction())) {
                out.println("activity: permission request " + Arrays.toString(intent.getStringArrayExtra(
                        "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + " (waiting for: permission grant|deny)");
            } else if (CodeScannerStandIn.isScanRequest(intent)) {
                scanRequest = intent;
                out.println("activity: Play services code scanner (waiting for: scan CODE)");
            } else {
                // The result is owed to MainActivity and waits for a result line with this request
                // code.
                forResult.put(started.requestCode, new Object[]{driver.activity, intent});
                out.println("activity for result " + started.requestCode + ": " + describe(intent));
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            acted = true;
            // An intent started for a result can also appear in the plain queue; one still queued
            // for a result with a non-negative code, and not aimed at MainActivity, is skipped.
            ShadowActivity.IntentForResult pending = shadowOf(app).peekNextStartedActivityForResult();
            if (seen.remove(intent) != null || pending != null && pending.intent == intent
                    && pending.requestCode >= 0 && !MainActivity.class.getName().equals(className(intent))) {
                continue; // started for a result: handled above
            }
            if (MainActivity.class.getName().equals(className(intent))) {
                out.println("activity: MainActivity " + describe(intent));
                if (background) {
                    // singleTop: the stopped activity comes back to the front and gets the intent.
                    background = false;
                    driver.controller.restart().newIntent(intent).resume();
                } else if (!finished) {
                    driver.controller.newIntent(intent);
                }
            } else if (GmsBarcodeScanningDelegateActivity.class.getName().equals(className(intent))) {
                // Setting up the delegate makes it ask for the scan, and the first pass catches
                // that request in the next settle round.
                scanner = Robolectric.buildActivity(GmsBarcodeScanningDelegateActivity.class, intent).setup();
            } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                share(intent);
            } else {
                out.println("activity: " + describe(intent));
            }
        }
        return acted;
    }

    private static String className(Intent intent) {
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** The user picks an app in the chooser; that app reads the shared stream. */
    private void share(Intent chooser) {
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        String read;
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only the length and the first line are printed; for example, "INVITE a\nb" gives "10
            // chars, first line: INVITE a".
            read = text.length() + " chars, first line: " + text.split("\n", 2)[0];
        } catch (Exception e) {
            // A stream that cannot be read is reported instead of thrown, so the session goes on.
            read = "unreadable: " + e;
        }
        out.println("activity: share \"" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" "
                + shared.getType() + " " + stream + " (" + read + ")");
    }

    private static String describe(Intent intent) {
        Bundle extras = intent.getExtras();
        // Extras are shown by key only, in sorted order, so the printed line does not depend on
        // bundle order.
        return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                + (intent.getType() == null ? "" : " " + intent.getType())
                + (extras == null || extras.isEmpty() ? "" : " " + new TreeSet<>(extras.keySet()));
    }
}
