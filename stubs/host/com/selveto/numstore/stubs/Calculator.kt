package com.selveto.numstore.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * STAND-IN for a NumWorks calculator in DFU mode on USB (a device is not rebuilt here).
 * A UsbDevice plugged into Robolectric's UsbManager, answering DfuSe control transfers
 * from an emulated external flash (erased bytes 0xFF) that holds a userland header in
 * slot A; the app area starts empty. Unplugged, its transfers fail.
 */
class Calculator(bcdDevice: Int = 0x0120) {

    private val raw = ByteArray(18).also { it[0] = 18; it[1] = 1; it[12] = bcdDevice.toByte(); it[13] = (bcdDevice shr 8).toByte() }
    val device: UsbDevice = ReflectionHelpers.callConstructor(UsbDevice::class.java,
        ClassParameter.from(String::class.java, "/dev/bus/usb/001/002"),
        ClassParameter.from(Int::class.java, 0x0483), ClassParameter.from(Int::class.java, 0xA291),
        ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
        ClassParameter.from(Int::class.java, 0),
        ClassParameter.from(String::class.java, "NumWorks"), ClassParameter.from(String::class.java, "NumWorks Calculator"),
        ClassParameter.from(String::class.java, "1.20"),
        ClassParameter.from(Array<UsbConfiguration>::class.java, arrayOf(UsbConfiguration(1, null, 0, 0).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, LAYOUT, 0xFE, 0x01, 0x02)))
        })),
        Class.forName("android.hardware.usb.IUsbSerialReader").let { ClassParameter.from(it, ReflectionHelpers.createNullProxy(it)) },
        ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
        ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
        ClassParameter.from(Boolean::class.java, false))

    @Volatile var plugged = false
        private set
    /** Whether a connection holds the DFU interface (claimed and not yet closed). */
    @Volatile var held = false
    private val pages = HashMap<Long, ByteArray>()
    private var pointer = 0L
    private var state = IDLE
    private var cableLeft = -1
    private var glitch = false

    init {
        val header = ByteBuffer.allocate(0x30).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0, MAGIC).putInt(0x14, APPS_START.toInt()).putInt(0x18, APPS_END.toInt())
            .putInt(0x1c, 0x24000000).putInt(0x20, 0x24040000).putInt(0x24, MAGIC)
        "23.2.6".toByteArray().copyInto(header.array(), 4)
        program(HEADER, header.array())
        program(HEADER + 0x30, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0x90020001.toInt()).array())
    }

    private fun usb() = Shadow.extract<ShadowUsbManager>(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))

    /** Plugs the calculator in, with or without the USB permission, and sends the attach broadcast. */
    fun plug(context: Context, permission: Boolean = true) {
        current = this; plugged = true
        usb().addOrUpdateUsbDevice(device, permission)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Pulls the cable: the device leaves the list, then the detach broadcast follows. */
    fun unplug() {
        plugged = false
        usb().removeUsbDevice(device)
        Handler(Looper.getMainLooper()).post {
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        }
    }

    /** Pulls the cable after [transfers] more control transfers. */
    fun unplugAfter(transfers: Int) { cableLeft = transfers }

    /** Fails the next data write once, the cable staying in. */
    fun glitchNextWrite() { glitch = true }

    @Synchronized fun read(address: Long, size: Int) = ByteArray(size) { i ->
        pages[(address + i) and PAGE_MASK]?.get(((address + i) and 0xFFFF).toInt()) ?: 0xFF.toByte()
    }

    // NOR flash: a write only clears bits.
    @Synchronized private fun program(address: Long, data: ByteArray) = data.forEachIndexed { i, b ->
        val page = pages.getOrPut((address + i) and PAGE_MASK) { ByteArray(0x10000) { 0xFF.toByte() } }
        val at = ((address + i) and 0xFFFF).toInt()
        page[at] = (page[at].toInt() and b.toInt()).toByte()
    }

    @Synchronized fun control(request: Int, value: Int, buffer: ByteArray?, length: Int): Int {
        if (cableLeft > 0 && --cableLeft == 0) unplug()
        if (!plugged) return -1
        if (glitch && request == DNLOAD && value >= 2) { glitch = false; return -1 }
        when (request) {
            DNLOAD -> {
                val data = buffer!!.copyOf(length)
                if (value == 0) {
                    val address = ByteBuffer.wrap(data, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                    when (data[0].toInt()) {
                        0x21 -> pointer = address
                        0x41 -> synchronized(this) { pages.remove(address and PAGE_MASK) }
                        else -> return -1
                    }
                } else program(pointer + (value - 2) * BLOCK, data)
                state = DNBUSY
            }
            UPLOAD -> { read(pointer + (value - 2) * BLOCK, length).copyInto(buffer!!); state = UPLOAD_IDLE }
            GETSTATUS -> {
                buffer!!.fill(0); buffer[4] = state.toByte()
                if (state == DNBUSY) state = DNLOAD_IDLE
            }
            CLRSTATUS, ABORT -> state = IDLE
            else -> return -1
        }
        return length
    }

    fun rawDescriptors(): ByteArray = raw.copyOf()

    companion object {
        const val LAYOUT = "@External Flash/0x90000000/64*064Kg/0x90400000/64*064Kg"
        const val HEADER = 0x90010000L
        const val APPS_START = 0x90400000L
        const val APPS_END = 0x90800000L
        private const val MAGIC = 0xDEC0EDFE.toInt()
        private const val PAGE_MASK = 0xFFFF0000L
        private const val BLOCK = 2048
        private const val DNLOAD = 1; private const val UPLOAD = 2; private const val GETSTATUS = 3
        private const val CLRSTATUS = 4; private const val ABORT = 6
        private const val IDLE = 2; private const val DNBUSY = 4; private const val DNLOAD_IDLE = 5
        private const val UPLOAD_IDLE = 9

        @Volatile var current: Calculator? = null
        /** What the user answers in the system's USB permission dialog. */
        @Volatile var grantOnAsk = true
        @Volatile var permissionRequests = 0
    }
}

/** STAND-IN: the USB connection to the calculator stand-in. */
@Implements(UsbDeviceConnection::class)
class CalculatorConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        Calculator.current?.held = true
        return true
    }

    @Implementation
    fun close() { Calculator.current?.held = false }

    @Implementation
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        Calculator.current?.control(request, value, buffer, length) ?: -1

    @Implementation
    fun getRawDescriptors(): ByteArray? = Calculator.current?.rawDescriptors()
}

/** STAND-IN: the system's USB permission dialog, answered with [Calculator.grantOnAsk]. */
@Implements(UsbManager::class)
class CalculatorUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        Calculator.permissionRequests++
        val granted = Calculator.grantOnAsk
        if (granted) grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}
