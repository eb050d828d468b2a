package com.selveto.numstore

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    private var server: HttpServer? = null

    /** A plain static file server on this machine, the update server's stand-in folder behind it. */
    private fun serve(dir: File) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = File(dir, ex.requestURI.path.removePrefix("/")).readBytes()
                ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        System.setProperty("numstore.updateUrl", "http://127.0.0.1:${server!!.address.port}/app-update.json")
    }

    @After fun stop() { server?.stop(0); System.clearProperty("numstore.updateUrl") }

    @Test fun aHigherVersionIsAvailableAndTheSameOneIsLatest() {
        serve(File("stubs/update"))
        assertEquals("1.2.0", launch().await("update") { it.getString("state") == "available" }.getString("versionName"))
        val same = Files.createTempDirectory("update").toFile()
        File(same, "app-update.json").writeText("""{"versionCode": 3, "versionName": "1.1.1", "apk": "x.apk"}""")
        server!!.stop(0); serve(same)
        val activity = launch()
        activity.await("update") { it.getString("state") == "latest" }
        assertEquals("latest", org.json.JSONObject(activity.bridge().updateState()).getString("state"))
    }

    @Test fun downloadHandsTheServedApkToTheInstaller() {
        serve(File("stubs/update"))
        val activity = launch()
        activity.await("update") { it.getString("state") == "available" }
        activity.bridge().downloadUpdate()
        activity.await("update") { it.getString("state") == "ready" }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertArrayEquals(File("stubs/update/numstore-1.2.0.apk").readBytes(),
            activity.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }
}
