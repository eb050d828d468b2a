package com.selveto.numstore.usb

/** Politique d'installation. */
enum class InstallMode {
    /** Ajoute l'appli à celles déjà installées. */
    APPEND,

    /** Remplace toutes les applis installées. */
    REPLACE_ALL,
}
