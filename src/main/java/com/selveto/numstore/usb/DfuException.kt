/*
 * Reports DFU failures; unplugged marks a vanished device, which reset rethrows.
 */
package com.selveto.numstore.usb

class DfuException(message: String, val unplugged: Boolean = false) : Exception(message)
