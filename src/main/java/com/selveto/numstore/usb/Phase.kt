/*
 * Install stages passed to progress callbacks, each carrying a French label string.
 */
package com.selveto.numstore.usb

enum class Phase(val label: String) {
    READING("Lecture de la calculatrice"),
    LINKING("Préparation de l'appli"),
    ERASING("Effacement"),
    WRITING("Écriture"),
    VERIFYING("Vérification"),
}
