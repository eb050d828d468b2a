package com.selveto.numstore.nwa

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class NwaLinkerTest {

    private fun obj(path: String) = ElfObject(path, File("src/main/assets/$path").readBytes())
    private val runtime = listOf(obj("eadk/eadk.m7h.o"), obj("eadk/nwart.o"))
    private val target = LinkTarget(0x90400000L, 0x907F0000L, 0x24000000L, 0x24040000L, 0x90010030L)
    private fun ByteArray.word(at: Int) = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN).getInt(at).toLong() and 0xFFFFFFFFL

    @Test fun headerFieldsDescribeTheImage() {
        val image = NwaLinker.link(obj("catalog/nwa/dessin.nwa"), runtime, target).image
        assertEquals(NwaLinker.APP_MAGIC, image.word(0))
        assertEquals(NwaLinker.APP_MAGIC, image.word(0x1c))
        assertEquals(image.size.toLong(), image.word(0x18))
        assertEquals("Dessin", String(image, image.word(8).toInt(), 6))
        val icon = obj("catalog/nwa/dessin.nwa").let { it.bytes(it.section(".rodata.eadk_app_icon")!!) }
        assertEquals(icon.size.toLong(), image.word(0x0c))
        assertEquals(icon.toList(), image.copyOfRange(image.word(0x10).toInt(), image.word(0x10).toInt() + icon.size).toList())
        assertTrue(image.word(0x14) in 0x20L until image.size)
    }

    @Test fun externalDataIsPlacedAndItsSymbolsResolved() {
        val data = "Bonjour\nla NumWorks".toByteArray()
        val image = NwaLinker.link(obj("catalog/nwa/lecteur.nwa"), runtime, target, data).image
        val at = (0..image.size - data.size).first { image.copyOfRange(it, it + data.size).contentEquals(data) }
        assertEquals(0, at % 4)
        // eadk_external_data and eadk_external_data_size, as .data copies them to RAM
        for (word in listOf(target.flashStart + at, data.size.toLong()))
            assertTrue((0 until image.size - 4).any { image.word(it) == word })
    }

    @Test fun anAppThatDoesNotFitThrowsNoSpace() {
        try {
            NwaLinker.link(obj("catalog/nwa/dessin.nwa"), runtime, target.copy(flashLimit = target.flashStart + 0x100))
            fail()
        } catch (e: NoSpaceException) {
            assertTrue(e.needed > e.available)
            assertEquals(0x100L, e.available)
        }
    }

    @Test fun aMissingEadkCallIsRefused() {
        try {
            NwaLinker.link(obj("catalog/nwa/dessin.nwa"), listOf(obj("eadk/nwart.o")), target)
            fail()
        } catch (e: NwaException) {
            assertTrue(e.message!!.contains("eadk_display_push_rect_uniform"))
        }
    }
}
