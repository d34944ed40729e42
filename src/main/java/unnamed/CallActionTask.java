/*
 * Runs one call-control action chosen by kind and returns the int result of the matching
 * NorveLixEngine method, boxed. Inputs come from the Flutter MethodCall, either from
 * params.arguments when that is a String or Map, or from named arguments. Missing ids mostly fall
 * back to the empty callId, and missing flags fall back to false.
 */
package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;
import java.util.Objects;

import kotlin.jvm.functions.Function0;

public final class CallActionTask implements Function0 {
    public final int kind;
    public final MethodCall params;

    public CallActionTask(MethodCall params, int kind) {
        this.kind = kind;
        this.params = params;
    }

    @Override
    public final Object invoke() {
        // This fallback id stays empty unless case 0 or case 8 finds an id, so every other case
        // passes an empty string when its own id is absent.
        String callId = "";
        int result;
        // Kinds 0 to 10 each map to one engine method; any other value, negatives included, goes
        // to default and calls answerIncomingVideo.
        switch (kind) {
            case 0: {
                Object receiver = params.arguments;
                Map map = receiver instanceof Map ? (Map) receiver : null;
                // the arguments are either the call id itself or a map holding it
                String id = receiver instanceof String ? (String) receiver : null;
                // When arguments is not a String, the id is read from the callId entry of the Map;
                // a missing or non-String entry leaves callId empty.
                if (id == null) {
                    Object mapId = map != null ? map.get("callId") : null;
                    id = mapId instanceof String ? (String) mapId : null;
                    if (id != null) {
                        callId = id;
                    }
                } else {
                    callId = id;
                }
                // video is read only from a Map; a String argument or a non-Boolean entry passes
                // null, not false.
                Object video = map != null ? map.get("video") : null;
                result = NorveLixEngine.answerCall(callId, video instanceof Boolean ? (Boolean) video : null);
                break;
            }
            case 1: {
                Object value = params.arguments;
                String id = value instanceof String ? (String) value : null;
                result = NorveLixEngine.endCall(id != null ? id : callId);
                break;
            }
            case 2: {
                Object value = params.arguments;
                String id = value instanceof String ? (String) value : null;
                result = NorveLixEngine.endConferenceParticipant(id != null ? id : callId);
                break;
            }
            case 3: {
                // These casts throw ClassCastException when an entry has the wrong type. The cases
                // that read params.arguments use instanceof and fall back instead.
                String id = (String) params.argument("callId");
                String sas = (String) params.argument("sas");
                // Here a missing id becomes an empty string directly, and a missing sas also falls
                // back to the empty callId; verified counts only when it equals Boolean.TRUE, so
                // null or any other value means false.
                result = NorveLixEngine.verifyZrtpSas(id != null ? id : "",
                        Objects.equals(params.argument("verified"), Boolean.TRUE), sas != null ? sas : callId);
                break;
            }
            case 4: {
                String id = (String) params.argument("callId");
                Boolean muted = (Boolean) params.argument("muted");
                result = NorveLixEngine.muteCall(id != null ? id : callId, muted != null ? muted.booleanValue() : false);
                break;
            }
            case 5: {
                String id = (String) params.argument("callId");
                String otherCallId = (String) params.argument("otherCallId");
                result = NorveLixEngine.mergeCalls(id != null ? id : "", otherCallId != null ? otherCallId : callId);
                break;
            }
            case 6: {
                Object value = params.arguments;
                String id = value instanceof String ? (String) value : null;
                result = NorveLixEngine.splitConference(id != null ? id : callId);
                break;
            }
            case 7: {
                Object value = params.arguments;
                int held;
                // A bare String argument is taken as the call id with held fixed to true;
                // otherwise both come from named arguments, and held defaults to false.
                if (value instanceof String) {
                    held = NorveLixEngine.holdCall((String) value, true);
                } else {
                    String id = (String) params.argument("callId");
                    Boolean heldFlag = (Boolean) params.argument("held");
                    held = NorveLixEngine.holdCall(id != null ? id : callId,
                            heldFlag != null ? heldFlag.booleanValue() : false);
                }
                // Returns here instead of breaking; the boxed value is the same one the shared
                // return would give.
                return held;
            }
            case 8: {
                String id = (String) params.argument("callId");
                if (id != null) {
                    callId = id;
                }
                String digitText = (String) params.argument("digit");
                // Only the first character of digit is sent; a missing or empty digit sends the
                // char 0.
                char digit = 0;
                if (digitText != null && digitText.length() != 0) {
                    digit = digitText.charAt(0);
                }
                result = NorveLixEngine.sendDtmf(callId, digit);
                break;
            }
            case 9: {
                String id = (String) params.argument("callId");
                Boolean recording = (Boolean) params.argument("recording");
                result = NorveLixEngine.recordCall(id != null ? id : callId,
                        recording != null ? recording.booleanValue() : false);
                break;
            }
            case 10: {
                String id = (String) params.argument("callId");
                Boolean enabled = (Boolean) params.argument("enabled");
                result = NorveLixEngine.startVideoCall(id != null ? id : callId,
                        enabled != null ? enabled.booleanValue() : false);
                break;
            }
            default: {
                String id = (String) params.argument("callId");
                Boolean accepted = (Boolean) params.argument("accepted");
                result = NorveLixEngine.answerIncomingVideo(id != null ? id : callId,
                        accepted != null ? accepted.booleanValue() : false);
                break;
            }
        }
        return result;
    }
}
