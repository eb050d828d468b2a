/*
 * Hosts a single-page UI from bundled assets in a WebView and connects it to native USB, flashing,
 * ad, update and file-import helpers. Page scripts call WebBridge methods, which mostly hop onto
 * the UI thread and delegate to those helpers. Results come back asynchronously through pushEvent,
 * which wraps a type and data object and calls NS.onNative in the page. Document picks use two
 * request codes that onActivityResult routes after the ad gate has had first refusal. Picked files
 * are read and validated on a background thread, and the outcome is posted back on the UI thread.
 */
package com.selveto.numstore

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.selveto.numstore.ads.AdGate
import com.selveto.numstore.usb.InstallMode
import com.selveto.numstore.usb.UsbHub
import java.io.ByteArrayOutputStream
import org.json.JSONObject

class MainActivity : Activity(), UsbHub.Listener {

    companion object {
        /**
         * Request codes that tell the two document pickers apart in onActivityResult, which asks
         * ads.onActivityResult first and returns early when that call reports true.
         */
        private const val PICK_NWA = 42

        private const val PICK_DATA = 43
    }

    private lateinit var web: WebView
    private lateinit var usb: UsbHub
    private lateinit var flash: FlashController
    private lateinit var ads: AdGate
    private lateinit var custom: CustomApps
    private lateinit var updater: Updater
    private lateinit var extData: ExternalData
    /**
     * Key set by pickData for the next PICK_DATA result. It is cleared as soon as that result
     * arrives, so a result with no pending key is ignored.
     */
    private var pendingDataKey: String? = null
    /**
     * Set by onPageFinished and never reset here. Until it is set, pushEvent drops every event.
     */
    private var pageReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.parseColor("#0B1120")
        window.navigationBarColor = Color.parseColor("#0B1120")

