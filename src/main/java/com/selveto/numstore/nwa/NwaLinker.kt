/*
 * Links an application ELF object with runtime objects into one flash image for a `LinkTarget`.
 * The constructor builds a global symbol table. `link` then runs, in order, `collectSections`
 * (reachability from `_start` plus three metadata sections), `buildMergeGroups` (deduplicating
 * SHF_MERGE constants), `layout` (flash and RAM addresses plus linker symbols), a byte copy, ARM
 * relocation and the 32-byte header write. `inputs`, `commons` and `linkerSymbols` are filled by
 * the earlier stages and read by the later ones, so this order within one `link` call matters.
 */
package com.selveto.numstore.nwa

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Values below one million round up to whole thousands, so 1500 gives "2 Ko". Larger values show
 * one decimal in millions, so 2_500_000 gives 2.5 Mo, with the default locale's decimal separator.
 */
internal fun kb(v: Long) = if (v >= 1_000_000) "%.1f Mo".format(v / 1e6) else "${(v + 999) / 1000} Ko"

/**
 * « Éditeur de liens » : prend l'objet d'application et le runtime EADK,
 * collecte les sections accessibles, les place en flash et en RAM,
 * applique les relocations ARM, fixe les symboles de l'éditeur de liens,
 * puis écrit l'en-tête NWA extérieur (les 32 octets qui lient l'app au
 * système : api_level, nom, icône, entry).
 */
class NwaLinker(private val objects: List<ElfObject>) {

    // Table globale : premier objet qui définit chaque symbole.
    private data class Def(val obj: Int, val sym: Int)

    /**
     * Filled once in init. Every later stage resolves a global or undefined symbol by name through
     * this map.
     */
    private val globals = HashMap<String, Def>()

    init {
        /**
         * Objects are scanned in list order, so among definitions of equal strength the earliest
         * object wins, and no duplicate error is raised. A strong definition found later replaces
         * a weak one, but a weak one never replaces anything.
         */
        objects.forEachIndexed { i, o ->
            o.symbols.forEachIndexed { si, s ->
                if (s.isGlobal && !s.isUndefined && s.name.isNotEmpty()) {
                    val prev = globals[s.name]
                    // Un symbole fort éclipse un faible.
                    if (prev == null || (objects[prev.obj].symbols[prev.sym].isWeak && !s.isWeak)) {
                        globals[s.name] = Def(i, si)
                    }
                }
            }
        }
    }

    /**
     * One kept section of one object, with the runtime address and flash address chosen by layout.
     * For a merge guest these fields stay 0, and lookups go through the host's address.
     */
    private class Input(val obj: Int, val sec: ElfObject.Section) {
        var address = 0L
        /**
         * Differs from address only for writable PROGBITS sections, which run from RAM but are
         * stored in flash.
         */
        var loadAddress = 0L       // en flash (= address sauf .data)

        /** Fusion des constantes chaîne/réels (SHF_MERGE). */
        var merge: MergeGroup? = null
        /**
         * Parallel arrays: element k starts at mergeStarts[k] in this input's original bytes and
         * was put at mergeTargets[k] in the group blob. Starts are ascending, which the binary
         * search in addressOf relies on.
         */
        var mergeStarts = IntArray(0)   // début de chaque élément dans l'entrée
        var mergeTargets = IntArray(0)  // son offset dans le blob fusionné

        /** Les invitées se fondent dans l'hôte : seul lui compte en place. */
        val size: Int get() =
            merge?.let { if (it.host === this) it.blob.size else 0 } ?: sec.size

        /**
         * A guest is any group member other than the first input; placement skips it and it copies
         * no bytes.
         */
        val isMergeGuest: Boolean get() = merge != null && merge!!.host !== this

        /** Traduit un offset dans cette entrée en adresse dans la section fusionnée. */
        fun addressOf(offset: Long): Long {
            // Without merging, an offset maps linearly from the section's own address.
            val m = merge ?: return address + offset
            var i = mergeStarts.size - 1
            // An input with no elements, or an offset before the first element, falls back to host
            // address plus raw offset.
            if (i < 0 || offset < mergeStarts[0]) return m.host.address + offset
            // dernier élément qui commence avant ou à l'offset
            var lo = 0
            var hi = i
            // Example: starts [0, 6, 10], offset 8. mid=1 gives 6<=8 so lo=1; mid=2 gives 10>8 so
            // hi=1; the loop ends with lo=1.
            while (lo < hi) {
                val mid = (lo + hi + 1) / 2
                if (mergeStarts[mid] <= offset) lo = mid else hi = mid - 1
            }
            i = lo
            // Continuing the example with mergeTargets[1]=0, offset 8 resolves to host.address + 0
            // + 2, keeping its position inside the deduplicated element.
            return m.host.address + mergeTargets[i] + (offset - mergeStarts[i])
        }
    }

    /** Entrées fusionnées : elles partagent le blob de leur hôte. */
    private class MergeGroup(val host: Input) { var blob = ByteArray(0) }

    /**
     * Keyed by object index in the high 32 bits and section index in the low 32 bits; object 1,
     * section 5 gives 0x1_0000_0005.
     */
    private val inputs = HashMap<Long, Input>()     // (obj<<32 | sec)
    private fun key(obj: Int, sec: Int) = (obj.toLong() shl 32) or sec.toLong()

