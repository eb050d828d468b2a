/*
 * Drives the calculator's USB DFU interface with class control transfers; address setting and page
 * erase are sent as download commands. open picks and claims an interface, and the constructor
 * reads the model code and the memory map from the interface name. read and write begin with reset
 * so the device is idle, move data in transferSize blocks through control, and end with abort.
 * Every failed transfer becomes a DfuException.
 */
package com.selveto.numstore.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.Closeable

/**
 * Client DFU STMicroelectronics minimal via Android [UsbManager].
 */
class DfuDevice private constructor(
    private val manager: UsbManager,
    val device: UsbDevice,
    private val connection: UsbDeviceConnection,
    private val iface: UsbInterface,
) : Closeable {
    /** Taille des paquets de transfert de données. */
    private val transferSize = 2048

    val model: String
    val layout: List<MemorySegment>

    init {
        val raw = connection.rawDescriptors ?: throw DfuException("Descripteur USB illisible.")
        // Bytes 12 and 13 of the device descriptor hold bcdDevice in little-endian order; for
        // example 0x10, 0x01 give 0x0110 and the model "n0110".
        val bcd = (raw[12].toInt() and 0xFF) or ((raw[13].toInt() and 0xFF) shl 8)
        model = "n%04x".format(bcd)
        // Only interfaces whose id matches the claimed one are used. Each one's name string is
        // parsed as a memory map, and unnamed interfaces are skipped.
        layout = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .filter { it.id == iface.id }
            .mapNotNull { it.name }
            .flatMap { parseLayout(it) }
    }

    private fun control(out: Boolean, request: Int, value: Int, data: ByteArray?, length: Int, timeout: Int = TIMEOUT): Int {
        // This gives 0x21 for host-to-device and 0xA1 for device-to-host, and the claimed
        // interface id goes in as wIndex.
        val type = (if (out) 0x00 else 0x80) or 0x20 or 0x01 // classe + destinataire interface
        val n = connection.controlTransfer(type, request, value, iface.id, data, length, timeout)
        // A negative count means the transfer failed. The device list tells a pulled cable, which
        // is flagged as unplugged, from a device that stopped answering.
        if (n < 0) {
            // Débranchement en plein transfert : le périphérique a disparu de la liste.
            val stillThere = manager.deviceList.values.any { it.deviceName == device.deviceName }
            throw DfuException(
                if (stillThere) "La calculatrice ne répond plus (USB)." else "Câble débranché pendant l'opération.",
                unplugged = !stillThere,
            )
        }
        return n
    }

    /** Interroge l'état DFU et retourne bState. Lève en cas d'erreur signalée par l'appareil. */
    private fun status(): Int {
        val buf = ByteArray(6)
        control(false, DFU_GETSTATUS, 0, buf, buf.size, timeout = 20_000)
        // Bytes 1 to 3 hold a 24-bit little-endian poll time in milliseconds, and the wait is
        // capped at 5000.
        val poll = (buf[1].toInt() and 0xFF) or ((buf[2].toInt() and 0xFF) shl 8) or ((buf[3].toInt() and 0xFF) shl 16)
        if (poll > 0) Thread.sleep(poll.toLong().coerceAtMost(5000))
        // Byte 0 is the status code and byte 4 the state. The call raises only when the code is
        // non-zero and the state is the error state.
        if (buf[0].toInt() != 0 && buf[4].toInt() == STATE_ERROR) {
            throw DfuException("La calculatrice a refusé l'opération (erreur DFU ${buf[0].toInt()}).")
        }
        return buf[4].toInt() and 0xFF
    }

    private fun clearStatus() {
        control(true, DFU_CLRSTATUS, 0, null, 0)
    }

    private fun abort() {
        control(true, DFU_ABORT, 0, null, 0)
    }

    /** Ramène l'appareil dans un état exploitable (idle). */
    fun reset() {
        // There are at most four rounds. Idle returns at once, a pending transfer is aborted, and
        // any other state or reported error is cleared. An unplugged error is rethrown, and after
        // four rounds the method returns without raising.
        repeat(4) {
            val s = try {
                status()
            } catch (e: DfuException) {
                if (e.unplugged) throw e
                clearStatus()
                return@repeat
            }
            when (s) {
                STATE_IDLE -> return
                STATE_DNLOAD_IDLE, STATE_UPLOAD_IDLE -> abort()
                else -> clearStatus()
            }
        }
    }

    /** Exécute une commande DFU_DNLOAD suivie du cycle de statut attendu. */
    private fun command(bytes: ByteArray, what: String) {
        control(true, DFU_DNLOAD, 0, bytes, bytes.size)
        // Two successive status reads must give busy and then download-idle, and each read waits
        // for the poll time.
        if (status() != STATE_DNBUSY || status() != STATE_DNLOAD_IDLE) {
            throw DfuException("$what : réponse inattendue de la calculatrice.")
        }
    }

    /**
     * The command byte is followed by the address in little-endian order; for example 0x21 with
     * 0x08000000 gives 21 00 00 00 08.
     */
    private fun addressCommand(code: Int, address: Long) = byteArrayOf(
        code.toByte(),
        address.toByte(), (address shr 8).toByte(), (address shr 16).toByte(), (address shr 24).toByte(),
    )

    private fun setAddress(address: Long) = command(addressCommand(0x21, address), "Adresse")

    /** Efface la page contenant [address]. */
    fun erasePage(address: Long) = command(addressCommand(0x41, address), "Effacement")

    /** Lit [size] octets à [address]. */
    fun read(address: Long, size: Int): ByteArray {
        reset()
        setAddress(address)
        abort()
        val out = ByteArray(size)
        var done = 0
        // Block numbers count up from 2, one per chunk, so the uploads follow on from the address
        // just set.
        var block = 2
        while (done < size) {
            val want = minOf(transferSize, size - done)
            val buf = ByteArray(want)
            val n = control(false, DFU_UPLOAD, block, buf, want)

            if (n != want) throw DfuException("Lecture incomplète à 0x%08x.".format(address + done))
            buf.copyInto(out, done)
            done += want
            block++
        }
        abort()
        return out
    }

    /**
     * Écrit [data] à partir de [address], par blocs de [transferSize] octets.
     */
    fun write(address: Long, data: ByteArray, progress: (Int) -> Unit = {}) {
        reset()

        var done = 0
        while (done < data.size) {
            val chunk = minOf(transferSize, data.size - done)
            // The address is set again for every chunk, so each chunk lands at address + done; for
            // example 5000 bytes go as 2048, 2048 and 904.
            setAddress(address + done)
            control(true, DFU_DNLOAD, 2, data.copyOfRange(done, done + chunk), chunk)

            if (status() != STATE_DNBUSY || status() != STATE_DNLOAD_IDLE) {
                throw DfuException("Écriture refusée à 0x%08x.".format(address + done))
            }
            done += chunk
            progress(done)
        }
        abort()
    }

    /**
     * This returns 0x10000 when no segment holds the address.
     */
    fun pageSizeAt(address: Long) = layout.firstOrNull { it.contains(address) }?.pageSize ?: DEFAULT_PAGE

    /** La plage [start,end) est-elle entièrement sur de la mémoire inscriptible selon la chaîne d'interface ? */
    fun isWritable(start: Long, end: Long): Boolean {
        var a = start
        while (a < end) {
            // A gap in a known map fails the check, while an empty map accepts any range. An empty
            // range returns true.
            val seg = layout.firstOrNull { it.contains(a) } ?: return layout.isEmpty() // pas de carte connue
            if (!seg.writable) return false
            a = seg.end
        }
        return true
    }

    override fun close() {
        // Each step is wrapped on its own, so a failed release still closes the connection.
        runCatching { connection.releaseInterface(iface) }
        runCatching { connection.close() }
    }

    companion object {
        const val VENDOR_ID = 0x0483
        const val PRODUCT_ID = 0xA291
        private const val TIMEOUT = 4000
        private const val DEFAULT_PAGE = 0x10000

        private const val DFU_DNLOAD = 1
        private const val DFU_UPLOAD = 2
        private const val DFU_GETSTATUS = 3
        private const val DFU_CLRSTATUS = 4
        private const val DFU_ABORT = 6

        private const val STATE_IDLE = 2
        private const val STATE_DNBUSY = 4
        private const val STATE_DNLOAD_IDLE = 5
        private const val STATE_UPLOAD_IDLE = 9
        private const val STATE_ERROR = 10

        fun isCalculator(d: UsbDevice) = d.vendorId == VENDOR_ID && d.productId == PRODUCT_ID

        fun open(manager: UsbManager, device: UsbDevice): DfuDevice {
            // This prefers class 0xFE, subclass 0x01 at alternate setting 0, and otherwise falls
            // back to the first interface.
            val iface = (0 until device.interfaceCount).map { device.getInterface(it) }
                .firstOrNull { it.interfaceClass == 0xFE && it.interfaceSubclass == 0x01 && it.alternateSetting == 0 }
                ?: (0 until device.interfaceCount).map { device.getInterface(it) }.firstOrNull()
                ?: throw DfuException("Cette calculatrice n'expose pas d'interface DFU.")
            val conn = manager.openDevice(device) ?: throw DfuException("Accès USB refusé à la calculatrice.")
            // The connection is closed before raising, so a failed claim leaves nothing open.
            if (!conn.claimInterface(iface, true)) {
                conn.close()
                throw DfuException("Impossible de prendre la main sur la calculatrice (déjà utilisée ?).")
            }
            return DfuDevice(manager, device, conn, iface)
        }

        /**
         * Analyse une description mémoire "@nom/0xADR/N*TAILLEa,..." en segments.
         * Chaque groupe donne un nombre de pages, leur taille (unité K ou M facultative) et une lettre d'attribut.
         */
        fun parseLayout(text: String): List<MemorySegment> {
            // For example "@Flash/0x08000000/04*016Kg,01*064Kg" gives a writable segment of four
            // 16384-byte pages at 0x08000000, followed by one 65536-byte page at 0x08010000.
            val parts = text.split('/')
            val out = ArrayList<MemorySegment>()
            var i = 1
            val re = Regex("""\s*(\d+)\*\s*(\d+)\s*([ KM]?)\s*([a-g])""")
            while (i + 1 < parts.size) {
                // A part that is not hex is skipped by itself, so the next part is tried as the
                // address.
                val addr = parts[i].trim().removePrefix("0x").removePrefix("0X").toLongOrNull(16)
                if (addr == null) {
                    i++
                    continue
                }
                var start = addr
                for (seg in parts[i + 1].split(',')) {
                    val m = re.find(seg) ?: continue
                    val n = m.groupValues[1].toLong()
                    var page = m.groupValues[2].toLong()
                    val s = m.groupValues[3]
                    if (s == "K") page *= 1024 else if (s == "M") page *= 1048576
                    // Letters map to 1 through 7, and bit 4 marks a segment writable, so d, e, f
                    // and g are writable.
                    val attr = m.groupValues[4][0] - 'a' + 1
                    out += MemorySegment(start, n * page, page.toInt(), writable = (attr and 4) != 0)
                    start += n * page
                }
                i += 2
            }
            return out
        }
    }
}
