package com.selveto.numstore

import android.os.Looper
import com.selveto.numstore.nwa.ElfObject
import com.selveto.numstore.nwa.LinkTarget
import com.selveto.numstore.nwa.NwaLinker
import com.selveto.numstore.stubs.Calculator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlashTest {

    private fun connected(bcd: Int = 0x0120): Pair<MainActivity, Calculator> {
        val activity = launch()
        val calculator = Calculator(bcd).apply { plug(activity) }
        return activity to calculator
    }

    private fun linked(activity: MainActivity, asset: String, data: ByteArray? = null) = NwaLinker.link(
        ElfObject(asset, activity.asset(asset)),
        listOf("eadk/eadk.m7h.o", "eadk/nwart.o").map { ElfObject(it, activity.asset(it)) },
        LinkTarget(Calculator.APPS_START, Calculator.APPS_END - 0x10000, 0x24000000, 0x24040000, Calculator.HEADER + 0x30),
        data).image

    @Test fun connectReadsModelVersionAndAppArea() {
        val (activity, _) = connected()
        val states = activity.await("calculator") { it.getString("state") == "connected" }
        assertEquals("N0120", states.getString("model"))
        assertEquals("23.2.6", states.getString("version"))
        assertEquals(Calculator.APPS_END - Calculator.APPS_START - 0x10000, states.getLong("capacity"))
        assertEquals(0, states.getJSONArray("apps").length())
        assertEquals("connecting", activity.events("calculator").first().getString("state"))
    }

    @Test fun flashCatalogAppAfterTheAdWritesTheLinkedImage() {
        val (activity, calculator) = connected()
        activity.await("calculator") { it.getString("state") == "connected" }
        activity.bridge().flashCatalog("dessin", "dessin.nwa", "Dessin")
        activity.await("job") { it.getString("state") == "ad" }
        activity.watchAd(toTheEnd = true)
        activity.await("job") { it.getString("state") == "done" }
        val jobs = activity.events("job").map { it.getString("state") }
        assertTrue(jobs.containsAll(listOf("flashing", "progress")))
        val apps = activity.events("calculator").last().getJSONArray("apps")
        assertEquals("Dessin", apps.getJSONObject(0).getString("name"))
        val image = linked(activity, "catalog/nwa/dessin.nwa")
        assertArrayEquals(image, calculator.read(Calculator.APPS_START, image.size))
        assertFalse(activity.events("job").last().getBoolean("credit"))
    }

    private fun MainActivity.flash(id: String, expect: String = "done", flash: () -> Unit = { bridge().flashCatalog(id, "$id.nwa", id) }) {
        val before = events("job").size
        flash()
        await("job", before) { it.getString("state") == "ad" }
        watchAd(toTheEnd = true)
        await("job", before) { it.getString("state") == expect }
    }

    @Test fun flashCustomAppWithItsDataFile() {
        val (activity, calculator) = connected()
        activity.await("calculator") { it.getString("state") == "connected" }
        activity.bridge().importApp()
        activity.pick("lecteur.nwa", activity.asset("catalog/nwa/lecteur.nwa"))
        val id = activity.await("import") { it.getString("state") == "done" }.getJSONObject("app").getString("id")
        val data = "Bonjour\nla NumWorks".toByteArray()
        activity.bridge().pickData("custom:$id")
        activity.pick("notes.txt", data)
        activity.await("data") { it.getString("state") == "saved" }
        activity.flash(id) { activity.bridge().flashCustom(id) }
        val image = linked(activity, "catalog/nwa/lecteur.nwa", data)
        assertArrayEquals(image, calculator.read(Calculator.APPS_START, image.size))
    }

    @Test fun reflashingAnAppThatIsNotLastAsksToReplaceAllWithoutANewAd() {
        val (activity, _) = connected()
        activity.await("calculator") { it.getString("state") == "connected" }
        activity.flash("dessin")
        activity.flash("lecteur")
        activity.flash("dessin", expect = "confirm_replace")
        val before = activity.events("job").size
        activity.bridge().confirmReplaceAll()
        activity.await("job", before) { it.getString("state") == "done" }
        assertTrue(activity.events("job").drop(before).none { it.getString("state") == "ad" })
        val apps = activity.events("calculator").last().getJSONArray("apps")
        assertEquals(1, apps.length())
        assertEquals("dessin", apps.getJSONObject(0).getString("name").lowercase())
    }

    @Test fun unplugDuringAFlashWaitsForTheCableAndResumesWithoutANewAd() {
        val (activity, calculator) = connected()
        activity.await("calculator") { it.getString("state") == "connected" }
        calculator.unplugAfter(30)
        activity.flash("dessin", expect = "waiting_cable")
        activity.await("calculator") { it.getString("state") == "disconnected" }
        calculator.plug(activity)
        activity.await("job") { it.getString("state") == "done" }
        assertEquals(1, activity.events("job").count { it.getString("state") == "ad" })
    }

    @Test fun aUsbGlitchIsRetriedWithoutANewAd() {
        val (activity, calculator) = connected()
        activity.await("calculator") { it.getString("state") == "connected" }
        calculator.glitchNextWrite()
        activity.flash("dessin", expect = "retrying")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        activity.await("job") { it.getString("state") == "done" }
        assertEquals(1, activity.events("job").count { it.getString("state") == "ad" })
    }

    @Test fun refusedPermissionIsDeniedAndRetryAsksAgain() {
        val activity = launch()
        Calculator.grantOnAsk = false
        val asked = Calculator.permissionRequests
        Calculator().plug(activity, permission = false)
        activity.await("calculator") { it.getString("state") == "denied" }
        Calculator.grantOnAsk = true
        activity.bridge().retryUsb()
        activity.await("calculator") { it.getString("state") == "connected" }
        assertEquals(asked + 2, Calculator.permissionRequests)
    }

    @Test fun refusedPermissionIsAskedAgainWhenReplugged() {
        val activity = launch()
        Calculator.grantOnAsk = false
        val calculator = Calculator().apply { plug(activity, permission = false) }
        activity.await("calculator") { it.getString("state") == "denied" }
        Calculator.grantOnAsk = true
        calculator.unplug()
        shadowOf(Looper.getMainLooper()).idle()
        calculator.plug(activity, permission = false)
        activity.await("calculator") { it.getString("state") == "connected" }
    }

    @Test fun theN0100IsRefusedAndReleased() {
        val (activity, calculator) = connected(bcd = 0x0100)
        val error = activity.await("calculator") { it.getString("state") == "error" }
        assertTrue(error.getString("message").contains("N0100"))
        assertFalse(calculator.held)
    }

    @Test fun adClosedEarlyGivesAdIncompleteAndNoFlashAndStatusReachesThePage() {
        val (activity, calculator) = connected()
        activity.await("calculator") { it.getString("state") == "connected" }
        activity.bridge().flashCatalog("dessin", "dessin.nwa", "Dessin")
        activity.watchAd(toTheEnd = false)
        val incomplete = activity.await("job") { it.getString("state") == "ad_incomplete" }
        assertTrue(incomplete.getString("message").contains("jusqu'au bout"))
        activity.await("ads") { it.getString("status") == "READY" }
        assertEquals(listOf("READY", "SHOWING", "LOADING", "READY"), activity.events("ads").map { it.getString("status") })
        assertTrue(activity.events("job").none { it.getString("state") == "flashing" })
        assertArrayEquals(ByteArray(32) { -1 }, calculator.read(Calculator.APPS_START, 32))
        activity.bridge().cancel()
        activity.await("job") { it.getString("state") == "cancelled" }
    }
}
