package com.selveto.numstore.nwa

/** Une plateforme cible : sa flash, sa plage de RAM et l'adresse du trampoline. */
data class LinkTarget(
    val flashStart: Long,
    val flashLimit: Long,
    val ramStart: Long,
    val ramEnd: Long,
    val trampoline: Long
)
