package com.selveto.numstore.nwa

/** Erreur levée quand un .nwa ne peut pas être traité (fichier invalide, mémoire insuffisante…). */
open class NwaException(message: String) : Exception(message)
