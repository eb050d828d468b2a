package com.selveto.numstore.usb

import com.selveto.numstore.nwa.NoSpaceException
import com.selveto.numstore.nwa.NwaException

/**
 * `APPEND` was asked, but the app does not fit after the ones already installed.
 */
class NoSpaceForAppendException(cause: NoSpaceException) : NwaException(
    "Plus assez de place à la suite des applis déjà installées. Remplace toutes les applis pour faire de la place."
) {
    /**
     * This copies the cause's needed figure when the exception is constructed.
     */
    val needed = cause.needed
}
