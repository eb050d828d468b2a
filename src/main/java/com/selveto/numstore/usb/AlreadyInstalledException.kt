package com.selveto.numstore.usb

import com.selveto.numstore.nwa.NwaException

/** Une appli portant le même nom est déjà présente. */
class AlreadyInstalledException(val appName: String) : NwaException(
    "« $appName » est déjà sur la calculatrice. Remplace toutes les applis pour la mettre à jour.",
)
