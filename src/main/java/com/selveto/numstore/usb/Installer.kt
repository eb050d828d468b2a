/*
 * Installs a linked app image on the calculator over DFU. readInfo finds and checks the firmware
 * header in slot A or B. listApps walks the chain of app headers in the install area. install uses
 * both to pick a link address, links the app with the runtime objects for the firmware family, and
 * checks the area is writable. It then erases the covered pages, writes the image and reads it
 * back to verify. Each stage is reported through the progress callback with a Phase and a
 * percentage.
 */
package com.selveto.numstore.usb

import com.selveto.numstore.nwa.ElfObject
import com.selveto.numstore.nwa.LinkTarget
import com.selveto.numstore.nwa.NoSpaceException
import com.selveto.numstore.nwa.NwaException
import com.selveto.numstore.nwa.NwaInfo
import com.selveto.numstore.nwa.NwaLinker
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Every flash read, erase and write goes through dfu. runtime is called with info.family to get
 * the objects linked with the app.
 */
class Installer(private val dfu: DfuDevice, private val runtime: (String) -> List<ElfObject>) {

    /** Reads the calculator's firmware header and checks that it can accept our apps. */
    fun readInfo(): CalculatorInfo {
        if (dfu.model == "n0100") {
            throw NwaException("La NumWorks N0100 ne peut pas recevoir d'applications externes.")
        }
        val segments = dfu.layout
        val starts = segments.map { it.start }.toSet()
        // Sets which slot is probed first. If only 0x9000_0000 is a layout start, B is tried
        // before A. In every other case A comes first.
        val order: List<Pair<String, Long>> = when {
            0x9000_0000L in starts && 0x9040_0000L in starts -> listOf("A" to 0x9000_0000L, "B" to 0x9040_0000L)
            0x9040_0000L in starts -> listOf("A" to 0x9000_0000L, "B" to 0x9040_0000L)
            0x9000_0000L in starts -> listOf("B" to 0x9040_0000L, "A" to 0x9000_0000L)
            else -> listOf("A" to 0x9000_0000L, "B" to 0x9040_0000L)
        }
        for ((slot, slotBase) in order) {
            // The first slot whose header parses wins, and its letter replaces whatever slot value
            // the parsed info had.
            findHeader(slotBase)?.let { return it.copy(slot = slot) }
        }
        throw NwaException(
            "Firmware non reconnu. Mets ta calculatrice à jour sur numworks.com "
                + "(Epsilon 16 ou plus récent) puis réessaie."
        )
    }

    private fun findHeader(slotBase: Long): CalculatorInfo? {
        // Offsets from the slot base are tried in this order: 0x10000, then 0x8000, then 0x20000.
        for (offset in longArrayOf(0x1_0000, 0x8000, 0x2_0000)) {
            val head = try {
                dfu.read(slotBase + offset, 64)
            } catch (e: DfuException) {
                // An unplugged device aborts the whole search. Any other read error only skips
                // this offset.
                if (e.unplugged) throw e
                continue
            }
            parseHeader(head, slotBase + offset)?.let { return checkTrampoline(it) }
        }
        return null
    }

    private fun parseHeader(d: ByteArray, address: Long): CalculatorInfo? {
        val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        if (b.getInt(0) != USERLAND_MAGIC) return null
        // The second magic may sit at 0x24 or 0x2c. Its offset decides where the trampoline is.
        val footer = intArrayOf(0x24, 0x2c).firstOrNull { b.getInt(it) == USERLAND_MAGIC } ?: return null
        val version = String(d, 4, 8, Charsets.US_ASCII).trimEnd('\u0000')
        // Reads a 32-bit field as unsigned, so addresses at or above 0x80000000 stay positive.
        fun u(o: Int) = b.getInt(o).toLong() and 0xffff_ffffL
        val fs = u(0x14); val fe = u(0x18); val rs = u(0x1c); val re = u(0x20)
        // Flash bounds must lie in 0x90000000..0x90800000 with end after start. RAM bounds must
        // lie in 0x20000000..0x24100000 in the same way.
        if (fs !in 0x9000_0000L..0x9080_0000L || fe <= fs || fe > 0x9080_0000L) return null
        if (rs < 0x2000_0000L || re <= rs || re > 0x2410_0000L) return null
        // Example: a header at 0x90010000 with its footer at 0x24 gives 0x90010000 + 0x24 + 4 + 8
        // = 0x90010030.
        val trampoline = address + footer + 4 + USERLAND_ISR_SIZE
        return CalculatorInfo(dfu.model, version, "?", fs, fe, rs, re, trampoline)
    }

    private fun checkTrampoline(info: CalculatorInfo): CalculatorInfo {
        val entry = ByteBuffer.wrap(dfu.read(info.trampoline, 4)).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffff_ffffL
        // Masks to the 4 MiB boundary, e.g. 0x90410030 becomes 0x90400000.
        val slotBase = info.trampoline and 0xffc00000L
        // The word read must have bit 0 set and point inside the same 4 MiB slot as the
        // trampoline, otherwise the install is refused.
        if ((entry and 1L) == 0L || entry !in slotBase until slotBase + 0x0040_0000L) {
            throw NwaException(
                "Version d'Epsilon non reconnue (table des fonctions introuvable). "
                    + "Mets ta calculatrice à jour sur numworks.com puis réessaie."
            )
        }
        return info
    }

