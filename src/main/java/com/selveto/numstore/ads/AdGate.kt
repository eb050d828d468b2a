package com.selveto.numstore.ads

import android.app.Activity
import android.content.Intent
import com.selveto.numstore.stubs.RewardedAdActivity

/**
 * Pub récompensée avant chaque flash : [show] ouvre l'écran de pub du réseau et
 * rend la récompense seulement si la pub a été regardée jusqu'au bout.
 */
class AdGate(private val activity: Activity, private val onStatus: (AdStatus) -> Unit) {

    enum class AdStatus { IDLE, LOADING, READY, SHOWING }

    var status = AdStatus.IDLE
        private set(value) { field = value; onStatus(value) }

    private var pending: ((Boolean, String?) -> Unit)? = null

    /** Charge la première pub. */
    fun start() = load()

    private fun load() {
        status = AdStatus.LOADING
        activity.window.decorView.post { if (status == AdStatus.LOADING) status = AdStatus.READY }
    }

    fun show(done: (rewarded: Boolean, message: String?) -> Unit) {
        pending = done
        status = AdStatus.SHOWING
        activity.startActivityForResult(Intent(activity, RewardedAdActivity::class.java), REQUEST_AD)
    }

    /** Vrai si le résultat est celui de la pub (et il est alors consommé ici). */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != REQUEST_AD) return false
        val done = pending
        pending = null
        load()  // la pub suivante
        if (resultCode == Activity.RESULT_OK) done?.invoke(true, null)
        else done?.invoke(false, "Regarde la pub jusqu'au bout pour lancer le flash.")
        return true
    }

    fun destroy() { pending = null }

    companion object { private const val REQUEST_AD = 0x4144 }
}
