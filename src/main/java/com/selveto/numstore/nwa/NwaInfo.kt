/*
 * Reads an app's display name and optional RGB565 icon from an ElfObject. Both metadata sections
 * must exist, or NwaException is thrown. The name is cut at the first NUL, trimmed, and replaced
 * by the file name when blank. The icon is an LZ4 block decoded to little-endian 16-bit pixels,
 * and any failure there leaves it null.
 */
package com.selveto.numstore.nwa

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Nom et icône (RGB565) d'un .nwa. */
class NwaInfo(val name: String, val iconRgb565: ShortArray?) {

    companion object {
        const val ICON_WIDTH = 55
        const val ICON_HEIGHT = 56

        fun read(file: ElfObject): NwaInfo {
            val nameSec = file.section(".rodata.eadk_app_name")
                ?: throw NwaException("${file.name} : nom d'application absent, ce n'est pas un .nwa NumWorks.")
            if (file.section(".rodata.eadk_app_icon") == null)
                throw NwaException("${file.name} : icône absente, ce n'est pas un .nwa NumWorks.")

            val raw = file.bytes(nameSec)
            val nul = raw.indexOf(0)
            val name = String(raw, 0, if (nul < 0) raw.size else nul, Charsets.UTF_8)
                .trim().ifEmpty { file.name }

            var icon: ShortArray? = null
            try {
                val icn = file.section(".rodata.eadk_app_icon")!!
                // The block must inflate to exactly 55 × 56 × 2 = 6160 bytes, otherwise
                // decompressBlock throws.
                val pixels = Lz4.decompressBlock(file.bytes(icn), ICON_WIDTH * ICON_HEIGHT * 2)
                val n = ICON_WIDTH * ICON_HEIGHT
                val bb = ByteBuffer.wrap(pixels).order(ByteOrder.LITTLE_ENDIAN)
                icon = ShortArray(n) { bb.getShort(it * 2) }
            } catch (e: Exception) {
                // Icône illisible : on garde quand même l'application.
            }
            return NwaInfo(name, icon)
        }
    }
}