    /** Walks the install area and returns the installed apps, in flash order. */
    fun listApps(info: CalculatorInfo): List<InstalledApp> {
        val apps = mutableListOf<InstalledApp>()
        var pos = info.appsStart
        // Stops at the end of the area or after 200 apps.
        while (pos + 32 <= info.appsEnd && apps.size < 200) {
            val d = dfu.read(pos, 32)
            val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
            // An app header needs the magic at both offset 0 and offset 28. The first mismatch
            // ends the list.
            if (b.getInt(0) != APP_MAGIC || b.getInt(28) != APP_MAGIC) break
            val total = b.getInt(24).toLong() and 0xffff_ffffL
            val nameOff = b.getInt(8).toLong() and 0xffff_ffffL
            if (total < 32 || pos + total > info.appsEnd) break
            // The name offset must fall inside the app. Up to 48 bytes are read and cut at the
            // first zero byte.
            val name = if (nameOff in 32 until total) {
                val raw = dfu.read(pos + nameOff, 48)
                val end = raw.indexOf(0)
                String(raw, 0, if (end < 0) raw.size else end, Charsets.UTF_8)
            } else "?"
            apps.add(InstalledApp(name, pos, total))
            // The next app starts on a sector boundary, e.g. pos 0x90120000 with total 0x5000
            // gives 0x90130000.
            pos = alignUp(pos + total, SECTOR)
        }
        return apps
    }

    /** Builds and installs an app. `mode` decides whether the apps already installed are kept. */
    fun install(
        nwa: ElfObject,
        mode: InstallMode,
        externalData: ByteArray?,
        progress: (Phase, Int) -> Unit,
    ): InstallResult {
        progress(Phase.READING, 0)
        val info = readInfo()
        // `APPEND` keeps what is already installed: the new app is laid out after it,
        // and an app of the same name is rewritten in place if it is the last one.
        // `REPLACE` never reads the flash here.
        val existing = if (mode == InstallMode.APPEND) listApps(info) else emptyList()

        progress(Phase.LINKING, 0)
        // If the name cannot be read it is null, and it then matches no listed app.
        val name = runCatching { NwaInfo.read(nwa).name }.getOrNull()

        // With no existing apps, the app goes at appsStart. Otherwise it goes at the sector after
        // the last app.
        var address = existing.lastOrNull()?.let { alignUp(it.address + it.size, SECTOR) }
            ?: info.appsStart
        val replaced = existing.indexOfFirst { it.name == name }
        if (replaced >= 0) {
            // Only the last app can be rewritten in place. A same-name app found earlier aborts
            // the install.
            if (replaced != existing.lastIndex) {
                throw AlreadyInstalledException(name ?: "?")
            }
            address = existing[replaced].address
        }
        // The link area ends one SECTOR before appsEnd.
        val target = LinkTarget(address, info.appsEnd - SECTOR, info.ramStart, info.ramEnd, info.trampoline)
        val linked = try {
            NwaLinker.link(nwa, runtime(info.family), target, externalData)
        } catch (e: NoSpaceException) {
            // Running out of space while appending after existing apps gets its own exception, so
            // the caller can offer REPLACE.
            if (mode == InstallMode.APPEND && existing.isNotEmpty()) {
                throw NoSpaceForAppendException(e)
            }
            throw e
        }
        val image = linked.image

        // Confirm the install area is writable before erasing anything.
        val probeEnd = minOf(info.appsEnd, address + image.size + SECTOR)
        if (!dfu.isWritable(address, probeEnd)) {
            throw NwaException("La calculatrice refuse l'écriture dans la zone des applis. Mets-la à jour sur numworks.com.")
        }

        // 1. Erase the pages the new app will occupy, plus one sector after it.
        val pages = mutableListOf<Long>()
        // Example: address 0x90130000 and a 0x5000-byte image give 0x90140000 + 0x10000 =
        // 0x90150000, unless appsEnd is lower.
        val eraseEnd = minOf(info.appsEnd, alignUp(address + image.size, SECTOR) + SECTOR)
        var a = address
        while (a < eraseEnd) {
            val step = dfu.pageSizeAt(a)
            // Rounds down to the start of the page containing a, since page sizes can differ
            // across the layout. Each page is listed once.
            val page = a / step * step
            if (pages.lastOrNull() != page) pages.add(page)
            a = page + step
        }
        pages.forEachIndexed { i, p -> dfu.erasePage(p); progress(Phase.ERASING, (i + 1) * 100 / pages.size) }

        // 2. Write the image (body first, header last) and 3. verify.
        val prefix = minOf(2048, image.size)
        dfu.write(address + prefix, image.copyOfRange(prefix, image.size)) { sent ->
            progress(Phase.WRITING, (sent * 100L / image.size).toInt())
        }
        dfu.write(address, image.copyOfRange(0, prefix))
        progress(Phase.WRITING, 100)

        var checked = 0
        // Reads back in 64 KiB chunks. The first differing byte throws with its absolute address.
        val step = 65536
        while (checked < image.size) {
            val n = minOf(step, image.size - checked)
            val back = dfu.read(address + checked, n)
            for (i in 0 until n) {
                if (back[i] != image[checked + i]) {
                    throw DfuException(String.format("Vérification échouée à 0x%08x : l'écriture n'a pas pris.", address + checked + i))
                }
            }
            checked += n
            progress(Phase.VERIFYING, (checked * 100L / image.size).toInt())
        }
        // The returned name comes from the linker, not from the NwaInfo read above.
        return InstallResult(linked.name, address, image.size, info)
    }

    companion object {
        const val APP_MAGIC = 0xDEC0BEBA.toInt()
        const val USERLAND_MAGIC = 0xDEC0EDFE.toInt()
        const val USERLAND_ISR_SIZE = 8L
        /**
         * App alignment and spare-space unit: 64 KiB.
         */
        const val SECTOR = 0x0001_0000L

        /**
         * Rounds v up to a multiple of a, e.g. 0x90125000 with 0x10000 gives 0x90130000. a must be
         * positive.
         */
        fun alignUp(v: Long, a: Long): Long = (v + a - 1) / a * a
    }
}
