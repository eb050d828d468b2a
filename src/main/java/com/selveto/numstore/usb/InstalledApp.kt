/*
 * One app found in the install area: its name, start address and total byte size.
 */
package com.selveto.numstore.usb

data class InstalledApp(val name: String, val address: Long, val size: Long)
