package com.selveto.numstore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.selveto.numstore.stubs.RecordingWebView
import com.selveto.numstore.stubs.RewardedAdActivity
import java.io.ByteArrayInputStream
import java.time.Duration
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

/** Runs the main looper until an event of [type] after the first [after] ones matches, with the I/O threads running beside it. */
fun MainActivity.await(type: String, after: Int = 0, match: (JSONObject) -> Boolean = { true }): JSONObject {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        events(type).drop(after).lastOrNull(match)?.let { return it }
        Thread.sleep(5)
    }
    throw AssertionError("no $type event: " + events(type))
}

/** Plays the ad that AdGate opened, to the end or closed early, and hands its result back. */
fun MainActivity.watchAd(toTheEnd: Boolean) {
    val intent = shadowOf(this).nextStartedActivityForResult
    val ad = Robolectric.buildActivity(RewardedAdActivity::class.java, intent.intent).setup().get()
    val next = (ad.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1)
    if (toTheEnd) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); next.performClick() }
    else ad.onBackPressed()
    shadowOf(this).receiveResult(intent.intent, shadowOf(ad).resultCode, null)
}

/** Answers the document picker that the activity opened with a file of that name and content. */
fun MainActivity.pick(name: String, bytes: ByteArray) {
    val uri = Uri.parse("content://picker/docs/$name")
    shadowOf(contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

fun MainActivity.asset(path: String) = assets.open(path).use { it.readBytes() }
