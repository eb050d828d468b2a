package com.selveto.numstore

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import com.selveto.numstore.nwa.ElfObject
import com.selveto.numstore.nwa.LinkTarget
import com.selveto.numstore.nwa.NoSpaceException
import com.selveto.numstore.nwa.NwaInfo
import com.selveto.numstore.nwa.NwaLinker
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

/**
 * Applis NWA que l'utilisateur ajoute lui-même (.nwa), en plus du catalogue.
 * À l'import, elles passent un lien d'essai avec le SDK EADK intégré (voir [NwaLinker]).
 * Stockées dans filesDir/custom/.
 */
class CustomApps(private val context: Context) {

    private val dir: File = File(context.filesDir, "custom").apply { mkdirs() }
    private val index = File(dir, "index.json")

    fun list(): JSONArray = if (index.exists()) JSONArray(index.readText()) else JSONArray()

    fun file(id: String): File {
        // Only letters and digits survive, so the name cannot leave dir; hex ids pass unchanged.
        val safe = id.filter { it.isLetterOrDigit() }
        return File(dir, "$safe.nwa")
    }

    /** Ajoute un .nwa depuis des octets bruts. Lève si invalide. Renvoie l'entrée d'index. */
    fun import(bytes: ByteArray, fileName: String): JSONObject {
        // The 8 MiB cap (8,388,608 bytes) is checked before any parsing, so oversized input is
        // rejected without being read as ELF.
        if (bytes.size > 8 * 1024 * 1024) throw IllegalArgumentException("Fichier trop gros pour une NumWorks.")
        val obj = ElfObject(fileName, bytes)
        val info = NwaInfo.read(obj)          // garde-fou : lève si pas un NWA valide

        // Lien d'essai avec le SDK intégré ; les octets bruts sont stockés tels quels.
        val runtime = listOf("eadk/eadk.m7h.o", "eadk/nwart.o").map {
            ElfObject(it, context.assets.open(it).use { s -> s.readBytes() })
        }
        try {
            // The link result is discarded; only a failure other than NoSpaceException stops the
            // import, before anything is written.
            NwaLinker.link(obj, runtime, LinkTarget(0x90100000L, 0x90800000L, 0x24000000L, 0x24040000L, 0x0807FC00L))
        } catch (e: NoSpaceException) {
            // Le manque de place n'empêche pas l'import ; seules les autres erreurs de lien le font échouer.
        }

        // The id is the first 16 hex chars (8 bytes) of the SHA-1 of the raw bytes, so the same
        // file always gets the same id and overwrites its own copy.
        val id = MessageDigest.getInstance("SHA-1").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(16)
        file(id).writeBytes(bytes)

        val entry = JSONObject()
            .put("id", id)
            .put("name", info.name)
            .put("file", fileName)
            .put("size", bytes.size)
            .put("added", System.currentTimeMillis())
            .put("icon", info.iconRgb565?.let { iconDataUri(it) } ?: JSONObject.NULL)
            .put("needsData", NwaLinker.usesExternalData(obj))
        val cur = list()
        val out = JSONArray()
        // Any entry with the same id is dropped first, so a re-import leaves one entry, moved to
        // the end, instead of a duplicate.
        for (i in 0 until cur.length()) if (cur.getJSONObject(i).getString("id") != id) out.put(cur.getJSONObject(i))
        out.put(entry)
        index.writeText(out.toString())
        return entry
    }

    fun remove(id: String) {
        file(id).delete()
        val cur = list()
        val out = JSONArray()
        for (i in 0 until cur.length()) if (cur.getJSONObject(i).getString("id") != id) out.put(cur.getJSONObject(i))
        index.writeText(out.toString())
    }

    /** Nom de l'appli [id], ou null si elle n'est pas dans l'index. */
    fun name(id: String): String? {
        val cur = list()
        for (i in 0 until cur.length()) {
            val o = cur.getJSONObject(i)
            if (o.getString("id") == id) return o.getString("name")
        }
        return null
    }

    /** Data URI PNG d'une icône RGB565 55×56. */
    private fun iconDataUri(px: ShortArray): String {
        val w = NwaInfo.ICON_WIDTH; val h = NwaInfo.ICON_HEIGHT
        // px needs at least 55×56 = 3080 entries, or indexing throws.
        val argb = IntArray(w * h) { i ->
            val c = px[i].toInt() and 0xFFFF
            // 5-bit channels scale to 0–255 by integer division: 31 gives 255, 16 gives 131; green
            // uses 6 bits over 63.
            val r = ((c shr 11) and 0x1F) * 255 / 31
            val g = ((c shr 5) and 0x3F) * 255 / 63
            val b = (c and 0x1F) * 255 / 31
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        val bmp = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