    // Adresses des « common symbols » placés en BSS.
    private val commons = HashMap<String, Long>()

    // Symboles posés par l'éditeur de liens lui-même.
    private val linkerSymbols = HashMap<String, Long>()

    /**
     * @param target       la calculatrice visée.
     * @param externalData données copiées en flash après .data (facultatif).
     */
    fun link(target: LinkTarget, externalData: ByteArray? = null): LinkedApp {
        // Collection must precede layout: layout only places inputs that collection kept and
        // merged.
        val kept = collectSections()
        val info = layout(kept, target, externalData)

        // ---- Image de la zone applicative ----
        val image = ByteArray((info.end - target.flashStart).toInt())
        // Little-endian so the relocation reads and writes below match ARM word and halfword
        // order.
        val flash = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN)

        for (inp in kept) {
            // NOBITS sections only take RAM and guests share the host blob, so neither adds bytes.
            // A host copies the merged blob instead of its own section.
            if (inp.sec.isNoBits || inp.isMergeGuest) continue
            val raw = inp.merge?.blob ?: objects[inp.obj].bytes(inp.sec)
            // All bytes are copied before any relocation runs, because entries without an explicit
            // addend read it from the copied word or instruction.
            System.arraycopy(raw, 0, image, (inp.loadAddress - target.flashStart).toInt(), raw.size)
        }
        // Données externes : lues en flash par l'app, adressées via deux symboles EADK.
        if (externalData != null) {
            // Placed at the 4-aligned offset layout reserved after .data, so its flash range
            // matches `_eadk_external_data_start` and `_eadk_external_data_size`.
            System.arraycopy(externalData, 0, image,
                (info.externalStart - target.flashStart).toInt(), externalData.size)
        }

        // ---- Relocations ----
        for (inp in kept) relocate(inp, flash, target.flashStart)

        // ---- En-tête NWA (en tête de zone applicative) ----
        writeAppInfo(flash, info, target)

