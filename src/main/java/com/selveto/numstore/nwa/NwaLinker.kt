package com.selveto.numstore.nwa

internal fun kb(v: Long) = if (v >= 1_000_000) "%.1f Mo".format(v / 1e6) else "${(v + 999) / 1000} Ko"