        custom = CustomApps(this)
        extData = ExternalData(this)
        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0B1120"))
            overScrollMode = WebView.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mediaPlaybackRequiresUserGesture = true
                textZoom = 100
            }
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                // Bundled file URLs stay in the WebView. Any other navigation is cancelled here
                // and passed to openExternal, which ignores anything that is not http or https.
                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                    val url = req.url
                    if (url.scheme == "file") return false
                    openExternal(url); return true
                }
                override fun onPageFinished(v: WebView, url: String) {
                    pageReady = true
                    // Sends the current flash state right after load, because events raised before
                    // pageReady was set were discarded.
                    pushEvent("state", flash.state())
                }
            }
            // Exposes WebBridge to page scripts as window.Android. Its methods run on a WebView
            // background thread, which is why most of them wrap their work in runOnUiThread.
            addJavascriptInterface(WebBridge(), "Android")
        }
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#0B1120")) }
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.padForSystemBars()
        setContentView(root)

        // Creation order matters: FlashController takes usb's manager and the ad gate, so both
        // must exist before it.
        ads = AdGate(this) { s: AdGate.AdStatus -> pushEvent("ads", JSONObject().put("status", s.name)) }
        usb = UsbHub(this, this)
        flash = FlashController(this, usb.getUsbManager(), ads) { t, d -> pushEvent(t, d) }

        // Loading is asynchronous, so any event pushed before onPageFinished, whether from the
        // updater check or USB startup, is dropped.
        web.loadUrl("file:///android_asset/www/index.html")
        updater = Updater(this) { pushEvent("update", it) }
        updater.check()
        ads.start()
        usb.start()
        // The launching intent is handled too, so it is processed the same way as later intents
        // that arrive through onNewIntent.
        usb.handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); usb.handleIntent(intent) }
    override fun onResume() { super.onResume(); usb.scan(); updater.onResume() }
    override fun onDestroy() { usb.stop(); flash.close(); ads.destroy(); web.destroy(); super.onDestroy() }

    @Deprecated("Activity sans AndroidX")
    override fun onBackPressed() {
        // Lets the page handle Back first. evaluateJavascript returns the JSON-encoded result, so
        // only the literal true counts as handled; anything else, including a missing NS, falls
        // through to the default behaviour.
        web.evaluateJavascript("window.NS ? NS.back() : false") { r ->
            if (r != "true") super.onBackPressed()
        }
    }

    // --- UsbHub.Listener ---
    override fun onCalculatorReady(device: UsbDevice) = flash.onCalculatorReady(device)
    override fun onCalculatorGone() = flash.onCalculatorGone()
    override fun onPermissionDenied() = flash.onPermissionDenied()

    @Deprecated("Activity sans AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // la pub consomme ses propres retours
        if (ads.onActivityResult(requestCode, resultCode)) return
        // PICK_DATA results go to onDataPicked. Any request code other than PICK_NWA is ignored.
        if (requestCode == PICK_DATA) { onDataPicked(resultCode, data?.data); return }
        if (requestCode != PICK_NWA) return
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            pushEvent("import", JSONObject().put("state", "cancelled")); return
        }
        pushEvent("import", JSONObject().put("state", "working"))
        // Lecture + validation hors thread UI (gros fichiers)
        Thread {
            val result = try {
                val name = displayName(uri)
                // Only the display name is checked, and case is ignored. For example, APP.NWA
                // passes, while app.bin fails with a message the page can show.
                if (!name.lowercase().endsWith(".nwa"))
                    throw IllegalArgumentException("Choisis un fichier .nwa (application NumWorks).")
                // Reads the whole file into memory. If the resolver returns no stream, that
                // becomes an error.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalArgumentException("Fichier illisible.")
                val e = custom.import(bytes, name)
                // A success event carries both the new entry and the refreshed app list. Any
                // exception becomes an error event with its message or a fallback text.
                JSONObject().put("state", "done").put("app", e).put("apps", custom.list())
            } catch (t: Exception) {
                JSONObject().put("state", "error").put("message", t.message ?: "Fichier invalide.")
            }
            runOnUiThread { pushEvent("import", result) }
        }.start()
    }

    /**
     * Uses the provider's display name first, then the URI's last path segment, then app.nwa. The
     * return inside use leaves the function and still closes the cursor.
     */
    private fun displayName(uri: Uri): String {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) return it.getString(0) ?: "app.nwa" }
        return uri.lastPathSegment ?: "app.nwa"
    }

    private fun openExternal(uri: Uri) {
        if (uri.scheme != "https" && uri.scheme != "http") return
        // Failures such as no app able to open the link are swallowed, so the page gets no
        // feedback.
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
    }

    /**
     * Safe to call from any thread because the script runs through runOnUiThread. The payload is
     * inserted as a literal JSON object, and the NS guard stops a script error if the page has not
     * defined it.
     */
    private fun pushEvent(type: String, data: JSONObject) {
        if (!pageReady) return
        val payload = JSONObject().put("type", type).put("data", data).toString()
        runOnUiThread { web.evaluateJavascript("window.NS && NS.onNative($payload)", null) }
    }

    /**
     * Pont exposé à la WebView.
     */
    inner class WebBridge {
        /**
         * Reads the catalog asset again on every call; nothing is cached.
         */
        @JavascriptInterface fun catalog(): String =
            assets.open("catalog/catalog.json").bufferedReader().use { it.readText() }

        @JavascriptInterface fun customApps(): String = custom.list().toString()
        @JavascriptInterface fun state(): String = flash.state().toString()

        /**
         * The result arrives later in onActivityResult under PICK_NWA. The MIME filter accepts
         * anything, so the .nwa check happens there.
         */
        @JavascriptInterface fun importApp() {
            runOnUiThread {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/octet-stream", "application/x-elf", "*/*"))
                }, PICK_NWA)
            }
        }

        /**
         * Removing an app also deletes its external data stored under the same custom:id key, then
         * pushes the updated list.
         */
        @JavascriptInterface fun removeCustomApp(id: String) {
            runOnUiThread {
                custom.remove(id)
                extData.remove("custom:$id")
                pushEvent("custom", JSONObject().put("apps", custom.list()))
            }
        }

        @JavascriptInterface fun flashCatalog(id: String, file: String, name: String) {
            runOnUiThread {
                // on nettoie le nom de fichier de tout séparateur
                val safe = file.substringAfterLast('/').filter { it.isLetterOrDigit() || it in "._-" }
                // Example: a file value of ../x/My App!.nwa becomes MyApp.nwa, which is then
                // looked up under catalog/nwa.
                val asset = "catalog/nwa/$safe"
                // Both lambdas are passed without being run, so the bytes and stored data load
                // only when flash invokes them. The catalog: and custom: prefixes keep the two id
                // spaces apart and match the ExternalData keys.
                flash.request("catalog:$id", name, InstallMode.APPEND,
                    { assets.open(asset).use { it.readBytes() } }, { extData.load("catalog:$id") })
            }
        }

        @JavascriptInterface fun flashCustom(id: String) {
            runOnUiThread {
                // An unknown id is ignored silently, and no event is sent.
                val name = custom.name(id) ?: return@runOnUiThread
                flash.request("custom:$id", name, InstallMode.APPEND,
                    { custom.file(id).readBytes() }, { extData.load("custom:$id") })
            }
        }

        @JavascriptInterface fun updateState(): String = updater.state().toString()
        @JavascriptInterface fun checkUpdate() { runOnUiThread { updater.check(true) } }
        @JavascriptInterface fun downloadUpdate() { runOnUiThread { updater.download() } }

        @JavascriptInterface fun externalData(): String = extData.all().toString()
        /**
         * Only one data pick can be pending at a time. A second call before the result arrives
         * overwrites the key.
         */
        @JavascriptInterface fun pickData(key: String) {
            runOnUiThread {
                pendingDataKey = key
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
                }, PICK_DATA)
            }
        }
        @JavascriptInterface fun removeData(key: String) {
            runOnUiThread {
                extData.remove(key)
                pushEvent("data", JSONObject().put("key", key).put("state", "removed"))
            }
        }

        @JavascriptInterface fun confirmReplaceAll() { runOnUiThread { flash.confirmReplaceAll() } }
        @JavascriptInterface fun cancel() { runOnUiThread { flash.cancel() } }
        @JavascriptInterface fun retryUsb() { runOnUiThread { usb.requestPermissionAgain() } }
        @JavascriptInterface fun openLink(url: String) { runOnUiThread { openExternal(Uri.parse(url)) } }
        @JavascriptInterface
        fun haptic() {
            runOnUiThread {
                // HapticFeedbackConstants.CONFIRM exists only from API 30 (R), so older devices
                // fall back to VIRTUAL_KEY.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    web.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                else web.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
        }
        @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME
    }

    private fun onDataPicked(resultCode: Int, uri: Uri?) {
        // The key is cleared before reading, so a later pick starts fresh even if this one fails.
        val key = pendingDataKey ?: return
        pendingDataKey = null
        if (resultCode != RESULT_OK || uri == null) {
            pushEvent("data", JSONObject().put("key", key).put("state", "cancelled")); return
        }
        pushEvent("data", JSONObject().put("key", key).put("state", "working"))
        // The bounded read and save run off the UI thread. The result, success or error, is always
        // tagged with the same key so the page can match it.
        Thread {
            val result = try {
                val name = displayName(uri)
                // Lecture bornée pour éviter un fichier géant en mémoire
                val bytes = contentResolver.openInputStream(uri)?.use { inp ->
                    val out = ByteArrayOutputStream(); val buf = ByteArray(64 * 1024)
                    while (true) { val n = inp.read(buf); if (n < 0) break; out.write(buf, 0, n)
                        // The cap is checked after each write, so reading stops once more than
                        // MAX_SIZE = 8,388,608 bytes have been read. A file of exactly that
                        // size is accepted, and the buffer can pass the cap by up to one 64 KiB
                        // chunk before the throw.
                        if (out.size() > ExternalData.MAX_SIZE) throw IllegalArgumentException("Fichier trop gros : une NumWorks a moins de 8 Mo pour les applis.") }
                    out.toByteArray()
                } ?: throw IllegalArgumentException("Impossible de lire ce fichier.")
                // A file that is too large, unreadable or rejected by save ends up in the catch
                // below as an error event with its message.
                val entry = extData.save(key, bytes, name)
                JSONObject().put("key", key).put("state", "saved").put("entry", entry)
            } catch (t: Exception) {
                JSONObject().put("key", key).put("state", "error").put("message", t.message ?: "Fichier illisible.")
            }
            runOnUiThread { pushEvent("data", result) }
        }.start()
    }
}
