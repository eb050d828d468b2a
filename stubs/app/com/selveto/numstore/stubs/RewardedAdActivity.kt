package com.selveto.numstore.stubs

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * STAND-IN for the ad network's rewarded ad (the network is not rebuilt here).
 * A plain placeholder ad; « Continuer vers le flash » is disabled for 5 seconds,
 * then returns RESULT_OK. Back returns RESULT_CANCELED.
 */
class RewardedAdActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ad = TextView(this).apply {
            text = "Publicité"; textSize = 32f; gravity = Gravity.CENTER
            setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor("#7C3AED"))
        }
        val next = Button(this).apply {
            text = "Continuer vers le flash"
            isEnabled = false; alpha = 0.4f
            setOnClickListener { setResult(RESULT_OK); finish() }
        }
        next.postDelayed({ next.isEnabled = true; next.alpha = 1f }, 5000)
        setResult(RESULT_CANCELED)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0B1120"))
            addView(ad, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(next, LinearLayout.LayoutParams(-1, -2))
        })
    }
}
