package com.selveto.numstore.nwa

/**
 * Décompression d'un bloc LZ4 « brut » (sans l'en-tête de la trame du format
 * \[LZ4]), telle qu'utilisée pour l'icône dans les sections `.rodata.eadk_app_icon`.
 */
object Lz4 {
    fun decompressBlock(src: ByteArray, expected: Int): ByteArray {
        val out = ByteArray(expected)
        var si = 0
        var di = 0
        while (si < src.size) {
            val token = src[si++].toInt() and 0xff
            // Nombre de littéraux.
            var lit = token ushr 4
            if (lit == 15) {
                var b: Int
                do { b = src[si++].toInt() and 0xff; lit += b } while (b == 255)
            }
            System.arraycopy(src, si, out, di, lit)
            si += lit; di += lit
            // Les derniers octets ne contiennent que des littéraux, sans correspondance.
            if (si >= src.size) break
            // Correspondance (offset + longueur).
            val offset = (src[si].toInt() and 0xff) or ((src[si + 1].toInt() and 0xff) shl 8)
            si += 2
            var len = token and 0xf
            if (len == 15) {
                var b: Int
                do { b = src[si++].toInt() and 0xff; len += b } while (b == 255)
            }
            len += 4
            if (offset == 0 || offset > di) throw NwaException("Icône LZ4 corrompue")
            var from = di - offset
            repeat(len) { out[di++] = out[from++] } // copie octet par octet (chevauchement possible)
        }
        if (di != expected) throw NwaException("Icône LZ4 de taille inattendue")
        return out
    }
}
