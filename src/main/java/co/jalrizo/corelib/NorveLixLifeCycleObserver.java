/*
 * Reacts to the app moving between foreground and background by broadcasting events to
 * registration and connection state machines through LocalBroadcastManager. On stop,
 * MovetoPushState reads the incoming-calls mode, the call-active flag and the pending-exit flag to
 * decide whether to unregister accounts, arm a timer, register for push, shut down and possibly
 * exit. On start, an app-start event follows after one second. The flags and lifecycle_ are
 * static, so other code reads and sets them without an instance, but InBackground needs a
 * constructed observer first.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NorveLixLifeCycleObserver implements LifecycleObserver {

    /**
     * Set by SetPendingExit and cleared only after MovetoPushState has broadcast AppExit, so one
     * exit request is acted on once.
     */
    private static boolean exitFlag_ = false;
    private static Object sync = new Object();
    private static boolean callActive_ = false;
    NorveLixApp application_;
    static Lifecycle lifecycle_;
    Handler handler_;
    /**
     * Action strings are built when the class loads, so NorveLixApp.getContext() must already
     * return a context by then.
     */
    public static String REG_STATE_MACHINE_INTENT = NorveLixApp.getContext().getPackageName() + "REG_STATE_MACHINE_INTENT";
    public static String CONNECTION_STATE_MACHINE_INTENT = NorveLixApp.getContext().getPackageName() + "CONNECTION_STATE_MACHINE_INTENT";

    public NorveLixLifeCycleObserver(NorveLixApp application, Lifecycle lifecycle) {
        this.application_ = application;
        // The static lifecycle_ is assigned through an instance, so the most recently constructed
        // observer decides what InBackground reports.
        this.lifecycle_ = lifecycle;
        // The no-argument Handler binds to the Looper of the constructing thread, and onStart's
        // delayed broadcast runs there.
        handler_ = new Handler();

    }
    public static void SetPendingExit() {
        exitFlag_ = true;

    }
    public static boolean PendingExit() {
        return exitFlag_;
    }

    public static void SetCallActive(boolean flag) {
        synchronized (sync){
            callActive_ = flag;
        }
    }
    public static boolean IsCallActive() {
        synchronized (sync){
            return callActive_;
        }
    }
    public static boolean InBackground() {
        // True for any state below STARTED, such as CREATED after ON_STOP.
        return !lifecycle_.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        try {
            Log.v("NorveLixLifeCycleObserver", "App entering background " + lifecycle_.getCurrentState());
            MovetoPushState();
        } catch (Exception e) {

        }
    }
    public static void MovetoPushState()
    {
        // Expiring push state and clearing the push call list happen before the gate below, so
        // they run even when nothing is broadcast.
        Events.PushExpiryEvent.Expired = true;
        Log.v("SLCO", "NorveLixLifeCycleObserver MovetoPushState ");
        SharedSettings settings_ = SharedSettings.Instance();
        SharedSettings.Instance().PushCallsList().clear();
        boolean callActive = IsCallActive();
        // Continues only when the mode is not "Standard" and no call is active, or the mode is
        // "Standard" and an exit is pending; for example, "Standard" with no pending exit returns
        // here and keeps registrations.
        if (!(!settings_.UserPrefs().incomingCallsMode.equals("Standard") && !callActive) &&
              !(settings_.UserPrefs().incomingCallsMode.equals("Standard") && exitFlag_))
            return;

        LocalBroadcastManager broadcaster_ = LocalBroadcastManager.getInstance(NorveLixApp.getContext());
        if (!settings_.GetConfig().useTunnel) {

            // Without the tunnel, each SIP account gets its own BackgroundUnregisterEvent, keyed
            // by ProfileId.
            for (Profile profile : settings_.SipAccounts()) {

                Log.v("SLCO", "NorveLixLifeCycleObserver Background unregister Event ");
                Events.BackgroundUnregisterEvent regEvent = new Events.BackgroundUnregisterEvent(profile.ProfileId);
                Intent intent = new Intent(REG_STATE_MACHINE_INTENT);
                intent.putExtra("regEvent", regEvent);
                broadcaster_.sendBroadcast(intent);

            }
            Log.v("SLCO", "NorveLixLifeCycleObserver Send Timer Event ");
            Events.TimerEvent timerEvent = new Events.TimerEvent();
            Intent timereventintent = new Intent(CONNECTION_STATE_MACHINE_INTENT);
            timereventintent.putExtra("connectionEvent", timerEvent);
            // LocalBroadcastManager queues these intents and delivers them in send order, so
            // receivers see the timer, push-register, shutdown and exit events in this sequence.
            broadcaster_.sendBroadcast(timereventintent);

            // Push registration is skipped when the app is exiting, since nothing should stay
            // reachable afterward.
            if (!exitFlag_) {
                Log.v("SLCO", "NorveLixLifeCycleObserver Send Push register Event ");
                Events.PushRegisterEvent pushregisterevent = new Events.PushRegisterEvent();
                Intent pushregintent = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                pushregintent.putExtra("connectionEvent", pushregisterevent);
                broadcaster_.sendBroadcast(pushregintent);
            }
            Events.ShutdownEvent event = new Events.ShutdownEvent();
            Intent intent2 = new Intent(CONNECTION_STATE_MACHINE_INTENT);
            intent2.putExtra("connectionEvent", event);
            broadcaster_.sendBroadcast(intent2);
            if (exitFlag_) {
                Events.AppExit appExit = new Events.AppExit();
                Intent intentExit = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                intentExit.putExtra("connectionEvent", appExit);
                broadcaster_.sendBroadcast(intentExit);
                exitFlag_ = false;
            }
        } else {
            // The tunnel branch skips account unregistration, the timer and push registration, and
            // sends only shutdown and the optional exit.
            Events.ShutdownEvent event = new Events.ShutdownEvent();
            Intent intent2 = new Intent(CONNECTION_STATE_MACHINE_INTENT);
            intent2.putExtra("connectionEvent", event);
            broadcaster_.sendBroadcast(intent2);
            if (exitFlag_) {
                Events.AppExit appExit = new Events.AppExit();
                Intent intentExit = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                intentExit.putExtra("connectionEvent", appExit);
                broadcaster_.sendBroadcast(intentExit);
                exitFlag_ = false;
            }
        }

    }

    NorveLixApp Application() {
        return application_;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart() {
        try {
            Log.v("NorveLixLifeCycleObserver", "App entering foreground " + lifecycle_.getCurrentState());

            String incomingCallsMode_ =  SharedSettings.Instance().UserPrefs().incomingCallsMode;
            LocalBroadcastManager broadcaster_ = LocalBroadcastManager.getInstance(NorveLixApp.getContext());
            // The one-second delay posts AppStart on the handler's thread; broadcaster_ is
            // captured from the enclosing call.
            handler_.postDelayed(new Runnable() {
                public void run() {
                    Events.AppStart appStart = new Events.AppStart();
                    Intent intent_ = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                    intent_.putExtra("connectionEvent", appStart);
                    broadcaster_.sendBroadcast(intent_);
                }
            }, 1000);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