        // The header has been written last over the first 0x20 bytes, which layout leaves free in
        // front of the name section.
        val app = LinkedApp(info.appName, image, target.flashStart)
        // One line per placed input, sorted by flash address: runtime address, load address, size
        // in hex, then object and section name.
        app.map = kept.filter { !it.isMergeGuest }.sortedBy { it.loadAddress }.map {
            "%08x %08x %6x %s:%s".format(it.address, it.loadAddress, it.size,
                objects[it.obj].name, it.sec.name)
        }
        return app
    }

    // -----------------------------------------------------------------
    //  1/ Collecte : ramasse-miettes à partir du point d'entrée
    // -----------------------------------------------------------------
    private fun isDiscarded(s: ElfObject.Section): Boolean {
        // Tables de déroulage en SHT_ARM_EXIDX
        if (s.type == ElfObject.SHT_ARM_EXIDX) return true
        // Unwinding tables, debug data, notes and constructor arrays are never marked, so they are
        // never placed even if referenced.
        val n = s.name
        return n.startsWith(".ARM.extab") || n.startsWith(".ARM.exidx") ||
               n == ".eh_frame" || n == ".comment" || n.startsWith(".debug") ||
               n.startsWith(".note") || n.startsWith(".init_array") ||
               n.startsWith(".fini_array") || n.startsWith(".preinit_array")
    }

    private fun collectSections(): List<Input> {
        // Both collection and the header need `_start`; without it there is nothing to reach from.
        val entry = globals["_start"]
            ?: throw NwaException("Point d'entrée _start absent (runtime EADK manquant).")

        // Breadth-first worklist of section keys; marked stops a section from being queued twice.
        val work = ArrayDeque<Long>()
        val marked = HashSet<Long>()

        fun markSection(obj: Int, sec: Int) {
            // Index 0 and indices past the section table are ignored, as are non-allocated and
            // discarded sections.
            if (sec == 0 || sec >= objects[obj].sections.size) return
            val s = objects[obj].sections[sec]
            if (!s.isAlloc || isDiscarded(s)) return
            // add returns true only the first time, so each section is queued at most once even in
            // reference cycles.
            if (marked.add(key(obj, sec))) work.add(key(obj, sec))
        }

        // Roots: the section holding `_start`, then the metadata sections below, which no
        // relocation needs to reach.
        markSection(entry.obj, objects[entry.obj].symbols[entry.sym].shndx)
        // Métadonnées de l'application, gardées d'office.
        for ((oi, o) in objects.withIndex()) {
            for (s in o.sections) {
                if (s.name == ".rodata.eadk_api_level" || s.name == ".rodata.eadk_app_name" ||
                    s.name == ".rodata.eadk_app_icon"
                ) markSection(oi, s.index)
            }
        }

        val missing = LinkedHashSet<String>()
        // Each section pulls in the sections its relocation targets live in, so everything
        // reachable from the roots ends up kept.
        while (work.isNotEmpty()) {
            val key = work.removeFirst()
            val obj = (key ushr 32).toInt()
            val sec = (key and 0xffffffffL).toInt()
            val o = objects[obj]
            // Sections without relocations contribute no further targets.
            for (r in o.relocs[sec].orEmpty()) {
                if (r.symbol == 0) continue
                val s = o.symbols[r.symbol]
                val targetObj: Int
                val targetSym: ElfObject.Symbol
                // A defined local symbol resolves within its own object. Absolute and common
                // locals have no section to keep.
                if (!s.isUndefined && !s.isGlobal) {
                    if (s.shndx == ElfObject.SHN_ABS || s.shndx == ElfObject.SHN_COMMON) continue
                    targetObj = obj; targetSym = s
                } else {
                    val def = globals[s.name]
                    if (def == null) {
                        // Weak references and names the linker defines itself are allowed to stay
                        // unresolved. Only other names count as missing.
                        if (!s.isWeak && s.name !in LINKER_SYMBOLS) missing += s.name
                        continue
                    }
                    targetObj = def.obj
                    targetSym = objects[def.obj].symbols[def.sym]
                    if (targetSym.shndx == ElfObject.SHN_COMMON) {
                        // A common symbol has no section; it is recorded here and given a BSS
                        // address later by layout.
                        commons.putIfAbsent(s.name, 0L); continue
                    }
                    if (targetSym.shndx == ElfObject.SHN_ABS) continue
                }
                markSection(targetObj, targetSym.shndx)
            }
        }

        // At most four missing names are shown, in first-seen order thanks to LinkedHashSet.
        if (missing.isNotEmpty())
            throw NwaException("Cette application utilise des fonctions absentes du " +
                "firmware officiel (${missing.take(4).joinToString()}). Elle est sans " +
                "doute faite pour un autre OS (Upsilon, Omega…).")

        // Kept inputs are listed by object order, then section order. Layout keeps this order
        // within each category.
        val result = ArrayList<Input>()
        objects.forEachIndexed { oi, o ->
            for (s in o.sections) {
                if (marked.contains(key(oi, s.index))) {
                    result += Input(oi, s).also { inputs[key(oi, s.index)] = it }
                }
            }
        }
        // Merging runs before placement because it changes the size each input takes up.
        buildMergeGroups(result)
        return result
    }

    // -----------------------------------------------------------------
    //  SHF_MERGE : fusion des constantes identiques (chaînes, réels)
    // -----------------------------------------------------------------
    // Les entrées fusionnables sont regroupées par section de mise en sortie
    // (.text / .rodata / .data) et par paramètres ; les éléments identiques
    // (et les suffixes de chaînes) ne tiennent qu'une fois.
    private fun buildMergeGroups(kept: List<Input>) {
        // Maps split sections onto their output family, so .rodata.str1.1 from different objects
        // can merge together.
        val outGroup = { name: String ->
            when {
                name == ".text" || name.startsWith(".text.") -> ".text"
                name == ".rodata" || name.startsWith(".rodata.") -> ".rodata"
                name == ".data" || name.startsWith(".data.") -> ".data"
                else -> name
            }
        }
        val groups = LinkedHashMap<String, MutableList<Input>>()
        for (inp in kept) {
            val s = inp.sec
            if (s.flags and ElfObject.SHF_MERGE == 0 || s.isNoBits) continue
            val ent = objects[inp.obj].entSize(s); if (ent <= 0) continue
            // The key also holds the merge and strings flags, entity size and alignment; a 1-byte
            // string section in .rodata gives ".rodata|48|1|1". Only identical parameters share a
            // blob.
            val key = outGroup(s.name) + "|" + (s.flags and (ElfObject.SHF_MERGE or ElfObject.SHF_STRINGS)) + "|" + ent + "|" + s.align
            groups.getOrPut(key) { ArrayList() }.add(inp)
        }

        for (ins in groups.values) {
            val ent = objects[ins[0].obj].entSize(ins[0].sec)
            // All inputs of a group share these flags and entity size, so the first input stands
            // for the group.
            val strings = ins[0].sec.flags and ElfObject.SHF_STRINGS != 0
            val dedup = HashMap<Entry, Entry>()
            val entries = ArrayList<Entry>()
            // (débuts d'éléments, leurs entrées fusionnées) par entrée
            val slices = HashMap<Input, Pair<IntArray, Array<Entry>>>()
            // Stays at a section's alignment only while every input's size is a multiple of its
            // own alignment. Once 0 it never changes back.
            var groupAlign = 1  // entrées alignées → les éléments le restent
            for (inp in ins) {
                val raw = objects[inp.obj].bytes(inp.sec)
                // Zéros ajoutés en fin : la recherche du terminateur bute sur eux.
                val bytes = if (strings) raw.copyOf(raw.size + ent) else raw
                val size = raw.size
                // m is the alignment mask, assuming power-of-two alignments.
                val m = inp.sec.align - 1
                if (groupAlign != 0)
                    groupAlign = if (size % inp.sec.align == 0) inp.sec.align else 0
                val starts = ArrayList<Int>()
                val elems = ArrayList<Entry>()
                var o = 0
                while (o < size) {
                    val n = if (strings) {
                        var e = o
                        // Steps one entity at a time until an all-zero entity; the element length
                        // includes that terminator.
                        while (!isZero(bytes, e, ent)) e += ent
                        e + ent - o        // chaîne + son terminateur
                    } else ent
                    // Alignement de l'élément : celui de son offset,
                    // borné par celui de l'entrée
                    val lowbit = -o and o                    // 0 si o = 0
                    // Example with section alignment 8 (m=7): o=0 gives 8, o=12 gives lowbit 4 so
                    // 4, o=16 gives lowbit 16>7 so 8.
                    val eAlign = if (lowbit != 0 && lowbit <= m) lowbit else m + 1
                    val probe = Entry(bytes.copyOfRange(o, minOf(bytes.size, o + n)), eAlign)
                    // Equality is by bytes only, so identical constants from any input in the
                    // group map to one Entry. Only new ones join `entries`.
                    val e = dedup.getOrPut(probe) { probe.also { entries += it } }
                    // A shared element keeps the strictest alignment any of its occurrences
                    // needed.
                    if (e.align < eAlign) e.align = eAlign
                    starts += o
                    elems += e
                    o += n
                }
                slices[inp] = Pair(starts.toIntArray(), elems.toTypedArray())
            }

            // Suffixes de chaînes : une chaîne qui termine une autre est placée
            // dans celle-ci. Le plus long des « parents » sert de blob unique.
            if (strings) mergeSuffixes(entries, ent)

            // The blob holds each distinct non-suffix element once, zero-padded to its alignment.
            // index is its offset in the blob.
            val blobOut = ByteArrayOutputStream()
            for (e in entries) {
                // Suffix entries get no bytes of their own; they are placed after all parents have
                // indices.
                if (e.suffixOf != null) continue
                while (blobOut.size() % e.align != 0) blobOut.write(0)
                e.index = blobOut.size()
                blobOut.write(e.bytes)
            }
            // les suffixes pointent une partie du parent, déjà placée
            for (e in entries) {
                val parent = e.suffixOf ?: continue
                // Example: "bar\0" under parent "foobar\0" gets parent.index + (7 - 4), pointing
                // at the "b" inside the parent.
                e.index = parent.index + (parent.bytes.size - e.bytes.size)
            }
            // rendre l'alignement constant si le groupe le permet
            if (groupAlign > 1) while (blobOut.size() % groupAlign != 0) blobOut.write(0)

            // The first input of the group hosts the blob; the others become guests of size 0.
            val group = MergeGroup(ins[0]).apply { blob = blobOut.toByteArray() }
            for (inp in ins) {
                val (st, el) = slices.getValue(inp)
                inp.merge = group
                inp.mergeStarts = st
                // Translates each element of this input to its blob offset, for use by addressOf.
                inp.mergeTargets = IntArray(el.size) { el[it].index }
            }
        }
    }

    /**
     * Alignment and placement fields are mutable and left out of equals and hashCode, so raising
     * them never breaks the dedup map.
     */
    private class Entry(val bytes: ByteArray, var align: Int) {
        var index = -1
        var suffixOf: Entry? = null
        override fun equals(other: Any?) = other is Entry && other.bytes.contentEquals(bytes)
        override fun hashCode() = bytes.contentHashCode()
    }

    private fun isZero(b: ByteArray, at: Int, n: Int): Boolean {
        // Reading past the end counts as non-zero, so a partial entity at the end never ends a
        // string.
        for (k in 0 until n) if (at + k >= b.size || b[at + k].toInt() != 0) return false
        return true
    }

    private fun mergeSuffixes(entries: List<Entry>, ent: Int) {
        if (entries.isEmpty()) return
        // uniformAlign is the single alignment shared by all entries, or -1 when they differ.
        val uniformAlign = entries.map { it.align }.toSet().let { if (it.size == 1) it.first() else -1 }
        val useAlign = uniformAlign != -1 && uniformAlign > ent
        // tri sur les corps lus à l'envers : parcouru à rebours, un suffixe suit son parent
        val sorted = entries.sortedWith { a, b ->
            val la = a.bytes.size - ent; val lb = b.bytes.size - ent
            // Alignement uniforme : tri d'abord sur la longueur modulo l'alignement.
            if (useAlign) {
                // With a uniform alignment above the entity size, bodies are grouped by length
                // modulo that alignment first. Candidates then sit next to lengths that can be
                // suffix-placed aligned.
                val m = a.align - 1
                val c = (la and m) - (lb and m)
                if (c != 0) return@sortedWith c
            }
            // Bodies exclude the terminator and are compared from their last byte backwards, so a
            // suffix sorts just before any string ending with it; "rab" precedes "raboof".
            var i = la - 1; var j = lb - 1
            var n = minOf(la, lb)
            while (n-- > 0) {
                val c = (a.bytes[i].toInt() and 0xff) - (b.bytes[j].toInt() and 0xff)
                if (c != 0) return@sortedWith c
                i--; j--
            }
            la - lb
        }
        // Walking backwards from the largest, the current parent absorbs every following entry
        // that fits. Otherwise that entry becomes the new parent.
        var parent = sorted.last()
        for (k in sorted.size - 2 downTo 0) {
            val e = sorted[k]
            // The offset inside the parent must keep the element's alignment: with align 4,
            // "xbar\0" (5) and "bar\0" (4) differ by 1, so no sharing.
            if (parent.align >= e.align &&
                (parent.bytes.size - e.bytes.size) % e.align == 0 &&
                isSuffix(parent.bytes, e.bytes)) e.suffixOf = parent
            else parent = e
        }
    }

    private fun isSuffix(big: ByteArray, small: ByteArray): Boolean {
        // Equal-sized entries are not suffixes; equal contents were already merged by the dedup
        // map.
        if (small.size >= big.size) return false
        val d = big.size - small.size
        for (i in small.indices) if (big[d + i] != small[i]) return false
        return true
    }

    // -----------------------------------------------------------------
    //  2/ Placement
    // -----------------------------------------------------------------
    private class Layout(
        val appName: String,
        val nameAddr: Long, val iconAddr: Long, val iconSize: Long,
        val apiLevel: Input?, val end: Long, val externalStart: Long
    )

    /**
     * Flash order: header, name, icon, .text, .rodata, read-only orphans, .data image, external
     * data. RAM holds .data, then .bss and commons.
     */
    private fun layout(kept: List<Input>, t: LinkTarget, externalData: ByteArray?): Layout {
        fun by(pred: (String) -> Boolean) = kept.filter { pred(it.sec.name) }

        val apiLevel = by { it == ".rodata.eadk_api_level" }
        val names = by { it == ".rodata.eadk_app_name" }
        val icons = by { it == ".rodata.eadk_app_icon" }
        if (names.isEmpty()) throw NwaException("Nom d'application absent : ce n'est pas un .nwa NumWorks.")
        if (icons.isEmpty()) throw NwaException("Icône absente : ce n'est pas un .nwa NumWorks.")

        /**
         * The exact name comes first, then prefixed names in collection order. The exact name does
         * not match the prefix, so nothing is listed twice.
         */
        fun order(exact: String, prefix: String, skip: Set<String> = emptySet()) =
            by { it == exact } + by { it.startsWith(prefix) && it !in skip }

        // On extraît d'abord les sections de code du reste
        val text = order(".text", ".text.")
        // Les métadonnées, placées à part, sont exclues du .rodata
        val metadataSections = setOf(".rodata.eadk_api_level", ".rodata.eadk_app_name", ".rodata.eadk_app_icon")
        /**
         * Metadata sections would otherwise match the .rodata. prefix and be placed twice.
         */
        val rodata = order(".rodata", ".rodata.", metadataSections)

        val rwOrder = order(".data", ".data.")
        val bssOrder = order(".bss", ".bss.")
        val placed = HashSet<Input>().apply {
            addAll(apiLevel); addAll(names); addAll(icons); addAll(text)
            addAll(rodata); addAll(rwOrder); addAll(bssOrder)
        }
        /**
         * Sections not matched by any name go by flags: non-writable to flash, writable with bits
         * to .data, writable NOBITS to .bss.
         */
        val orphans = kept.filter { it !in placed }
        val roOrphans = orphans.filter { !it.sec.isWrite }
        val rwOrphans = orphans.filter { it.sec.isWrite && !it.sec.isNoBits }
        val bssOrphans = orphans.filter { it.sec.isWrite && it.sec.isNoBits }

        // Flash
        apiLevel.firstOrNull()?.let { it.address = t.flashStart + 4; it.loadAddress = it.address }
        /**
         * The first 0x20 bytes hold the header; the api level section sits inside it at offset 4.
         */
        var f = t.flashStart + 0x20
        f = placeFlash(f, names)
        val nameAddr = names.first().address
        f = placeFlash(f, icons)
        val iconAddr = icons.first().address
        val iconSize = icons.sumOf { it.sec.size.toLong() }
        /**
         * .text starts at least 4-aligned, even when empty.
         */
        f = placeFlash(f, text, 4)
        f = placeFlash(f, rodata)
        f = placeFlash(f, roOrphans)

        // .data : en flash, copié en RAM au démarrage
        val dataList = rwOrder + rwOrphans
        /**
         * The RAM start of .data uses the largest input alignment, at least 4.
         */
        val dataAlign = maxOf(4, dataList.maxOfOrNull { it.sec.align } ?: 1)
        /**
         * The RAM base is rounded up to 8 first; 0x20000003 becomes 0x20000008.
         */
        val ramStart = alignUp(t.ramStart, 8)
        val dataStartRam = if (dataList.isNotEmpty()) alignUp(ramStart, dataAlign) else ramStart
        var d = dataStartRam
        val dataStartFlash = f
        for (inp in dataList) {
            if (inp.isMergeGuest) continue
            val aligned = alignUp(d, inp.sec.align)
            // Flash and RAM advance by the same padding, so each input keeps the same offset from
            // the block start in both. The block can be copied in one piece.
            f += aligned - d; d = aligned
            inp.address = d; inp.loadAddress = f
            d += inp.size; f += inp.size
        }
        val dataEndRam = d
        /**
         * External data starts 4-aligned after the .data image and moves the flash end by its
         * size.
         */
        val externalStart = if (externalData != null) alignUp(f, 4) else f
        f = externalStart + (externalData?.size ?: 0)

        // .bss
        val bssList = bssOrder + bssOrphans
        /**
         * BSS is aligned to the largest of 4, any BSS input alignment and any common symbol
         * alignment.
         */
        val bssAlign = maxOf(4, (bssList.maxOfOrNull { it.sec.align } ?: 1).let { b ->
            maxOf(b, commons.keys.maxOfOrNull { commonAlign(it) } ?: 1) })
        var b = alignUp(d, bssAlign)
        val bssStartRam = b
        for (inp in bssList) {
            // NOBITS sections take RAM only, so address and load address are the same.
            b = alignUp(b, inp.sec.align); inp.address = b; inp.loadAddress = b; b += inp.sec.size
        }
        for (name in commons.keys.toList()) {
            // Each common symbol is placed after the BSS sections, aligned as commonAlign says,
            // and takes its symbol size.
            b = alignUp(b, commonAlign(name)); commons[name] = b
            val def = globals.getValue(name)
            b += objects[def.obj].symbols[def.sym].size
        }
        val bssEndRam = b
        /**
         * The whole RAM used, from the aligned base to the end of BSS, must fit below ramEnd. The
         * rest becomes the heap.
         */
        if (bssEndRam > t.ramEnd) throw NwaException("Cette application demande trop de RAM pour cette " +
            "calculatrice (${kb(bssEndRam - ramStart)}).")

        /**
         * The exception gets the flash bytes needed and the capacity, floored at 0.
         */
        if (f > t.flashLimit) throw NoSpaceException(f - t.flashStart,
            maxOf(0L, t.flashLimit - t.flashStart))

        // Symboles de l'éditeur de liens
        linkerSymbols.clear()
        linkerSymbols["_data_section_start_flash"] = dataStartFlash
        linkerSymbols["_data_section_start_ram"]   = dataStartRam
        linkerSymbols["_data_section_end_ram"]     = dataEndRam
        linkerSymbols["_bss_section_start_ram"]    = bssStartRam
        linkerSymbols["_bss_section_end_ram"]      = bssEndRam
        linkerSymbols["_heap_start"]               = bssEndRam
        linkerSymbols["_heap_end"]                 = t.ramEnd
        linkerSymbols["_userland_trampoline_address"] = t.trampoline
        linkerSymbols["_eadk_app_end"]             = f
        linkerSymbols["_eadk_external_data_start"]  = externalStart
        linkerSymbols["_eadk_external_data_size"]   = (externalData?.size ?: 0).toLong()
        /**
         * `end` is only provided when no object defines it, so a definition in an object keeps
         * priority.
         */
        if (globals["end"] == null) linkerSymbols["end"] = bssEndRam

        val rawName = objects[names.first().obj].bytes(names.first().sec)
        val nul = rawName.indexOf(0.toByte())
        /**
         * The name is the UTF-8 text of the first name section, up to its first NUL byte, or the
         * whole section if it has none.
         */
        val appName = String(rawName, 0, if (nul < 0) rawName.size else nul, Charsets.UTF_8)
        return Layout(appName, nameAddr, iconAddr, iconSize, apiLevel.firstOrNull(), f, externalStart)
    }

    private fun placeFlash(start: Long, list: List<Input>, minAlign: Int = 1): Long {
        // An empty list with no minimum alignment leaves the position untouched.
        if (list.isEmpty() && minAlign == 1) return start
        var f = start
        val a = maxOf(minAlign, list.maxOfOrNull { it.sec.align } ?: 1)
        // The block start is aligned to the largest alignment in the list before each input gets
        // its own alignment.
        f = alignUp(f, a); f = alignUp(f, minAlign)
        for (inp in list) {
            if (inp.isMergeGuest) continue
            f = alignUp(f, inp.sec.align); inp.address = f; inp.loadAddress = f; f += inp.size
        }
        return f
    }

    /**
     * Rounds v up to a multiple of a, so alignUp(13, 4) is 16. a must be positive.
     */
    private fun alignUp(v: Long, a: Int) = ((v + a - 1) / a) * a

    private fun commonAlign(name: String): Int {
        val d = globals.getValue(name)
        // For a common symbol, ELF stores the required alignment in the symbol value. A value of 0
        // is treated as 1.
        return maxOf(1, objects[d.obj].symbols[d.sym].value.toInt())
    }

    // -----------------------------------------------------------------
    //  3/ Valeur absolue d'un symbole + relocations ARM
    // -----------------------------------------------------------------
    /** Section fusionnée que vise une relocation, s'il y en a une. */
    private fun mergeTarget(obj: Int, index: Int): Triple<Input, Long, Boolean>? {
        // Symbol 0 is the null symbol and refers to nothing.
        if (index == 0) return null
        var o = obj; var s = objects[obj].symbols[index]
        if (s.isGlobal || s.isUndefined) {
            // Global and undefined symbols follow the global table to the definition actually
            // used.
            val d = globals[s.name] ?: return null
            o = d.obj; s = objects[o].symbols[d.sym]
        }
        // Undefined and reserved indices have no input section.
        if (s.shndx == ElfObject.SHN_UNDEF || s.shndx >= 0xff00) return null
        val inp = inputs[key(o, s.shndx)] ?: return null
        if (inp.merge == null) return null
        // Only section symbols carry an addend that is an offset into the merged section.
        // For them value plus addend must go through addressOf.
        return Triple(inp, s.value, s.type == ElfObject.STT_SECTION)
    }

    // Retourne (valeur absolue du symbole, drapeau Thumb).
    private fun symbolValue(obj: Int, index: Int): Pair<Long, Boolean> {
        val o = objects[obj]; val s = o.symbols[index]
        if (index == 0) return 0L to false
        // Undefined symbols, and globals whose chosen definition lives elsewhere, are resolved by
        // name instead of through their own section.
        if (s.isUndefined || (s.isGlobal && globals[s.name] != null &&
                globals[s.name] != Def(obj, index))) {
            // Linker symbols are checked before the global table, so these names resolve to the
            // layout values.
            linkerSymbols[s.name]?.let { return it to false }
            // A name with no definition resolves to 0.
            val def = globals[s.name] ?: return 0L to false
            if (def.obj != obj || def.sym != index) return symbolValue(def.obj, def.sym)
        }
        when (s.shndx) {
            ElfObject.SHN_ABS -> return s.value to false
            // Commons use the BSS address from layout, or 0 if none was assigned.
            ElfObject.SHN_COMMON -> return (commons[s.name] ?: 0L) to false
        }
        val inp = inputs[key(obj, s.shndx)] ?: return 0L to false
        // Only function symbols with an odd value count as Thumb; callers OR the T bit into some
        // relocations.
        val thumb = s.type == ElfObject.STT_FUNC && (s.value and 1L) != 0L
        return inp.addressOf(s.value) to thumb
    }

    private fun relocate(inp: Input, flash: ByteBuffer, base: Long) {
        val o = objects[inp.obj]
        // Inputs in merge groups are copied as a blob, and their own relocation entries are not
        // applied.
        if (inp.merge != null) return      // sections fusionnées : relocations ignorées
        for (r in o.relocs[inp.sec.index].orEmpty()) {
            // pos indexes the image at the flash copy, while p is the runtime address used for
            // PC-relative results. The two differ for .data.
            val pos = (inp.loadAddress - base).toInt() + r.offset
            val p = inp.address + r.offset          // adresse d'exécution du patch
            val (sv, thumb) = symbolValue(inp.obj, r.symbol)
            val sa = if (thumb) 1L else 0L        // bit T (Thumb)

            // Cible dans une section fusionnée : addend = offset dans la section
            val merged = mergeTarget(inp.obj, r.symbol)
            // For a section symbol inside a merged section, symbol value plus addend is an offset
            // into the original section, so it is translated through addressOf. Otherwise the
            // addend is added to the resolved address.
            fun sA(a: Long): Long =
                if (merged != null && merged.third) merged.first.addressOf(merged.second + a)
                else sv + a

            when (r.type) {
                R_ARM_NONE, R_ARM_V4BX -> {}
                R_ARM_ABS32, R_ARM_TARGET1 -> {
                    // An explicit addend wins; otherwise the current word in the image serves as
                    // the addend.
                    val a = r.addend ?: flash.getInt(pos).toLong()
                    flash.putInt(pos, sA(a).toInt())
                }
                R_ARM_REL32 -> {
                    val a = r.addend ?: flash.getInt(pos).toLong()
                    flash.putInt(pos, (sA(a) - p).toInt())
                }
                R_ARM_PREL31 -> {
                    // PREL31 keeps bit 31 of the existing word and stores a 31-bit place-relative
                    // value in the low bits.
                    val w = flash.getInt(pos).toLong() and 0xffffffffL
                    val a = r.addend ?: signExtend(w and 0x7fffffffL, 31)
                    val v = sA(a) - p
                    flash.putInt(pos, ((w and 0x80000000L) or (v and 0x7fffffffL)).toInt())
                }
                R_ARM_THM_JUMP24, R_ARM_THM_CALL -> {
                    // Symbole indéfini faible non résolu : l'appel devient un NOP.W.
                    var weakUndef = false
                    // Symbol 0 can never be a weak undefined reference.
                    if (r.symbol != 0) {
                        val s = o.symbols[r.symbol]
                        weakUndef = s.isUndefined && s.isWeak &&
                            globals[s.name] == null && !linkerSymbols.containsKey(s.name)
                    }
                    if (weakUndef) {
                        // The two halfwords replace the call with a wide NOP, so execution simply
                        // continues.
                        flash.putShort(pos, 0xF3AF.toShort()); flash.putShort(pos + 2, 0x8000.toShort())
                        continue
                    }
                    val hi = flash.getShort(pos).toInt() and 0xffff
                    val lo = flash.getShort(pos + 2).toInt() and 0xffff
                    val a = r.addend ?: decodeThumbBranch(hi, lo)
                    val off = (sA(a) or sa) - p
                    // The encoding holds a signed 25-bit offset, so targets must lie within about
                    // ±16 MiB of the instruction.
                    if (off < -(1L shl 24) || off >= (1L shl 24))
                        throw NwaException("Saut hors de portée dans ${o.name}.")
                    val s = ((off ushr 24) and 1).toInt(); val i1 = ((off ushr 23) and 1).toInt()
                    val i2 = ((off ushr 22) and 1).toInt()
                    // Thumb-2 stores J1 and J2 as NOT(I) XOR S; for a positive offset (S=0), I1=1
                    // gives J1=0.
                    val j1 = s xor (1 - i1); val j2 = s xor (1 - i2)
                    val imm10 = ((off ushr 12) and 0x3ff).toInt(); val imm11 = ((off ushr 1) and 0x7ff).toInt()
                    // The masks keep the opcode bits of both halfwords, so a BL stays BL and a B.W
                    // stays B.W; only the offset fields change.
                    val nh = (hi and 0xF800) or (s shl 10) or imm10
                    val nl = (lo and 0xD000) or (j1 shl 13) or (j2 shl 11) or imm11
                    flash.putShort(pos, nh.toShort()); flash.putShort(pos + 2, nl.toShort())
                }
                R_ARM_THM_MOVW_ABS_NC, R_ARM_THM_MOVT_ABS -> {
                    val hi = flash.getShort(pos).toInt() and 0xffff
                    val lo = flash.getShort(pos + 2).toInt() and 0xffff
                    // Rebuilds imm16 from imm4, i, imm3 and imm8 of the MOVW/MOVT pair.
                    val imm = (lo and 0xFF) or ((hi and 0xF) shl 12) or
                              (((hi ushr 10) and 1) shl 11) or (((lo ushr 12) and 7) shl 8)
                    val a = r.addend ?: signExtend(imm.toLong(), 16)
                    // MOVW gets the low 16 bits with the T bit; MOVT gets the high 16. For
                    // 0x20001234, MOVW gets 0x1234 and MOVT gets 0x2000.
                    val v = if (r.type == R_ARM_THM_MOVW_ABS_NC) (sA(a) or sa) and 0xffff
                            else (sA(a) ushr 16) and 0xffff
                    // 0xFBF0 clears i and imm4 in the first halfword, and 0x8F00 clears imm3 and
                    // imm8 in the second, before the new value is written.
                    val nh = (hi and 0xFBF0) or (((v.toInt() ushr 11) and 1) shl 10) or ((v.toInt() ushr 12) and 0xf)
                    val n = (lo and 0x8F00) or (((v.toInt() ushr 8) and 7) shl 12) or (v.toInt() and 0xff)
                    flash.putShort(pos, nh.toShort()); flash.putShort(pos + 2, n.toShort())
                }
                else -> throw NwaException("Relocation ARM non gérée (type ${r.type}) dans ${o.name}.")
            }
        }
    }

    /**
     * Inverse of the encoding in relocate: I1 and I2 are recovered from J1, J2 and S, then the
     * 25-bit offset is sign-extended.
     */
    private fun decodeThumbBranch(hi: Int, lo: Int): Long {
        val s = (hi ushr 10) and 1; val j1 = (lo ushr 13) and 1; val j2 = (lo ushr 11) and 1
        val i1 = j1 xor s xor 1; val i2 = j2 xor s xor 1
        val imm = (s shl 24) or (i1 shl 23) or (i2 shl 22) or
                  ((hi and 0x3ff) shl 12) or ((lo and 0x7ff) shl 1)
        return signExtend(imm.toLong(), 25)
    }

    /**
     * Example: signExtend(0xffff, 16) gives (0x7fff) - 0x8000 = -1, while 0x7fff stays positive.
     */
    private fun signExtend(v: Long, bits: Int): Long {
        val sign = 1L shl (bits - 1)
        return (v xor sign) - sign
    }

    // -----------------------------------------------------------------
    //  En-tête NWA (32 octets)
    // -----------------------------------------------------------------
    private fun writeAppInfo(buf: ByteBuffer, l: Layout, t: LinkTarget) {
        val start = globals.getValue("_start")
        // The Thumb bit is cleared, so the header stores an even entry offset.
        val entry = symbolValue(start.obj, start.sym).first and 1L.inv()
        val f = t.flashStart
        buf.putInt(0x00, APP_MAGIC.toInt())
        // When an api level section exists, its bytes were already copied to offset 4, so this
        // word is written only when there is none.
        if (l.apiLevel == null) buf.putInt(0x04, 0)
        // Name, icon and entry are stored as offsets from the flash start. The icon size is the
        // sum of all icon section sizes.
        buf.putInt(0x08, (l.nameAddr - f).toInt())
        buf.putInt(0x0c, l.iconSize.toInt())
        buf.putInt(0x10, (l.iconAddr - f).toInt())
        buf.putInt(0x14, (entry - f).toInt())
        // The total size reaches the end of the external data, matching `_eadk_app_end`.
        buf.putInt(0x18, (l.end - f).toInt())
        buf.putInt(0x1c, APP_MAGIC.toInt())
    }

    companion object {
        const val R_ARM_NONE = 0
        const val R_ARM_ABS32 = 2
        const val R_ARM_REL32 = 3
        const val R_ARM_THM_CALL = 10
        const val R_ARM_THM_JUMP24 = 30
        const val R_ARM_V4BX = 40
        const val R_ARM_TARGET1 = 38
        const val R_ARM_PREL31 = 42
        const val R_ARM_THM_MOVW_ABS_NC = 47
        const val R_ARM_THM_MOVT_ABS = 48
        const val APP_MAGIC = 0xdec0bebaL

        /**
         * Names layout defines itself; references to them are not reported missing during
         * collection.
         */
        private val LINKER_SYMBOLS = setOf(
            "_data_section_start_flash", "_data_section_start_ram", "_data_section_end_ram",
            "_bss_section_start_ram", "_bss_section_end_ram", "_heap_start", "_heap_end",
            "_userland_trampoline_address", "_eadk_app_end",
            "_eadk_external_data_start", "_eadk_external_data_size", "end"
        )

        /**
         * Point d'entrée : lie `nwa` contre le runtime `runtime`.
         */
        fun link(nwa: ElfObject, runtime: List<ElfObject>, target: LinkTarget,
                 externalData: ByteArray? = null): LinkedApp =
            NwaLinker(listOf(nwa) + runtime).link(target, externalData)

        /** Vrai si l'application demande des données externes. */
        fun usesExternalData(nwa: ElfObject): Boolean =
            nwa.symbols.any { it.isUndefined && (it.name == "eadk_external_data" ||
                it.name == "eadk_external_data_size" || it.name == "_eadk_external_data_start" ||
                it.name == "_eadk_external_data_size") }
    }
}
