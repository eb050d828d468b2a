/*
 * Parses an in-memory ELF32 little-endian ARM relocatable object into read-only lists of section
 * headers, symbols and relocations. Everything is decoded in init: the file header is checked, the
 * section table is read, then symbol tables and REL/RELA sections are walked using offsets and
 * links from those sections. All multi-byte reads go through one little-endian view of data.
 * Malformed input raises NwaException, so a constructed object only holds sections whose file
 * range lies inside data.
 */
package com.selveto.numstore.nwa

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lecture d'un fichier ELF 32 bits little-endian relocatable ARM (la variante
 * utilisée par les applications NumWorks).
 *
 * Il ne tente pas de tout décoder : il extrait seulement les sections, la table
 * des symboles et les relocations (venant d'une section REL ou RELA).
 */
class ElfObject(val name: String, val data: ByteArray) {

    /** Une entrée de la table des sections. */
    class Section(
        val index: Int,
        val name: String,
        val type: Int,
        val flags: Int,
        val offset: Int,
        val size: Int,
        val link: Int,
        val info: Int,
        val align: Int,
        val entSize: Int = 0
    ) {
        val isAlloc get() = flags and SHF_ALLOC != 0
        val isWrite get() = flags and SHF_WRITE != 0
        val isNoBits get() = type == SHT_NOBITS
    }

    class Symbol(
        val name: String,
        val value: Long,
        val size: Long,
        val bind: Int,
        val type: Int,
        val shndx: Int
    ) {
        val isUndefined get() = shndx == SHN_UNDEF
        /**
         * Weak bindings also count as global.
         */
        val isGlobal get() = bind == STB_GLOBAL || bind == STB_WEAK
        val isWeak get() = bind == STB_WEAK
    }

    /** Une relocation : on ne garde que l'essentiel. */
    class Reloc(val offset: Int, val type: Int, val symbol: Int, val addend: Long?)

    val sections: List<Section>
    val symbols: List<Symbol>
    /** Relocations indexées par section cible ([Section.info]). */
    val relocs: Map<Int, List<Reloc>>

    /**
     * Declared before init, so the buffer already exists when init calls u16 and u32.
     */
    private val buf: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    init {
        /**
         * 52 bytes is the size of an ELF32 file header, the minimum needed before the header
         * fields are read.
         */
        if (data.size < 52 || data[0] != 0x7f.toByte() || data[1] != 0x45.toByte() ||
            data[2] != 0x4c.toByte() || data[3] != 0x46.toByte()) {
            throw NwaException("$name n'est pas un fichier .nwa valide (en-tête ELF absent).")
        }
        /**
         * Byte 4 must give the 32-bit class and byte 5 little-endian data.
         */
        if (data[4].toInt() != 1 || data[5].toInt() != 1) {
            throw NwaException("$name : format ELF non supporté (32 bits little-endian attendu).")
        }
        /**
         * Offsets 16 and 18 are e_type and e_machine.
         */
        val eType = u16(16)
        val eMachine = u16(18)
        if (eType != ET_REL || eMachine != EM_ARM) {
            throw NwaException("$name n'est pas une application NumWorks (.nwa ARM relocatable attendu).")
        }

        /**
         * Offsets 32, 46, 48 and 50 hold e_shoff, e_shentsize, e_shnum and e_shstrndx.
         */
        val shoff = u32(32).toInt()
        val shentsize = u16(46)
        val shnum = u16(48)
        val shstrndx = u16(50)
        /**
         * The Long product keeps the table-end check from overflowing Int. Each entry must hold at
         * least the 40 bytes read from it.
         */
        if (shoff <= 0 || shentsize < 40 || shstrndx >= shnum ||
            shoff + shnum.toLong() * shentsize > data.size) {
            throw NwaException("$name est tronqué ou corrompu.")
        }

        // Premier passage : l'en-tête brut de chaque section.
        val raw = Array(shnum) { i ->
            val o = shoff + i * shentsize
            // Words 0 to 9 are sh_name, sh_type, sh_flags, sh_addr, sh_offset, sh_size, sh_link,
            // sh_info, sh_addralign and sh_entsize. Word 3 (sh_addr) is not kept.
            IntArray(10) { k -> u32(o + k * 4).toInt() }
        }
        /**
         * Section names are offsets into the name string table, so its file offset is taken from
         * the raw entries before any Section exists.
         */
        val shstr = raw[shstrndx][4] // sh_offset de la table des noms
        /**
         * An alignment of 0 is stored as 1, so later rounding never divides by zero.
         */
        sections = raw.mapIndexed { i, f ->
            Section(
                index = i,
                name = cstr(shstr + f[0]),
                type = f[1],
                flags = f[2],
                offset = f[4],
                size = f[5],
                link = f[6],
                info = f[7],
                align = maxOf(1, f[8]),
                entSize = f[9]
            )
        }
        for (s in sections) {
            // NOBITS sections occupy no file bytes, so only their size is checked.
            if (s.size < 0 || (!s.isNoBits && (s.offset < 0 || s.offset.toLong() + s.size > data.size))) {
                throw NwaException("$name est tronqué ou corrompu.")
            }
        }

        // Table des symboles : on suit le lien de chaque SHT_SYMTAB vers sa table de noms.
        val syms = ArrayList<Symbol>()
        for (s in sections) {
            if (s.type != SHT_SYMTAB) continue
            if (s.link !in sections.indices) throw NwaException("$name est tronqué ou corrompu.")
            // Symbol names are offsets into the string table that sh_link designates.
            val strtab = sections[s.link].offset
            var p = s.offset
            // Entries are 16 bytes. A trailing partial entry is ignored.
            while (p + 16 <= s.offset + s.size) {
                // The info byte packs the binding in its high nibble and the type in its low one.
                // For example, 0x12 gives bind 1 (global) and type 2 (function).
                val info = data[p + 12].toInt() and 0xff
                syms.add(
                    Symbol(
                        name = cstr(u32(p + 0).toInt() + strtab),
                        value = u32(p + 4),
                        size = u32(p + 8),
                        bind = info ushr 4,
                        type = info and 0x0f,
                        shndx = u16(p + 14)
                    )
                )
                p += 16
            }
        }
        /**
         * Symbols from every SYMTAB section are concatenated in section order.
         */
        symbols = syms

        // Relocations : chaque section REL/RELA s'applique à la section désignée par sh_info.
        val rel = HashMap<Int, MutableList<Reloc>>()
        for (s in sections) {
            if (s.type != SHT_REL && s.type != SHT_RELA) continue
            // REL entries hold an offset word and an info word. RELA entries add a signed addend
            // word.
            val entrySize = if (s.type == SHT_REL) 8 else 12
            // Several relocation sections aimed at the same section append to one list.
            val list = rel.getOrPut(s.info) { ArrayList() }
            var p = s.offset
            while (p + entrySize <= s.offset + s.size) {
                // r_info holds the type in its low byte and the symbol index above it. For
                // example, 0x0000051e gives type 30 and symbol 5.
                val r1 = u32(p + 4)
                list.add(
                    Reloc(
                        offset = u32(p + 0).toInt(),
                        type = (r1 and 0xff).toInt(),
                        symbol = (r1 ushr 8).toInt(),
                        addend = if (s.type == SHT_RELA) buf.getInt(p + 8).toLong() else null
                    )
                )
                p += entrySize
            }
        }
        relocs = rel
    }

    /**
     * Masking yields an unsigned value. Bytes ff fe give 0xfeff rather than a negative number.
     */
    fun u16(o: Int) = buf.getShort(o).toInt() and 0xffff
    /**
     * A stored word of all ones gives 4294967295, not -1.
     */
    fun u32(o: Int) = buf.getInt(o).toLong() and 0xffffffffL

    /** Contenu brut d'une section ([Section.isNoBits] → zéros). */
    fun bytes(s: Section): ByteArray =
        if (s.isNoBits) ByteArray(s.size) else data.copyOfRange(s.offset, s.offset + s.size)

    fun entSize(s: Section) = s.entSize

    fun section(name: String): Section? = sections.firstOrNull { it.name == name }

    /**
     * An offset equal to data.size gives an empty string. A name running to the end of data stops
     * there without a terminator.
     */
    private fun cstr(o: Int): String {
        if (o < 0 || o > data.size) throw NwaException("$name est tronqué ou corrompu.")
        var e = o
        while (e < data.size && data[e] != 0.toByte()) e++
        return String(data, o, e - o, Charsets.UTF_8)
    }

    /**
     * Numeric codes from the ELF specification and its ARM supplement.
     */
    companion object {
        const val SHT_PROGBITS = 1
        const val SHT_SYMTAB = 2
        const val SHT_RELA = 4
        const val SHT_REL = 9
        const val SHT_NOBITS = 8
        const val SHT_ARM_EXIDX = 0x70000001

        const val SHF_WRITE = 0x1
        const val SHF_ALLOC = 0x2
        const val SHF_MERGE = 0x10
        const val SHF_STRINGS = 0x20

        const val SHN_UNDEF = 0
        const val SHN_ABS = 0xfff1
        const val SHN_COMMON = 0xfff2

        const val ET_REL = 1
        const val EM_ARM = 40

        const val STB_LOCAL = 0
        const val STB_GLOBAL = 1
        const val STB_WEAK = 2

        const val STT_SECTION = 3
        const val STT_FUNC = 2
    }
}
