package com.selveto.numstore

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppsTest {

    private fun MainActivity.import(name: String, bytes: ByteArray): JSONObject {
        val before = events("import").size
        bridge().importApp()
        pick(name, bytes)
        return await("import", before) { it.getString("state") != "working" }
    }

    private fun MainActivity.saveData(key: String, bytes: ByteArray): JSONObject {
        val before = events("data").size
        bridge().pickData(key)
        pick("notes.txt", bytes)
        return await("data", before) { it.getString("state") != "working" }
    }

    @Test fun catalogListsAppsWhoseFilesExist() {
        val activity = launch()
        val catalog = JSONArray(activity.bridge().catalog())
        assertEquals(2, catalog.length())
        for (i in 0 until catalog.length()) {
            val app = catalog.getJSONObject(i)
            assertTrue(activity.asset("catalog/nwa/" + app.getString("file")).isNotEmpty())
        }
    }

    @Test fun importStoresNameIconAndNeedsData() {
        val activity = launch()
        val done = activity.import("lecteur.nwa", activity.asset("catalog/nwa/lecteur.nwa"))
        val app = done.getJSONObject("app")
        assertEquals("Lecteur", app.getString("name"))
        assertTrue(app.getString("icon").startsWith("data:image/png;base64,"))
        assertTrue(app.getBoolean("needsData"))
        assertFalse(activity.import("dessin.nwa", activity.asset("catalog/nwa/dessin.nwa")).getJSONObject("app").getBoolean("needsData"))
        assertEquals(2, JSONArray(activity.bridge().customApps()).length())
    }

    @Test fun importRefusesAFileNotNamedNwaOrNotAnNwa() {
        val activity = launch()
        val named = activity.import("lecteur.txt", activity.asset("catalog/nwa/lecteur.nwa"))
        assertEquals("error", named.getString("state"))
        assertTrue(named.getString("message").contains(".nwa"))
        val garbage = activity.import("faux.nwa", "pas un ELF du tout, loin de là !!!!!!!!!!!!!!!!!!!!!!!!".toByteArray())
        assertEquals("error", garbage.getString("state"))
        assertEquals("[]", activity.bridge().customApps())
    }

    @Test fun removingACustomAppDropsItsDataFile() {
        val activity = launch()
        val id = activity.import("lecteur.nwa", activity.asset("catalog/nwa/lecteur.nwa")).getJSONObject("app").getString("id")
        activity.saveData("custom:$id", "x".toByteArray())
        assertTrue(JSONObject(activity.bridge().externalData()).has("custom:$id"))
        activity.bridge().removeCustomApp(id)
        assertEquals("[]", activity.bridge().customApps())
        assertFalse(JSONObject(activity.bridge().externalData()).has("custom:$id"))
        assertEquals(null, ExternalData(activity).load("custom:$id"))
    }

    @Test fun dataFileIsSavedAndAnEmptyOrOversizedOneRefused() {
        val activity = launch()
        val saved = activity.saveData("catalog:lecteur", "Bonjour".toByteArray())
        assertEquals("saved", saved.getString("state"))
        assertEquals(7, saved.getJSONObject("entry").getInt("size"))
        assertEquals("Bonjour", String(ExternalData(activity).load("catalog:lecteur")!!))
        val empty = activity.saveData("catalog:dessin", ByteArray(0))
        assertEquals("error", empty.getString("state"))
        assertFalse(JSONObject(activity.bridge().externalData()).has("catalog:dessin"))
        val big = activity.saveData("catalog:dessin", ByteArray(8 * 1024 * 1024 + 1))
        assertTrue(big.getString("message").contains("trop gros"))
    }
}
