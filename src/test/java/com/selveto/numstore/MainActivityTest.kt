package com.selveto.numstore

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test fun startsLoadsThePageAndSendsTheStateOnceLoaded() {
        val activity = launch()
        assertEquals("file:///android_asset/www/index.html", activity.page().lastLoadedUrl)
        val state = activity.await("state")
        assertEquals("disconnected", state.getJSONObject("calculator").getString("state"))
        assertTrue(state.has("credit") && state.has("ads"))
    }

    @Test fun openLinkOpensHttpOutsideAndIgnoresOtherSchemes() {
        val activity = launch()
        val app = shadowOf(activity)
        activity.bridge().openLink("javascript:alert(1)")
        activity.bridge().openLink("file:///etc/passwd")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(app.nextStartedActivity)
        activity.bridge().openLink("https://www.numworks.com/")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.numworks.com/", started.dataString)
    }

    @Test fun backKeyGoesToThePageFirst() {
        val activity = launch()
        activity.onBackPressed()
        assertEquals("window.NS ? NS.back() : false", activity.page().lastEvaluatedJavascript)
        activity.page().lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        activity.page().lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }
}
