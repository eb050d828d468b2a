package com.selveto.numstore

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Fichiers de données pour les applis qui en ont besoin à l’exécution.
 * Rangés dans filesDir/extdata/, indexés par l’id de l’appli.
 */
class ExternalData(context: Context) {

    private val dir: File = File(context.filesDir, "extdata").apply { mkdirs() }
    private val index = File(dir, "index.json")

    // Taille maximale d'un fichier de données (8 Mo).
    companion object { const val MAX_SIZE = 8 * 1024 * 1024 }

    /**
     * An unreadable index reads as empty; the next save then rewrites it with only that key.
     */
    private fun read(): JSONObject =
        if (index.exists()) runCatching { JSONObject(index.readText()) }.getOrDefault(JSONObject())
        else JSONObject()

    /**
     * The name is the first 20 hex chars of the key's SHA-1, so any key maps to one flat file
     * inside dir.
     */
    private fun fileFor(key: String): File =
        File(dir, MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(20) + ".bin")

    /** Toutes les données, indexées par l'id de l'appli : { id: { name, size, added } }. */
    fun all(): JSONObject = read()

    /** Enregistre un fichier de données pour l'appli [key] ; renvoie la métadonnée. */
    fun save(key: String, bytes: ByteArray, fileName: String): JSONObject {
        if (bytes.isEmpty()) throw IllegalArgumentException("Le fichier est vide.")
        if (bytes.size > MAX_SIZE) throw IllegalArgumentException("Fichier trop gros : une NumWorks a moins de 8 Mo pour les applis.")
        fileFor(key).writeBytes(bytes)
        val entry = JSONObject()
            .put("name", fileName)
            .put("size", bytes.size)
            .put("added", System.currentTimeMillis())
        // Saving again for a key replaces both its file and its entry.
        index.writeText(read().put(key, entry).toString())
        return entry
    }

    /** Octets du fichier de données de l'appli [key], ou null s'il n'y en a pas. */
    fun load(key: String): ByteArray? =
        if (read().has(key)) fileFor(key).takeIf { it.exists() }?.readBytes() else null

    /** Supprime le fichier de données de l'appli [key]. */
    fun remove(key: String) {
        fileFor(key).delete()
        index.writeText(read().apply { remove(key) }.toString())
    }
}
