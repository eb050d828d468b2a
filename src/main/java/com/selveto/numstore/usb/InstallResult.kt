/*
 * Result of an install: the linked app's name, its flash address, its image size and the
 * calculator info.
 */
package com.selveto.numstore.usb

data class InstallResult(val name: String, val address: Long, val size: Int, val info: CalculatorInfo)
