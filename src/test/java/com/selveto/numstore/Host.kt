package com.selveto.numstore

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.selveto.numstore.stubs.RecordingWebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Starts MainActivity as the app does. */
fun launch(): MainActivity {
    System.setProperty("numstore.updateUrl", System.getProperty("numstore.updateUrl") ?: "http://127.0.0.1:9/none")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.web() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
fun MainActivity.page() = Shadow.extract<RecordingWebView>(web())
fun MainActivity.bridge() = page().getJavascriptInterface("Android") as MainActivity.WebBridge
fun MainActivity.events(type: String) = page().events.filter { it.getString("type") == type }.map { it.getJSONObject("data") }

/** Runs the main looper until an event of [type] matches, with the I/O threads running beside it. */
fun MainActivity.await(type: String, seconds: Int = 20, match: (JSONObject) -> Boolean = { true }): JSONObject {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        events(type).lastOrNull(match)?.let { return it }
        Thread.sleep(5)
    }
    throw AssertionError("no $type event: " + events(type))
}
