package com.selveto.numstore

import android.graphics.Insets
import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * Applique en padding de la vue les insets des barres système, du clavier
 * et de l'encoche (displayCutout). Sans effet avant l'API 30.
 */
fun View.padForSystemBars() {
    // Below API 30 no listener is set, so the padding stays unchanged.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    setOnApplyWindowInsetsListener { v, insets ->
        val bars = insets.getInsets(
            WindowInsets.Type.systemBars() or WindowInsets.Type.ime() or WindowInsets.Type.displayCutout()
        )
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    requestApplyInsets()
}
