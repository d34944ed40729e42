package unnamed

import android.content.ClipData
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.Surface
import android.webkit.WebView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity
import io.flutter.view.TextureRegistry
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.WebViewRendererBoundaryInterface
import org.chromium.support_lib_boundary.WebViewRendererClientBoundaryInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.InvocationHandler
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.MissingFormatArgumentException

/**
 * Each instance plays one role, picked by type. The delegate must have the runtime class that role
 * casts to, or the call throws a ClassCastException.
 */
open class ChannelHandler : WebViewRendererClientBoundaryInterface, MenuCallback, ContentInfoBuilder,
    SuccessListener, Messenger, FailureListener, ActivityResultHandler, CallHandler, DataFlow, RenderTarget,
    MenuItemClickListener, RemoteCall, Releasable {
    // Selects which of the implemented roles this instance plays.
    @JvmField
    val type: Int

    @JvmField
    var delegate: Any?

    constructor(type: Int) {
        this.type = type
        // Type 25 starts with a TaskArgs and every other type with an empty HashMap. Roles that
        // cast delegate to something else need one of the other constructors.
        delegate = when (type) {
            25 -> TaskArgs()
            else -> HashMap<Any?, Any?>()
        }
    }

    /**
     * The flag is ignored and delegate starts as null.
     */
    constructor(type: Int, flag: Boolean) {
        this.type = type
        delegate = null
    }

    constructor(type: Int, value: Any?) {
        this.type = type
        delegate = value
    }

    constructor(bundle: Bundle) {
        type = 14
        // Copies the caller's bundle, so keys added to or removed from it afterwards are not seen
        // here.
        delegate = Bundle(bundle)
    }

    constructor(data: ClipData, source: Int) {
        type = 6
        delegate = PlatformApi.newContentInfoBuilder(data, source)
    }

    /**
     * Stores each request as one JSON string in a string set. Two identical requests collapse into
     * a single stored entry. commit() writes synchronously and reports failure through
     * DebugHelper.fail instead of throwing.
     */
    fun savePendingCleanups(list: List<PushRequest>) {
        val arrayList = ArrayList<String>(CollectionUtils.sizeOrDefault(list))
        for (request in list) {
            val json = JSONObject().put("profileId", request.profileId)
            var host = request.host
            if (host == null) {
                // A null host is stored as an empty string. loadPendingCleanups turns a blank host
                // back into null.
                host = ""
            }
            arrayList.add(json.put("host", host).put("permanent", request.permanent).toString())
        }
        val set = CollectionJoiner.toSet(arrayList)
        val sharedPreferences = delegate as SharedPreferences
        val commit = sharedPreferences.edit().putStringSet("disabled_account_push_cleanup", set).commit()
        if (!commit) {
            DebugHelper.fail("Unable to save pending push cleanup.")
        }
    }

    /**
     * Walks a snapshot of the pending entries. Each removal rewrites the stored set at once, so
     * entries already handled stay handled if a later cleanup throws past this loop.
     */
    fun processPendingCleanups(statusLookup: AbstractSetBase, cleanup: AbstractSetBase) {
        val list = loadPendingCleanups()
        for (request in list) {
            // Statuses 0 and 3 always drop the entry, 1 and 2 only when the cleanup succeeds, 4 keeps it.
            val shouldRemove = when ((statusLookup.apply(request.profileId) as AccountStatus).ordinal) {
                0, 3 -> true
                1, 2 -> {
                    // An exception from cleanup counts as not cleaned, so the entry stays stored
                    // and is retried on the next pass.
                    val result: Any? = try {
                        cleanup.apply(request) as Boolean?
                    } catch (th: Throwable) {
                        Failure(th)
                    }
                    if (result is Failure) false else result as Boolean
                }
                4 -> false
                else -> throw NoWhenBranchException()
            }
            if (shouldRemove) {
                // Reloads instead of reusing the snapshot, because earlier iterations may already
                // have rewritten the stored set. Only the first entry equal to the request is
                // dropped.
                val current = loadPendingCleanups()
                val arrayList = ArrayList<PushRequest>(CollectionUtils.sizeOrDefault(current))
                var removed = false
                for (entry in current) {
                    if (!removed && ObjectUtils.areEqual(entry, request)) {
                        removed = true
                    } else {
                        arrayList.add(entry)
                    }
                }
                savePendingCleanups(arrayList)
            }
        }
    }

    fun getBooleanParam(key: String): Boolean {
        val str = getStringParam(key)
        // True for "1" or any casing of "true". A missing value gives false.
        return "1" == str || java.lang.Boolean.parseBoolean(str)
    }

    /**
     * Returns null for a missing or empty value. A value that does not parse is logged and also
     * gives null.
     */
    fun getIntegerParam(key: String): Int? {
        val str = getStringParam(key)
        if (!TextUtils.isEmpty(str)) {
            return try {
                Integer.parseInt(str)
            } catch (unused: NumberFormatException) {
                Log.w(
                    "NotificationParams",
                    "Couldn't parse value of " + stripNotificationPrefix(key) + "(" + str + ") into an int"
                )
                null
            }
        }
        return null
    }

    fun getJsonArrayParam(key: String): JSONArray? {
        val str = getStringParam(key)
        if (!TextUtils.isEmpty(str)) {
            return try {
                JSONArray(str)
            } catch (unused: JSONException) {
                Log.w(
                    "NotificationParams",
                    "Malformed JSON for key " + stripNotificationPrefix(key) + ": " + str + ", falling back to default"
                )
                null
            }
        }
        return null
    }

    /**
     * A literal value under key wins. Otherwise key + "_loc_key" names a string resource in pkg,
     * formatted with the JSON array under key + "_loc_args". For "gcm.n.title" the lookups are
     * "gcm.n.title_loc_key" and "gcm.n.title_loc_args".
     */
    fun getLocalizedParam(resources: Resources, pkg: String, key: String): String? {
        val localizedString = getStringParam(key)
        if (!TextUtils.isEmpty(localizedString)) {
            return localizedString
        }
        val localizationKeyName = getStringParam("${key}_loc_key")
        if (TextUtils.isEmpty(localizationKeyName)) {
            return null
        }
        val identifier = resources.getIdentifier(localizationKeyName, "string", pkg)
        // getIdentifier returns 0 when no resource of that name exists.
        if (identifier == 0) {
            Log.w(
                "NotificationParams",
                "${stripNotificationPrefix("${key}_loc_key")} resource not found: $key Default value will be used."
            )
            return null
        }
        val temp = getJsonArrayParam("${key}_loc_args")
        val arr = temp?.let { Array(it.length()) { i -> it.optString(i) } }
        // Without an args array the resource is returned unformatted.
        if (arr == null) {
            return resources.getString(identifier)
        }
        return try {
            resources.getString(identifier, *arr)
        } catch (e: MissingFormatArgumentException) {
            Log.w(
                "NotificationParams",
                "Missing format argument for ${
                    stripNotificationPrefix(key)
                }: ${
                    arr.contentToString()
                } Default value will be used.",
                e
            )
            null
        }
    }

    fun getStringParam(key: String): String? {
        val bundle = delegate as Bundle
        var localizationKey = key
        // Falls back to the long prefix only when the exact key is absent and the alternate is
        // present. For example, "gcm.n.title" becomes "gcm.notification.title".
        if (!bundle.containsKey(key) && key.startsWith("gcm.n.")) {
            val alternateKey = key.replace("gcm.n.", "gcm.notification.")
            if (bundle.containsKey(alternateKey)) {
                localizationKey = alternateKey
            }
        }
        return bundle.getString(localizationKey)
    }

    /**
     * Keeps only "from" and keys starting with "google.c.a.", and leaves the held bundle
     * untouched. The loop reads the original's keys and removes from the copy, so the set being
     * iterated never changes.
     */
    fun stripNonEssentialExtras(): Bundle {
        val bundle = delegate as Bundle
        val bundle2 = Bundle(bundle)
        for (s in bundle.keySet()) {
            if (!s.startsWith("google.c.a.") && s != "from") {
                bundle2.remove(s)
            }
        }
        return bundle2
    }

    /**
     * A malformed entry, or one missing profileId or permanent, throws JSONException out of this
     * method. The list order follows the stored set's iteration order, which is not fixed.
     */
    fun loadPendingCleanups(): ArrayList<PushRequest> {
        val sharedPreferences = delegate as SharedPreferences
        val defaultSet = SetConstants.empty
        val stringSet = sharedPreferences.getStringSet("disabled_account_push_cleanup", defaultSet)
        val storedSet = stringSet ?: defaultSet
        val arrayList = ArrayList<PushRequest>(CollectionUtils.sizeOrDefault(storedSet))
        for (str in storedSet) {
            val json = JSONObject(str)
            val profileId = json.getLong("profileId")
            var host: String? = json.optString("host")
            if (StringUtils.isBlank(host)) {
                host = null
            }
            val permanent = json.getBoolean("permanent")
            arrayList.add(PushRequest(profileId, host, permanent))
        }
        return arrayList
    }

    override fun onSuccess(value: Any?) {
        (((delegate as PendingCall).callback as ResultCallback).result as MethodResult).success(value as String?)
    }

    /**
     * Type 24 sends a ServiceRequest as transaction 2. Every other type sends a
     * GetCredentialRequest as transaction 1. Parcel writes are positional, so the order of the
     * writes must match the order the receiving side reads them.
     */
    override fun accept(client: Any?, source: Any?) {
        val taskSource = source as TaskSource
        val target = delegate
        when (type) {
            24 -> {
                val request = target as ServiceRequest
                val callback = ServiceCallback(request, taskSource, 0)
                val service = (client as RemoteClient).q() as ServiceProxy
                val options = OptionsFactory.create()
                val name = request.name
                val data = service.obtainData()
                data.writeStrongBinder(callback)
                data.writeString(name)
                ParcelCodec.writeTypedObject(data, options)
                service.transact(data, 2)
            }
            else -> {
                val request = target as GetCredentialRequest
                val callback = CredentialCallback(taskSource, 1)
                val service = (client as CredentialClient).q() as CredentialService
                val config = RequestConfig(-1, -1, 0, true)
                val options = RequestOptions(config, false)
                // enabled is set to false after construction, whatever the RequestOptions
                // constructor chose.
                options.enabled = false
                val proxy = service as CredentialServiceProxy
                val data = Parcel.obtain()
                data.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                data.writeStrongBinder(callback)
                CredentialParcelCodec.writeTypedObject(data, request)
                CredentialParcelCodec.writeTypedObject(data, options)
                proxy.transact(data, 1)
            }
        }
    }

    override fun makeBackgroundTaskQueue(options: QueueOptions): TaskQueueHandle {
        return (delegate as EngineMessenger).makeBackgroundTaskQueue(options)
    }

    override fun build(): ContentPayload {
        return ContentPayload(PlatformAdapter((delegate as ContentInfo.Builder).build()))
    }

    override fun onActivityResult(result: Any?) {
        when (type) {
            11 -> {
                val activityResult = result as ActivityResultData
                val manager = delegate as FragmentRegistry
                // Takes the oldest launched sender first. An empty queue gives null, which is
                // logged and the result dropped.
                val info = manager.launchedIntentSenders.pollFirst() as LaunchedIntentInfo?
                if (info == null) {
                    Log.w("FragmentManager", "No IntentSenders were started for $this")
                } else {
                    val who = info.who
                    val requestCode = info.requestCode
                    val fragment = manager.fragmentStore.findActiveFragment(who) as HostedFragment?
                    if (fragment == null) {
                        Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment $who")
                    } else {
                        fragment.onActivityResult(requestCode, activityResult.resultCode, activityResult.data)
                    }
                }
            }
            else -> {
                val activity = delegate as GmsBarcodeScanningDelegateActivity
                val activityResult = result as ActivityResultData
                val data = activityResult.data
                // -1 is Activity.RESULT_OK. A barcode is decoded only for a successful result that
                // carries the extra.
                if (activityResult.resultCode == -1 && data != null && data.hasExtra("extra_barcode_result")) {
                    val bytes = data.getByteArrayExtra("extra_barcode_result")
                    Checks.checkNotNull(bytes)
                    val barcode = ParcelDecoder.decode(bytes, BarcodeParcel.CREATOR) as BarcodeParcel
                    ScanResultRelay.deliver(ScannedBarcode(TypedHolder(24, barcode)), 0)
                } else {
                    // 13 is used both when there is no data and when the data has no error code.
                    ScanResultRelay.deliver(null, if (data != null) data.getIntExtra("extra_error_code", 13) else 13)
                }
                // The activity finishes on every path, success or error.
                activity.finish()
            }
        }
    }

    override fun onTrimMemory(level: Int) {}

    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val listener = (delegate as ActionMenuView).K
        if (listener != null) {
            val toolbar = (listener as ChannelHandler).delegate as Toolbar
            // The toolbar's own handler gets the first chance. The window callback, with feature
            // id 0, runs only if that handler declines.
            val handled = if (toolbar.Q.handleMenuItemSelected()) {
                true
            } else {
                val toolbarListener = toolbar.S
                if (toolbarListener != null) {
                    ((toolbarListener as CallbackWrapper).target as ActionBarDelegate).windowCallback
                        .onMenuItemSelected(0, item)
                } else {
                    false
                }
            }
            if (handled) {
                return true
            }
        }
        return false
    }

    override fun setMessageHandler(channel: String, handler: MessageHandler?) {
        (delegate as EngineMessenger).setMessageHandler(channel, handler, null)
    }

    override fun resize(width: Int, height: Int) {
        (delegate as TextureRegistry.SurfaceProducer).setSize(width, height)
    }

    override fun getHeight(): Int {
        return (delegate as TextureRegistry.SurfaceProducer).height
    }

    override fun getId(): Long {
        return (delegate as TextureRegistry.SurfaceProducer).id()
    }

    override fun getSupportedFeatures(): Array<String> {
        return ChannelHandler.supportedFeatures
    }

    override fun getSurface(): Surface {
        return (delegate as TextureRegistry.SurfaceProducer).surface
    }

    override fun getWidth(): Int {
        return (delegate as TextureRegistry.SurfaceProducer).width
    }

    override fun send(channel: String, message: ByteBuffer?) {
        (delegate as EngineMessenger).send(channel, message, null)
    }

    override fun send(channel: String, message: ByteBuffer?, reply: MessageReply?) {
        (delegate as EngineMessenger).send(channel, message, reply)
    }

    override fun onLevelChanged(level: Int) {}

    override fun onFailure(e: Exception) {
        ((delegate as PendingCall).callback as ResultCallback).onError(e)
    }

    override fun onMenuModeChange(menu: MenuModel) {
        val callback = (delegate as ActionMenuView).F
        callback?.onMenuModeChange(menu)
    }

    override fun setLinkUri(uri: Uri?) {
        PlatformApi.setLinkUri(delegate as ContentInfo.Builder, uri)
    }

    override fun setMessageHandler(channel: String, handler: MessageHandler?, queue: TaskQueueHandle?) {
        (delegate as EngineMessenger).setMessageHandler(channel, handler, queue)
    }

    override fun setFlags(flags: Int) {
        PlatformApi.setFlags(delegate as ContentInfo.Builder, flags)
    }

    override fun onMethodCall(call: MethodCallData, result: CallResult) {
        val channel = delegate as ViewsChannel
        // A call that arrives while no handler is attached gets no reply of any kind.
        if (channel.handler as PlatformAdapter? != null) {
            val method = call.method
            val arguments = call.arguments
            when (method) {
                "create" -> {
                    val map = arguments as Map<*, *>
                    // params is optional. The four 0.0 sizes and the trailing 0 are always passed
                    // fixed.
                    val params = if (map.containsKey("params")) ByteBuffer.wrap(map["params"] as ByteArray) else null
                    try {
                        // Bad argument types throw ClassCastException, which is not caught here.
                        // Only an IllegalStateException from the handler becomes an "error" reply
                        // carrying the stack trace.
                        val id = map["id"] as Int
                        val viewType = map["viewType"] as String?
                        val direction = map["direction"] as Int
                        val request = ViewCreationRequest(id, viewType, 0.0, 0.0, 0.0, 0.0, direction, 0, params)
                        (channel.handler as PlatformAdapter).create(request)
                        (result as ChannelResult).success(null)
                    } catch (e: IllegalStateException) {
                        val stackTraceString = Log.getStackTraceString(e)
                        (result as ChannelResult).error("error", stackTraceString, null)
                    }
                }
                "clearFocus" -> {
                    val id = arguments as Int
                    try {
                        (channel.handler as PlatformAdapter).clearFocus(id)
                        (result as ChannelResult).success(null)
                    } catch (e: IllegalStateException) {
                        val stackTraceString = Log.getStackTraceString(e)
                        (result as ChannelResult).error("error", stackTraceString, null)
                    }
                }
                "touch" -> {
                    // The touch arguments are a 16-element positional list. Indexes 9 and 10 must
                    // arrive as Double, and index 15 may be any Number.
                    val list = arguments as List<*>
                    val touch = ViewTouch(
                        list[0] as Int, list[1] as Number, list[2] as Number,
                        list[3] as Int, list[4] as Int, list[5], list[6],
                        list[7] as Int, list[8] as Int,
                        (list[9] as Double).toFloat(),
                        (list[10] as Double).toFloat(), list[11] as Int,
                        list[12] as Int, list[13] as Int, list[14] as Int,
                        (list[15] as Number).toLong()
                    )
                    try {
                        (channel.handler as PlatformAdapter).onTouch(touch)
                        (result as ChannelResult).success(null)
                    } catch (e: IllegalStateException) {
                        val stackTraceString = Log.getStackTraceString(e)
                        (result as ChannelResult).error("error", stackTraceString, null)
                    }
                }
                "setDirection" -> {
                    val map = arguments as Map<*, *>
                    val id = map["id"] as Int
                    val direction = map["direction"] as Int
                    try {
                        (channel.handler as PlatformAdapter).setDirection(id, direction)
                        (result as ChannelResult).success(null)
                    } catch (e: IllegalStateException) {
                        val stackTraceString = Log.getStackTraceString(e)
                        (result as ChannelResult).error("error", stackTraceString, null)
                    }
                }
                "isSurfaceControlEnabled" -> {
                    val flutterJni = ((channel.handler as PlatformAdapter).wrapped as ViewController).flutterJni
                    // Reports false when no FlutterJNI is attached.
                    val enabled = if (flutterJni != null) flutterJni.IsSurfaceControlEnabled() else false
                    (result as ChannelResult).success(enabled)
                }
                "dispose" -> {
                    val id = (arguments as Map<*, *>)["id"] as Int
                    try {
                        (channel.handler as PlatformAdapter).dispose(id)
                        (result as ChannelResult).success(null)
                    } catch (e: IllegalStateException) {
                        val stackTraceString = Log.getStackTraceString(e)
                        (result as ChannelResult).error("error", stackTraceString, null)
                    }
                }
                else -> (result as ChannelResult).notImplemented()
            }
        }
    }

    override fun onRendererResponsive(view: WebView, renderer: InvocationHandler) {
        val boundary = BoundaryCaster.castTo(WebViewRendererBoundaryInterface::class.java, renderer)
            as WebViewRendererBoundaryInterface as IsomorphicObjectBoundaryInterface
        val process = boundary.getOrCreatePeer(PeerCreator(2, boundary)) as RendererProcess
        (delegate as RenderProcessClient).onRenderProcessResponsive(view, process)
    }

    override fun onRendererUnresponsive(view: WebView, renderer: InvocationHandler) {
        val boundary = BoundaryCaster.castTo(WebViewRendererBoundaryInterface::class.java, renderer)
            as WebViewRendererBoundaryInterface as IsomorphicObjectBoundaryInterface
        val process = boundary.getOrCreatePeer(PeerCreator(2, boundary)) as RendererProcess
        (delegate as RenderProcessClient).onRenderProcessUnresponsive(view, process)
    }

    override fun release() {
        when (type) {
            5 -> {
                // Releasing only a held lock avoids the RuntimeException a reference-counted
                // WakeLock throws when released too many times.
                val wakeLock = delegate as PowerManager.WakeLock?
                if (wakeLock != null && wakeLock.isHeld) {
                    wakeLock.release()
                    Log.i("NorveLixAudio", "Call proximity disabled")
                }
            }
            else -> {
                (delegate as TextureRegistry.SurfaceProducer).release()
                // Clearing delegate makes any later surface call on this instance fail, so release
                // is final.
                delegate = null
            }
        }
    }

    override fun scheduleFrame() {
        (delegate as TextureRegistry.SurfaceProducer).scheduleFrame()
    }

    override fun setExtras(extras: Bundle?) {
        PlatformApi.setExtras(delegate as ContentInfo.Builder, extras)
    }

    override fun toString(): String {
        return when (type) {
            // Type 1 instances hold their label as delegate, as noneInstance and fullInstance do.
            1 -> delegate as String
            else -> super.toString()
        }
    }

    override suspend fun collect(collector: DataCollector) {
        (delegate as DataFlow).collect(CollectorAdapter(collector, 1))
    }

    companion object {
        @JvmField
        val noneInstance: ChannelHandler = ChannelHandler(1, "NONE")

        @JvmField
        val fullInstance: ChannelHandler = ChannelHandler(1, "FULL")

        @JvmField
        val supportedFeatures: Array<String> = arrayOf("WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE")

        @JvmStatic
        fun stripNotificationPrefix(key: String): String {
            // 6 is the length of "gcm.n.", so "gcm.n.title" becomes "title".
            return if (key.startsWith("gcm.n.")) key.substring(6) else key
        }

        @JvmStatic
        fun isNotificationFlagSet(bundle: Bundle): Boolean {
            // Checks the flag under both the short and the long prefix.
            return "1" == bundle.getString("gcm.n.e") || "1" == bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification."))
        }

        /**
         * Volatile, so a write on one thread is visible to readers on every other thread.
         */
        @Volatile
        @JvmField
        var instance: ChannelHandler? = null
    }
}
