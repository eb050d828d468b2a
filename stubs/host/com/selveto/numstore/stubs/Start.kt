package com.selveto.numstore.stubs

import android.os.Looper
import android.view.ViewGroup
import com.selveto.numstore.MainActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * The start, not a test: runs MainActivity in Robolectric, its host here. Creates and resumes it
 * (the WebView stand-in reports the page loaded), plugs in the calculator stand-in and prints
 * each event that the activity sends to the page.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        val page = Shadow.extract<RecordingWebView>(web)
        Calculator().plug(activity)
        var printed = 0
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            while (printed < page.events.size) println(page.events[printed++])
            Thread.sleep(10)
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            if (System.getProperty("numstore.updateUrl") == null)
                System.setProperty("numstore.updateUrl", "http://127.0.0.1:8000/app-update.json")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
