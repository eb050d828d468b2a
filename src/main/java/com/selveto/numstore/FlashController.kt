package com.selveto.numstore

import android.app.Activity
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.WindowManager

import com.selveto.numstore.ads.AdGate
import com.selveto.numstore.nwa.ElfObject
import com.selveto.numstore.nwa.NoSpaceException
import com.selveto.numstore.nwa.NwaException
import com.selveto.numstore.usb.AlreadyInstalledException
import com.selveto.numstore.usb.CalculatorInfo
import com.selveto.numstore.usb.DfuDevice
import com.selveto.numstore.usb.DfuException
import com.selveto.numstore.usb.InstallMode
import com.selveto.numstore.usb.InstalledApp
import com.selveto.numstore.usb.Installer
import com.selveto.numstore.usb.NoSpaceForAppendException

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gère la calculatrice USB et UNE opération de flash à la fois : une pub
 * récompensée précède le flash, puis réessai automatique après un glitch USB.
 */
class FlashController(
    private val activity: Activity,
    private val usb: UsbManager,
    private val ads: AdGate,
    private val emit: (String, JSONObject) -> Unit
) {
    // Tout l'état n'est lu/écrit que depuis le thread UI.
    private var dfu: DfuDevice? = null
    private var info: CalculatorInfo? = null
    private var apps: List<InstalledApp> = emptyList()
    private var connecting = false
    private var job: Job? = null
    /** Crédit publicitaire : acquis après une pub complète, consommé par un flash réussi. */
    private var credit = false
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    // Chargé une fois par famille, mis en cache pour le reste de la session.
    private val runtimeCache = HashMap<String, List<ElfObject>>()

    /** Une opération utilisateur en cours. */
    private class Job(
        val id: String,
        val name: String,
        val load: () -> ByteArray,
        val loadData: () -> ByteArray?,
        var mode: InstallMode
    ) {
        var running = false
        /** Tentatives de flash déjà lancées (réessai automatique tant qu'il y en a moins de 3). */
        var attempts = 0
    }

    private fun ui(block: () -> Unit) = activity.runOnUiThread(block)

    /** Une calculatrice est branchée (auto ou via la permission obtenue). */
    fun onCalculatorReady(device: UsbDevice) {
        // Repeated attach events are ignored while a connection is still being opened.
        if (connecting) return
        connecting = true
        emitCalculator("connecting")
        io.execute {
            try {
                dfu?.close()
                val newDfu = DfuDevice.open(usb, device)
                val installer = Installer(newDfu, ::runtime)
                // The new device is closed if it can't be read, so its interface isn't kept.
                val newInfo = runCatching { installer.readInfo() }.onFailure { newDfu.close() }.getOrThrow()
                // A failed app listing still counts as connected, with an empty list.
                val newApps = runCatching { installer.listApps(newInfo) }.getOrDefault(emptyList())
                ui {
                    dfu = newDfu; info = newInfo; apps = newApps
                    connecting = false
                    emitCalculator("connected")
                    proceed()
                }
            } catch (e: Exception) {
                ui {
                    connecting = false; dfu = null; info = null
                    emitCalculator("error", e.message ?: "Calculatrice illisible.")
                }
            }
        }
    }

    /** La calculatrice a été débranchée (pendant le flash ou non). */
    fun onCalculatorGone() {
        // The old device is captured before clearing so it is closed on the single I/O thread.
        // That close runs after any transfer already queued there.
        val oldDfu = dfu
        dfu = null; info = null; apps = emptyList()
        connecting = false
        io.execute { oldDfu?.close() }
        emitCalculator("disconnected")
        // En cours : on diffère. Opération fixée mais non lancée : elle relance seule
        // au rebranchement, sans nouvelle pub (le crédit survit).
        if (job?.let { !it.running } == true) emitJob("need_calculator")
    }

    fun onPermissionDenied() {
        emitCalculator("denied", "Autorise l'accès USB à NumStore pour flasher la calculatrice.")
    }

    /** Runtime livré dans les assets, mis en cache par famille. */
    private fun runtime(family: String): List<ElfObject> = synchronized(runtimeCache) {
        // The lock is needed because Installer calls this from the I/O thread. A failed asset read
        // throws and caches nothing for that family.
        runtimeCache.getOrPut(family) {
            listOf("eadk/eadk.$family.o", "eadk/nwart.o").map { path ->
                activity.assets.open(path).use { ElfObject(path, it.readBytes()) }
            }
        }
    }

    /** Demande le flash d'un build (octets chargés à la demande, sur le thread d'E/S).
     *  proceed() lance ensuite la pub si le crédit manque, sinon le flash. */
    fun request(id: String, name: String, mode: InstallMode, load: () -> ByteArray,
                loadData: () -> ByteArray? = { null }) {
        // A job that is not running is replaced without notice, and the credit already earned
        // carries over to the new one.
        if (job?.running == true) {
            emitJob("busy", "Un flash est déjà en cours.")
            return
        }
        job = Job(id, name, load, loadData, mode)
        proceed()
    }

    /** L'utilisateur accepte de remplacer TOUTES les applications de la calculatrice :
     *  relance la même opération en mode REPLACE_ALL. */
    fun confirmReplaceAll() {
        job?.let { it.mode = InstallMode.REPLACE_ALL; proceed() }
    }

    fun cancel() {
        val current = job ?: return
        // A running flash cannot be cancelled. It is cleared only by its own outcome.
        if (current.running) return
        job = null
        emitJob("cancelled")
    }

    /** Fait avancer l'opération fixée : exige la calculatrice, puis lance la pub
     *  tant que cette opération n'a pas encore son crédit, puis flashe. */
    private fun proceed() {
        val current = job ?: return
        if (current.running) return
        if (dfu == null || info == null) {
            // Fixée sans calculatrice : on attend son branchement (crédit conservé).
            emitJob(if (connecting) "connecting" else "need_calculator")
            return
        }
        if (!credit) {
            emitJob("ad", "Pub en cours : après 5 secondes, appuie sur « Continuer vers le flash ».")
            ads.show { rewarded, message ->
                if (job !== current) return@show  // annulée pendant la pub
                if (rewarded) {
                    credit = true
                    proceed()  // relu : la calculatrice a pu être débranchée entre-temps
                } else {
                    emitJob("ad_incomplete", message)
                }
            }
        } else {
            run(current)
        }
    }

    private fun run(current: Job) {
        // Without a device, run() returns before marking the job running or counting an attempt.
        val target = dfu ?: return
        current.running = true
        current.attempts += 1
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        emitJob("flashing")
        io.execute {
            try {
                val elf = ElfObject(current.name, current.load())
                val installer = Installer(target, ::runtime)
                var lastPercent = -1
                val outcome = installer.install(elf, current.mode, current.loadData()) { phase, fraction ->
                    // N'émet qu'à chaque changement de pourcentage, pour ne pas submerger le pont JS.
                    val percent = fraction.toInt()
                    // Progress is sent only when the integer percent changes, so 41.2 then 41.9
                    // emit once. Every 0 update still goes out, even when repeated.
                    if (percent != lastPercent || percent == 0) {
                        lastPercent = percent
                        ui { emitJob("progress",
                            extra = JSONObject().put("phase", phase.name)
                                .put("label", phase.label).put("percent", percent)) }
                    }
                }
                // If the new listing fails, the app list from before the flash is kept.
                val refreshed = runCatching { installer.listApps(outcome.info) }.getOrDefault(apps)
                ui {
                    finishRunning()
                    // Only a successful flash clears the credit. Every failure path below leaves
                    // it set.
                    credit = false  // consommé : le prochain flash redemande une pub
                    job = null
                    apps = refreshed
                    emitCalculator("connected")
                    emitJob("done", "${outcome.name} est installée ! Débranche la "
                        + "calculatrice : l'appli est dans le menu d'accueil.")
                }
            } catch (e: AlreadyInstalledException) {
                // The job and the credit are kept here, so confirmReplaceAll() can rerun this same
                // job as REPLACE_ALL without another ad.
                ui { finishRunning(); emitJob("confirm_replace", e.message) }
            } catch (e: NoSpaceForAppendException) {
                ui { finishRunning(); emitJob("confirm_replace", e.message) }
            } catch (e: NoSpaceException) {
                // The job is dropped but the credit is not, so the next request skips the ad.
                ui { finishRunning(); job = null; emitJob("error", e.message) }
            } catch (e: NwaException) {
                ui { finishRunning(); job = null; emitJob("error", e.message) }
            } catch (e: DfuException) {
                ui {
                    finishRunning()
                    // Glitch USB : si le périphérique est encore là, réessai
                    // automatique (le crédit pub tient). Sinon, on attend
                    // le rebranchement de la calculatrice.
                    if (e.unplugged || dfu == null) {
                        emitJob("waiting_cable", "Câble débranché pendant le flash. Rebranche la "
                            + "calculatrice : le flash reprendra tout seul, sans nouvelle pub.")
                    } else if (current.attempts < 3) {
                        emitJob("retrying", "Petit souci USB (${e.message}) : nouvelle tentative…")
                        // Ne relance que si l'opération n'a pas été annulée ou remplacée entre-temps.
                        activity.window.decorView.postDelayed({
                            if (job === current) proceed()
                        }, 1200)
                    } else {
                        emitJob("error", "${e.message} Vérifie le câble puis réessaie " +
                            "(aucune nouvelle pub ne sera demandée).")
                        job = null
                    }
                }
            } catch (e: Exception) {
                ui { finishRunning(); job = null; emitJob("error", "Erreur inattendue : ${e.message}") }
            }
        }
    }

    private fun finishRunning() {
        // job is still the running one here, because request() and cancel() cannot replace a
        // running job.
        job?.running = false
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** État complet de la calculatrice, du crédit et des pubs. */
    fun state(): JSONObject = JSONObject()
        .put("calculator", calculatorJson(when {
            // An open device means "connected", even while another connect is in progress.
            dfu != null -> "connected"; connecting -> "connecting"; else -> "disconnected" }, null))
        .put("credit", credit)
        .put("ads", ads.status.name)

    private fun calculatorJson(state: String, message: String?): JSONObject {
        val json = JSONObject().put("state", state)
        if (message != null) json.put("message", message)
        val current = info
        if (current != null) {
            val lastEnd = apps.lastOrNull()?.let { it.address + it.size }
            // Used space runs from appsStart to the end of the last app, rounded up to a 64 KiB
            // boundary. For example, appsStart 65536 and a last app ending at 200000 give 262144 -
            // 65536 = 196608.
            val used = lastEnd?.let { Installer.alignUp(it, Installer.SECTOR) - current.appsStart } ?: 0L
            json.put("model", current.model.uppercase())
                .put("version", current.version)
                .put("capacity", current.appsEnd - current.appsStart - Installer.SECTOR)
                .put("used", used)
                .put("apps", JSONArray(apps.map {
                    JSONObject().put("name", it.name).put("size", it.size)
                }))
        }
        return json
    }

    private fun emitCalculator(state: String, message: String? = null) =
        emit("calculator", calculatorJson(state, message))

    private fun emitJob(state: String, message: String? = null,
                        extra: JSONObject? = null) {
        val json = (extra ?: JSONObject()).put("state", state).put("credit", credit)
        job?.let { json.put("id", it.id).put("name", it.name) }
        if (message != null) json.put("message", message)
        emit("job", json)
    }

    fun close() {
        // The close is queued before shutdown, so it runs after pending I/O tasks.
        io.execute { dfu?.close() }
        io.shutdown()
    }
}
