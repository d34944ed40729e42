package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import co.jalrizo.sessioncloud.NorveLixEngine;
import co.norvelix.video.OwnedVideoEngine;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * One callback class whose behaviour is chosen by the action code given at construction; an
 * instance always runs the same branch.
 */
public final class SessionActionCallback implements Function1 {
   public final int action;

   public SessionActionCallback(int action) {
      this.action = action;
   }

   @Override
   public final Object invoke(Object value) {
      // Every Throwable from a branch is rethrown unchanged through sneakyThrow. This lets checked
      // exceptions such as JSONException leave invoke without being wrapped.
      try {
         switch (this.action) {
            case 0: {
               boolean stable = (Boolean) value;
               boolean changed = NorveLixEngine.INSTANCE.setNetworkPathStable(stable);
               // Logs only when the engine reports a change, so repeated reports of the same state
               // stay silent. The Boolean result is returned either way.
               if (changed) {
                  String message;
                  if (stable) {
                     message = "Stable Android path accepted; resuming SIP and active call recovery";
                  } else {
                     message = "Android path changed; pausing SIP and active call recovery";
                  }

                  Log.i("NorveLixNetwork", message);
               }

               return changed;
            }
            case 1: {
               // Gives two lowercase hex digits per byte; a negative byte is shown unsigned, so 10
               // gives "0a" and -1 gives "ff".
               return String.format("%02x", (Byte) value);
            }
            case 2:
               return Unit.INSTANCE;
            case 3:
               Log.i("NorveLixPush", (String) value);
               return Unit.INSTANCE;
            case 7:
               NorveLixEngine.verifyImportedDatabase((String) value);
               return Unit.INSTANCE;
            case 8: {
               View button = (ImageButton) value;
               // The button is disabled before the toggle, so further taps are ignored until
               // something enables it again.
               button.setEnabled(false);
               OwnedVideoEngine.toggleCamera();
               button.postDelayed(new DispatchTask2(23, button), 1000L);
               return Unit.INSTANCE;
            }
            case 9:
               // No-op callback
               return Unit.INSTANCE;
            case 10:
               // No-op callback
               return Unit.INSTANCE;
            case 11:
               PushTokenRegistrar.submitToken((String) value);
               return Unit.INSTANCE;
            default: {
               String response = (String) value;
               // A null reply or a JSON reply with an "error" key only logs. A reply that is not
               // JSON makes JSONObject throw, and that exception leaves invoke.
               if (response == null || new JSONObject(response).has("error")) {
                  Log.w("NorveLixPush", "XMPP push registration unavailable");
               }

               return Unit.INSTANCE;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased, so the original Throwable propagates as it is. This method never
      // returns; the return type only lets callers end a path with throw.
      throw (T) thrown;
   }
}
