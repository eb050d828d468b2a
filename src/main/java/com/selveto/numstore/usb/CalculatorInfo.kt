package com.selveto.numstore.usb

/** Identification de la calculatrice. */
data class CalculatorInfo(
    val model: String,
    val version: String,
    val slot: String,
    val appsStart: Long,
    val appsEnd: Long,
    val ramStart: Long,
    val ramEnd: Long,
    val trampoline: Long,
) {
    /** Famille déduite de la base RAM : "m7h" à partir de 0x24000000, sinon "m7f". */
    val family: String get() = if (ramStart >= 0x24000000) "m7h" else "m7f"
}
