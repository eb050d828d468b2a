package com.selveto.numstore.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * STAND-IN for the WebView's engine: reports each page loaded, as a real WebView does, and
 * records each event the activity sends to the page.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val events = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    @Implementation
    override fun loadUrl(url: String) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (script.contains("NS.onNative(")) events += JSONObject(script.substringAfter("NS.onNative(").removeSuffix(")"))
    }
}
