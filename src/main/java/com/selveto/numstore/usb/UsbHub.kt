/*
 * Watches USB attach, detach and permission broadcasts, plus a scan of connected devices, and
 * reports one calculator at a time to a Listener. start registers the receiver and then scans, and
 * stop unregisters it. handle takes each calculator that is found: it calls ready if permission is
 * already held, or else sends one permission request whose answer comes back as a broadcast. The
 * receiver and the public methods share the asked and current state.
 */
package com.selveto.numstore.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat

class UsbHub(private val context: Context, private val listener: Listener) {

    interface Listener {
        fun onCalculatorReady(device: UsbDevice)
        fun onCalculatorGone()
        fun onPermissionDenied()
    }

    private val usbManager: UsbManager =
        context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Set once a permission request is sent, so handle asks at most once until a detach or
     * requestPermissionAgain clears it.
     */
    private var asked = false
    /**
     * The device last reported ready, compared by deviceName so that ready and onCalculatorGone
     * each fire once per device.
     */
    private var current: UsbDevice? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val device = usbDevice(intent) ?: return
            // Broadcasts for any other USB device are dropped here, including their detach.
            if (!DfuDevice.isCalculator(device)) return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> handle(device)
                // A denial leaves asked true, so only a replug or requestPermissionAgain sends a
                // new request.
                ACTION_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) ready(device)
                    else listener.onPermissionDenied()
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // A calculator that was refused is asked again when it is plugged back in.
                    asked = false
                    // The detach of a calculator that was never reported ready sends no
                    // onCalculatorGone.
                    if (current?.deviceName == device.deviceName) {
                        current = null
                        listener.onCalculatorGone()
                    }
                }
            }
        }
    }

    fun getUsbManager(): UsbManager = usbManager

    fun start() {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_PERMISSION)
        }
        ContextCompat.registerReceiver(
            context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The scan finds a calculator that was plugged in before the receiver existed, since no
        // attach broadcast comes for it.
        scan()
    }

    fun stop() {
        // Unregistering a receiver that is not registered throws, and that exception is swallowed
        // here.
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
    }

    fun scan() {
        // Only the first matching device is used; if none matches, a calculator reported earlier
        // is announced gone.
        val device = usbManager.deviceList.values.firstOrNull { DfuDevice.isCalculator(it) }
        if (device == null) {
            if (current != null) {
                current = null
                listener.onCalculatorGone()
            }
            return
        }
        handle(device)
    }

    /**
     * Handles an attach intent that arrives from outside the receiver and ignores any other
     * action.
     */
    fun handleIntent(intent: Intent?) {
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            val device = usbDevice(intent)
            if (device != null && DfuDevice.isCalculator(device)) {
                handle(device)
            }
        }
    }

    /** Oublie la demande de permission déjà faite et relance la recherche. */
    fun requestPermissionAgain() {
        asked = false
        // Clearing current lets ready report the same device again.
        current = null
        scan()
    }

    private fun handle(device: UsbDevice) {
        if (usbManager.hasPermission(device)) ready(device)
        else if (!asked) {
            asked = true
            // Le système ajoute le résultat à l'intent : il doit être modifiable à partir de l'API 31.
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(ACTION_PERMISSION).setPackage(context.packageName), flags,
            )
            usbManager.requestPermission(device, pi)
        }
    }

    private fun ready(device: UsbDevice) {
        // Le même appareil n'est pas signalé deux fois.
        if (current?.deviceName == device.deviceName) return
        current = device
        listener.onCalculatorReady(device)
    }

    /** Appareil USB de l'intent (avec le type explicite à partir de l'API 33). */
    @Suppress("DEPRECATION")
    private fun usbDevice(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        else intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

    companion object {
        private const val ACTION_PERMISSION = "com.selveto.numstore.USB_PERMISSION"
    }
}
