package com.selveto.numstore.nwa

/** Le résultat : l'image, l'adresse où elle se charge, et sa carte. */
class LinkedApp(val name: String, val image: ByteArray, val address: Long) {
    var map: List<String> = emptyList()
}
