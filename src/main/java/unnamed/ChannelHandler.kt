/*
 * Keeps a list of pending push-cleanup requests as JSON strings in SharedPreferences, works
 * through that list, and can also release a wake lock. The delegate is cast to the object each
 * method needs: the cleanup methods need a SharedPreferences, and release with type 5 needs a
 * WakeLock or null. processPendingCleanups loads the stored list, checks each request's profile
 * status and may run the cleanup callback. Each time it drops an entry, it reloads the list and
 * saves it again.
 */
package unnamed

import android.content.SharedPreferences
import android.os.PowerManager
import android.util.Log
import org.json.JSONObject
import java.util.ArrayList
import java.util.function.Function

open class ChannelHandler {
    // Selects which of the implemented roles this instance plays.
    @JvmField
    val type: Int

    @JvmField
    var delegate: Any?

    constructor(type: Int, value: Any?) {
        this.type = type
        delegate = value
    }

    /**
     * Stores each request as one JSON string in a string set. Two identical requests collapse into
     * a single stored entry. commit() writes synchronously and reports failure through
     * its return value; Preconditions.illegalState then throws.
     */
    fun savePendingCleanups(list: List<PushRequest>) {
        val entries = ArrayList<String>(list.size)
        for (request in list) {
            val json = JSONObject().put("profileId", request.profileId)
            var host = request.host
            // A null host is saved as an empty string. loadPendingCleanups turns any blank host
            // back into null, so a blank non-null host also comes back as null.
            if (host == null) {
                host = ""
            }
            entries.add(json.put("host", host).put("permanent", request.permanent).toString())
        }
        val set = entries.toSet()
        val sharedPreferences = delegate as SharedPreferences
        val saved = sharedPreferences.edit().putStringSet("disabled_account_push_cleanup", set).commit()
        if (!saved) {
            Preconditions.illegalState("Unable to save pending push cleanup.")
        }
    }

    /**
     * statusLookup gets the profileId and must return a HostedStatus. cleanup gets the whole
     * PushRequest and returns a Boolean. The loop runs over a list loaded once at the start.
     */
    fun processPendingCleanups(statusLookup: Function<Any?, Any?>, cleanup: Function<Any?, Any?>) {
        val list = loadPendingCleanups()
        for (request in list) {
            // ENABLED and HOSTED always drop the entry, DISABLED and REMOVED only when the cleanup
            // succeeds, UNAVAILABLE keeps it.
            val shouldRemove = when (statusLookup.apply(request.profileId) as HostedStatus) {
                HostedStatus.ENABLED, HostedStatus.HOSTED -> true
                HostedStatus.DISABLED, HostedStatus.REMOVED -> {
                    // If cleanup throws, the error is wrapped in Failure and counts as not
                    // succeeded, so the entry stays for a later run.
                    val result: Any? = try {
                        cleanup.apply(request) as Boolean?
                    } catch (th: Throwable) {
                        Failure(th)
                    }
                    if (result is Failure) false else result as Boolean
                }
                HostedStatus.UNAVAILABLE -> false
            }
            if (shouldRemove) {
                // The list is loaded again, not taken from the starting copy, so entries dropped
                // earlier in this loop stay dropped. For example, with A and B stored, dropping A
                // saves [B], and then dropping B loads [B] and saves an empty set.
                val current = loadPendingCleanups()
                val remaining = ArrayList<PushRequest>(current.size)
                var removed = false
                for (entry in current) {
                    if (!removed && entry == request) {
                        removed = true
                    } else {
                        remaining.add(entry)
                    }
                }
                savePendingCleanups(remaining)
            }
        }
    }

    fun loadPendingCleanups(): ArrayList<PushRequest> {
        val sharedPreferences = delegate as SharedPreferences
        val defaultSet = emptySet<String>()
        val stringSet = sharedPreferences.getStringSet("disabled_account_push_cleanup", defaultSet)
        // If nothing is stored, the method returns an empty list. getLong and getBoolean throw
        // JSONException when profileId or permanent is missing.
        val storedSet = stringSet ?: defaultSet
        val requests = ArrayList<PushRequest>(storedSet.size)
        for (entry in storedSet) {
            val json = JSONObject(entry)
            val profileId = json.getLong("profileId")
            // optString returns an empty string when the key is absent, and the blank check below
            // turns that into null.
            var host: String? = json.optString("host")
            if (host.isNullOrBlank()) {
                host = null
            }
            val permanent = json.getBoolean("permanent")
            requests.add(PushRequest(profileId, host, permanent))
        }
        return requests
    }

    fun release() {
        // Only type 5 does anything here. The isHeld check makes sure the lock is released only
        // while it is held.
        when (type) {
            5 -> {
                val wakeLock = delegate as PowerManager.WakeLock?
                if (wakeLock != null && wakeLock.isHeld) {
                    wakeLock.release()
                    Log.i("NorveLixAudio", "Call proximity disabled")
                }
            }
        }
    }
}
