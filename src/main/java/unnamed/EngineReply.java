package unnamed;

import co.jalrizo.sessioncloud.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

import kotlin.Unit;

/**
 * Answers a method call once the engine completes it, on the UI thread. kind names the call:
 * 0 resetApp, 1 xmpp, 2 saveSipSettings, 3 saveSipAccount, 4 setSipAccountEnabled,
 * 5 setActiveSipAccount, 6 applyProvisioning, 7 provisioningRefreshContext,
 * 8 remotePhoneBookContext, 9 saveRemotePhoneBookIdentity, 10 refreshProvisioning, 11 exitApp.
 * A BoxedResult value holding a failure answers an error with the exception's message; any other
 * value is the answer (the BoxedResult's own value, Unit as null).
 */
public final class EngineReply implements Completion, Runnable {
    private static final String[] ERROR_CODES = {
            "reset_failed", "xmpp_failed", "sip_settings_failed", "sip_account_failed", "sip_account_failed",
            "sip_account_failed", "provisioning_failed", "provisioning_failed", "phone_book_failed",
            "phone_book_failed", "refresh_failed", "push_handoff_failed"
    };

    public final MainActivity activity;
    public final MethodChannel.Result result;
    public final int kind;
    private Object value;

    public EngineReply(MainActivity activity, MethodChannel.Result result, int kind) {
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void complete(Object value) {
        switch (kind) {
            case 0:
                // The reset reply also clears the activity's launch and notification state.
                activity.runOnUiThread(new BackgroundTask(value, activity, result, 7));
                return;
            case 11:
                // A completed exit handoff stops the call service and closes the task.
                activity.runOnUiThread(new StopServiceTask(Objects.equals(value, Boolean.TRUE), result, activity));
                return;
            default:
                this.value = value;
                activity.runOnUiThread(this);
                return;
        }
    }

    @Override
    public void run() {
        Object answer = value;
        if (answer instanceof BoxedResult) {
            answer = ((BoxedResult) answer).value;
            Throwable failure = BoxedResult.exceptionOrNull(answer);
            if (failure != null) {
                result.error(ERROR_CODES[kind], failure.getMessage(), null);
                return;
            }
        }
        result.success(answer == Unit.INSTANCE ? null : answer);
    }
}
