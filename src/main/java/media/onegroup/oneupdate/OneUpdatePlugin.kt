/*
 * Connects a Flutter method channel to Android's APK self-update flow: Dart asks to prepare an
 * update, downloads the APK into the returned private directory, then asks to install it.
 * Preparation checks the install-from-unknown-sources permission, possibly detouring through the
 * system settings screen and resuming from an activity result or a resume callback, then clears
 * stale files, takes Wi-Fi, CPU and keep-screen-on locks and replies with directory and version
 * data. Installation verifies the file on a worker thread through ApkSecurityGate, moves an
 * approved file to a fixed name and opens the system installer through a FileProvider URI. A
 * shared generation counter, bumped on every new preparation, on cancel and on detach, lets late
 * background work see that its session is stale and only send a cancellation reply.
 */
package media.onegroup.oneupdate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import unnamed.TaskRunnable
import unnamed.UpdateTask

/**
 * Listens both for activity results and for application-wide lifecycle callbacks, so the return
 * from the settings screen can be caught by either route. Whichever route runs first wins, because
 * completePendingInstallSettingsFlow clears awaitingInstallSettingsResult before doing anything
 * else.
 */
class OneUpdatePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener,
    Application.ActivityLifecycleCallbacks {

    private lateinit var applicationContext: Context
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Keeps the lifecycle callbacks from being registered twice on the Application if the plugin
     * is attached to an engine again.
     */
    private var lifecycleRegistered = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Serializes the creation and release of the Wi-Fi and CPU locks, so the null checks and the
     * assignments happen together.
     */
    private val updateLockGuard = Any()
    /**
     * Session token. verifyAndInstallApk captures it when it starts and compares it before every
     * reply. For example, a verification that starts at 5 sees 6 after a cancel and answers
     * "Actualización cancelada" without touching flags or locks.
     */
    private val updateGeneration = AtomicLong(0)

    /**
     * Set when a preparation begins and cleared on every terminal path. While it is set, a second
     * prepareApkUpdate is refused.
     */
    @Volatile
    private var apkUpdateInFlight = false

    /**
     * Set by installDownloadedApk. It blocks a second install, and it makes cancelApkUpdate leave
     * the generation alone so a running verification can still finish.
     */
    @Volatile
    private var installInFlight = false

    /**
     * The Dart reply held while the settings screen is open. cancelPendingPrepare and
     * completePendingInstallSettingsFlow both null it before answering, so it is answered at most
     * once.
     */
    private var pendingPrepareResult: Result? = null
    private var awaitingInstallSettingsResult = false
    /**
     * Becomes true only after the host activity actually pauses during the detour.
     * onActivityResumed needs it, so a resume that comes before the settings screen appears does
     * not complete the flow early.
     */
    private var pausedForInstallSettings = false
    /**
     * These locks are held only during a session; null means the lock is not held.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    private var cpuWakeLock: PowerManager.WakeLock? = null

    /**
     * Runs the block inline when already on the main thread. Otherwise it wraps the block in
     * UpdateTask and TaskRunnable and posts it through mainHandler, so the block runs after the
     * caller has moved on.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(TaskRunnable(3, UpdateTask(block)))
        }
    }

    /**
     * Swallows exceptions thrown by result.success, such as those from a reply that was already
     * submitted, so paths that race with cancellation cannot crash.
     */
    private fun replyResultSuccess(result: Result, payload: Any?) {
        runCatching { result.success(payload) }
    }

    /**
     * Uses the PackageInfoFlags overload on API 33 and above. A null or blank name, or any lookup
     * failure, yields "1.0.0".
     */
    private fun resolveAppVersionName(): String {
        return runCatching {
            val packageManager = applicationContext.packageManager
            val packageName = applicationContext.packageName
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "1.0.0"
        }.getOrDefault("1.0.0")
    }

    /**
     * Reads longVersionCode on API 28 and above and widens the int versionCode on older devices.
     * Any failure yields 0.
     */
    private fun resolveAppVersionCode(): Long {
        return runCatching {
            val packageManager = applicationContext.packageManager
            val packageName = applicationContext.packageName
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        }.getOrDefault(0L)
    }

    /**
     * Picks the first of the two ARM ABIs in the device's preference order. For example,
     * [arm64-v8a, armeabi-v7a] gives arm64-v8a, and an x86_64-only list gives an empty string.
     */
    private fun resolvePrimaryAbi(): String {
        val supportedAbis = Build.SUPPORTED_ABIS
        return supportedAbis.firstOrNull { it == "arm64-v8a" || it == "armeabi-v7a" } ?: ""
    }

    /**
     * Deletes every entry in the updates directory, including any leftover verified-update.apk.
     * When the flag is set, it keeps the partial download, its metadata and its segment files so a
     * download can resume. A null listing does nothing, and all failures are swallowed.
     */
    private fun cleanStaleUpdates(updatesDir: File, preserveResumeCandidateState: Boolean) {
        runCatching {
            val entries = updatesDir.listFiles() ?: return@runCatching
            for (entry in entries) {
                val name = entry.name
                if (
                    preserveResumeCandidateState &&
                    (
                        name == CANDIDATE_PART_NAME ||
                            name == CANDIDATE_META_NAME ||
                            name.startsWith(CANDIDATE_SEG_PREFIX)
                        )
                ) {
                    continue
                }
                if (entry.isDirectory) {
                    entry.deleteRecursively()
                } else {
                    entry.delete()
                }
            }
        }
    }

    /**
     * The keep-screen-on flag goes to the activity captured at call time, on the main thread. Each
     * power lock is created only while its field is null, so repeated calls do not stack. Both
     * locks are not reference-counted, so a single release frees each one.
     */
    private fun acquireUpdateLocks() {
        val hostActivity = activity
        runOnMain { setWindowFlag(hostActivity) }
        synchronized(updateLockGuard) {
            if (wifiLock == null) {
                runCatching {
                    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    @Suppress("DEPRECATION")
                    val createdWifiLock =
                        wifiManager?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "oneupdate:apk_wifi")
                    // The field is assigned only when a lock was created. If WifiManager is
                    // unavailable, the field stays null and a later call tries again.
                    createdWifiLock?.apply {
                        setReferenceCounted(false)
                        acquire()
                    }?.let { wifiLock = it }
                }
            }
            if (cpuWakeLock == null) {
                runCatching {
                    val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    powerManager
                        ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "oneupdate:apk_cpu")
                        ?.apply {
                            setReferenceCounted(false)
                            // The wake lock times out after 15 * 60 * 1000 = 900000 ms, so the CPU
                            // lock lapses even if it is never released.
                            acquire(15 * 60 * 1000L)
                        }
                        ?.let { cpuWakeLock = it }
                }
            }
        }
    }

    /**
     * Can be called repeatedly. isHeld is checked because the timed wake lock may already have
     * expired. The fields are nulled either way, so the next acquire builds fresh locks. The
     * window flag is cleared on whichever activity is current now.
     */
    private fun releaseUpdateLocks() {
        synchronized(updateLockGuard) {
            runCatching {
                if (wifiLock?.isHeld == true) {
                    wifiLock?.release()
                }
            }
            wifiLock = null
            runCatching {
                if (cpuWakeLock?.isHeld == true) {
                    cpuWakeLock?.release()
                }
            }
            cpuWakeLock = null
        }
        releaseWindowFlagOnly(activity)
    }

    /**
     * Unlike setWindowFlag, this still clears the flag on a finishing activity and skips only a
     * destroyed one.
     */
    private fun releaseWindowFlagOnly(hostActivity: Activity?) {
        if (hostActivity == null || hostActivity.isDestroyed) {
            return
        }
        runOnMain { clearWindowFlag(hostActivity) }
    }

    private fun setWindowFlag(hostActivity: Activity?) {
        if (hostActivity == null || hostActivity.isDestroyed || hostActivity.isFinishing) {
            return
        }
        runCatching { hostActivity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    private fun clearWindowFlag(hostActivity: Activity) {
        if (hostActivity.isDestroyed) {
            return
        }
        runCatching { hostActivity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    /**
     * Resets the detour flags and answers any held prepare call with ok=false. It leaves locks and
     * apkUpdateInFlight to the caller. Because the awaiting flag is cleared, a later
     * onActivityResult finds nothing to complete.
     */
    private fun cancelPendingPrepare(message: String) {
        awaitingInstallSettingsResult = false
        pausedForInstallSettings = false
        val pending = pendingPrepareResult
        pendingPrepareResult = null
        pending?.let {
            replyResultSuccess(it, mapOf("ok" to false, "error" to message))
        }
    }

    private fun handlePrepareApkUpdate(result: Result) {
        if (apkUpdateInFlight) {
            result.success(mapOf("ok" to false, "error" to "Ya hay una descarga en curso"))
            return
        }

        val hostActivity = activity
        if (hostActivity == null || hostActivity.isFinishing || hostActivity.isDestroyed) {
            result.success(mapOf("ok" to false, "error" to "Actividad no disponible para actualizar"))
            return
        }

        // Bumping the generation before the permission check makes any verification still running
        // from an earlier session stale.
        apkUpdateInFlight = true
        updateGeneration.incrementAndGet()

        // On API 26 and above the app must hold the install permission. Below API 26 no check is
        // made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !applicationContext.packageManager.canRequestPackageInstalls()
        ) {
            // The reply is held without taking locks yet, so a cancel during the detour only has
            // to answer it.
            pendingPrepareResult = result
            pausedForInstallSettings = false
            awaitingInstallSettingsResult = true
            try {
                // Opens this package's unknown-sources settings page. The request code is matched
                // in onActivityResult.
                val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").apply {
                    data = Uri.parse("package:${applicationContext.packageName}")
                }
                @Suppress("DEPRECATION")
                hostActivity.startActivityForResult(intent, REQ_INSTALL_PACKAGES)
            } catch (_: Throwable) {
                awaitingInstallSettingsResult = false
                pausedForInstallSettings = false
                pendingPrepareResult = null
                apkUpdateInFlight = false
                replyResultSuccess(
                    result,
                    mapOf(
                        "ok" to false,
                        "error" to "Activa 'Instalar apps desconocidas' y toca Actualizar App de nuevo"
                    )
                )
            }
            return
        }

        finishPrepareApkUpdate(result)
    }

    /**
     * Shared by the direct path and the post-settings path. The activity is checked again because
     * it may have gone away during the detour.
     */
    private fun finishPrepareApkUpdate(result: Result) {
        val hostActivity = activity
        if (hostActivity == null || hostActivity.isFinishing || hostActivity.isDestroyed) {
            releaseUpdateLocks()
            apkUpdateInFlight = false
            replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
            return
        }

        // Removes an updates directory under the cache directory; the current location is under
        // filesDir.
        runCatching {
            val oldDir = File(applicationContext.cacheDir, "updates")
            oldDir.deleteRecursively()
        }

        runCatching {
            // Dart receives this path and downloads into it, and verifyAndInstallApk accepts only
            // files whose canonical path lies under it.
            val updatesDir = File(applicationContext.filesDir, "updates").apply { mkdirs() }
            cleanStaleUpdates(updatesDir, preserveResumeCandidateState = true)

            // Locks are taken only after the directory is ready. If anything after this throws,
            // onFailure releases them and clears the in-flight flag.
            acquireUpdateLocks()
            val appId = applicationContext.packageName
            // The "abi" and "primaryAbi" keys carry the same value. requireHttps is false only for
            // a package name ending in ".dev".
            replyResultSuccess(
                result,
                mapOf(
                    "ok" to true,
                    "updatesDir" to updatesDir.absolutePath,
                    "abi" to resolvePrimaryAbi(),
                    "primaryAbi" to resolvePrimaryAbi(),
                    "packageName" to appId,
                    "installedVersionCode" to resolveAppVersionCode(),
                    "installedVersionName" to resolveAppVersionName(),
                    "requireHttps" to !appId.endsWith(".dev")
                )
            )
        }.onFailure { error ->
            releaseUpdateLocks()
            apkUpdateInFlight = false
            replyResultSuccess(
                result,
                mapOf(
                    "ok" to false,
                    "error" to (error.message ?: "No se pudo preparar la actualización")
                )
            )
        }
    }

    /**
     * Reached from onActivityResult or onActivityResumed. The guard makes a second entry a no-op.
     * The permission is read again because the user can come back without granting it.
     */
    private fun completePendingInstallSettingsFlow() {
        if (!awaitingInstallSettingsResult) {
            return
        }
        awaitingInstallSettingsResult = false
        pausedForInstallSettings = false
        val result = pendingPrepareResult
        pendingPrepareResult = null
        // A null result means the pending reply was already answered, so the session is only torn
        // down.
        if (result == null) {
            releaseUpdateLocks()
            apkUpdateInFlight = false
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !applicationContext.packageManager.canRequestPackageInstalls()
        ) {
            releaseUpdateLocks()
            apkUpdateInFlight = false
            replyResultSuccess(
                result,
                mapOf(
                    "ok" to false,
                    "error" to "Activa 'Instalar apps desconocidas' y toca Actualizar App de nuevo"
                )
            )
            return
        }

        finishPrepareApkUpdate(result)
    }

    /**
     * Collects certificate digests, made by ApkSecurityGate.sha256Hex, for the installed app and
     * passes them to the verifier. On API 33 and above it uses flags; on API 28 to 32 it falls
     * back to GET_SIGNATURES when signingInfo is null; older devices use only GET_SIGNATURES. Any
     * exception yields an empty set.
     */
    private fun extractInstalledSigningCertDigests(): Set<String> {
        return runCatching {
            val pm = applicationContext.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(
                    applicationContext.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val withSigningInfo =
                    pm.getPackageInfo(applicationContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                if (withSigningInfo.signingInfo == null) {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(applicationContext.packageName, PackageManager.GET_SIGNATURES)
                } else {
                    withSigningInfo
                }
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(applicationContext.packageName, PackageManager.GET_SIGNATURES)
            }
            val certs = linkedSetOf<String>()
            val signingInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo else null
            if (signingInfo != null) {
                // An app with several signers yields an empty set. The early return leaves the
                // whole function, because runCatching is inline.
                if (signingInfo.hasMultipleSigners()) {
                    return emptySet()
                }
                // For a single signer, the signing certificate history can hold more than one
                // certificate, so every entry is collected.
                signingInfo.signingCertificateHistory?.forEach { sig ->
                    certs += ApkSecurityGate.sha256Hex(sig.toByteArray())
                }
            }
            if (certs.isEmpty()) {
                @Suppress("DEPRECATION")
                val signatures = info.signatures
                // The legacy array is used only when no history was found, and only with exactly
                // one signature; otherwise the result is empty.
                if (signatures == null || signatures.size != 1) {
                    return emptySet()
                }
                certs += ApkSecurityGate.sha256Hex(signatures[0].toByteArray())
            }
            certs
        }.getOrDefault(emptySet())
    }

    private fun verifyAndInstallApk(filePath: String, result: Result) {
        // Captured on the calling thread before the worker starts, so any cancel or new session
        // after this call makes the worker's results stale.
        val expectedGeneration = updateGeneration.get()

        thread(name = "oneupdate-apk-verify") {
            val updatesDir = File(applicationContext.filesDir, "updates").apply { mkdirs() }
            val verifiedFile = File(updatesDir, VERIFIED_APK_NAME)
            val candidateFile = File(filePath)
            // Stays false until the candidate path has been resolved and checked. A path rejected
            // for lying outside the directory is therefore never deleted.
            var shouldDeleteCandidateOnFailure = false

            // While the session is current, it deletes the candidate when the candidate is a
            // separate file. When the candidate is verified-update.apk itself, that file is
            // deleted only on a SecurityException, so a rejection removes it and an I/O error
            // keeps it. A stale session gets only a cancellation reply, and its flags and locks
            // are left to the newer session.
            fun finishWithError(error: Throwable) {
                if (updateGeneration.get() == expectedGeneration &&
                    shouldDeleteCandidateOnFailure
                ) {
                    runCatching { candidateFile.delete() }
                } else if (updateGeneration.get() == expectedGeneration &&
                    verifiedFile.exists() &&
                    error is SecurityException
                ) {
                    runCatching { verifiedFile.delete() }
                }
                runOnMain {
                    if (updateGeneration.get() != expectedGeneration) {
                        replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
                        return@runOnMain
                    }
                    releaseUpdateLocks()
                    apkUpdateInFlight = false
                    installInFlight = false
                    replyResultSuccess(
                        result,
                        mapOf(
                            "ok" to false,
                            "error" to "No se pudo verificar la actualización: ${error.message ?: "archivo inválido"}"
                        )
                    )
                }
            }

            // The candidate is deleted even when the session is stale. On success the reply
            // carries ok=true with both the alreadyUpToDate and upToDate keys.
            fun finishWithAlreadyUpToDate(installedName: String) {
                runCatching { candidateFile.delete() }
                runOnMain {
                    if (updateGeneration.get() != expectedGeneration) {
                        replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
                        return@runOnMain
                    }
                    releaseUpdateLocks()
                    apkUpdateInFlight = false
                    installInFlight = false
                    replyResultSuccess(
                        result,
                        mapOf(
                            "ok" to true,
                            "alreadyUpToDate" to true,
                            "upToDate" to true,
                            "message" to "Ya tienes la última versión instalada (v$installedName)."
                        )
                    )
                }
            }

            // Removes the resume metadata and segment files but not the .part file. On the main
            // thread it checks the generation, the activity and the permission again. The flags
            // are reset before any of those checks can end the session.
            fun finishWithInstall() {
                runCatching {
                    File(updatesDir, CANDIDATE_META_NAME).delete()
                    updatesDir.listFiles()
                        ?.filter { it.name.startsWith(CANDIDATE_SEG_PREFIX) }
                        ?.forEach { it.delete() }
                }
                // Called from the worker thread, runOnMain only posts the block. This runCatching
                // therefore catches posting failures, not exceptions thrown later inside the
                // block.
                runCatching {
                    runOnMain {
                        if (updateGeneration.get() != expectedGeneration) {
                            replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
                            return@runOnMain
                        }
                        releaseUpdateLocks()
                        apkUpdateInFlight = false
                        installInFlight = false
                        val hostActivity = activity
                        if (hostActivity == null || hostActivity.isFinishing || hostActivity.isDestroyed) {
                            replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
                            return@runOnMain
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !applicationContext.packageManager.canRequestPackageInstalls()
                        ) {
                            replyResultSuccess(
                                result,
                                mapOf(
                                    "ok" to false,
                                    "error" to "Activa 'Instalar apps desconocidas' y toca Actualizar App de nuevo"
                                )
                            )
                            return@runOnMain
                        }
                        launchApkInstaller(hostActivity, verifiedFile, result)
                    }
                }.onFailure { error ->
                    finishWithError(error)
                }
            }

            // Adds a trailing separator to the canonical root so the prefix check needs a full
            // directory match. For example, with root ".../files/updates/", the path
            // ".../files/updatesX/a.apk" fails.
            val updatesRoot = try {
                val raw = updatesDir.canonicalPath
                if (raw.endsWith(File.separator)) raw else raw + File.separator
            } catch (error: Throwable) {
                finishWithError(error)
                return@thread
            }

            // Only APKs inside the private updates directory are accepted.
            val candidateCanonical = try {
                // canonicalPath resolves ".." segments and symlinks before the prefix comparison.
                candidateFile.canonicalPath.also { candidatePath ->
                    if (!candidatePath.startsWith(updatesRoot)) {
                        throw IllegalArgumentException("Ruta de APK fuera de almacenamiento seguro")
                    }
                }
            } catch (error: Throwable) {
                finishWithError(error)
                return@thread
            }

            // This is false when Dart passes the path of verified-update.apk again. In that case
            // the file is reused rather than deleted on failure.
            shouldDeleteCandidateOnFailure = try {
                candidateCanonical != verifiedFile.canonicalPath
            } catch (error: Throwable) {
                finishWithError(error)
                return@thread
            }

            // The version and certificate lookups run on the worker thread. The installed version
            // name is paired with the decision so the up-to-date message can show it.
            val decisionAndVersion = try {
                val expectedAppId = applicationContext.packageName
                val installedVersionCode = resolveAppVersionCode()
                val installedVersionName = resolveAppVersionName()
                val installedCerts = extractInstalledSigningCertDigests()
                ApkSecurityGate.verifyCandidateApk(
                    candidateFile,
                    updatesDir,
                    expectedAppId,
                    installedVersionCode,
                    installedCerts
                ) to installedVersionName
            } catch (error: Throwable) {
                finishWithError(error)
                return@thread
            }

            try {
                // The generation is checked again after the slow verification. A stale session
                // moves no files and gets only a cancellation reply.
                if (updateGeneration.get() != expectedGeneration) {
                    runOnMain { replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada")) }
                    return@thread
                }

                // A rejection is turned into a SecurityException so that finishWithError's cleanup
                // of the verified file applies.
                when (val decision = decisionAndVersion.first) {
                    is ApkSecurityGate.Decision.Rejected -> throw SecurityException(decision.reason)
                    is ApkSecurityGate.Decision.AlreadyUpToDate -> {
                        finishWithAlreadyUpToDate(decisionAndVersion.second)
                        return@thread
                    }
                    is ApkSecurityGate.Decision.Approved -> {
                        // The candidate already sits at the verified path, so nothing is moved.
                        if (candidateCanonical == verifiedFile.canonicalPath) {
                            finishWithInstall()
                            return@thread
                        }
                        // The old verified file is removed first, because renameTo can fail when
                        // the target exists. It also fails across filesystems, and then a copy
                        // followed by a delete is used instead.
                        if (verifiedFile.exists()) {
                            verifiedFile.delete()
                        }
                        if (!candidateFile.renameTo(verifiedFile)) {
                            candidateFile.copyTo(verifiedFile)
                            candidateFile.delete()
                        }
                        finishWithInstall()
                        return@thread
                    }
                }
            } catch (error: Throwable) {
                finishWithError(error)
                return@thread
            }
        }
    }

    /**
     * Locks and the in-flight flag are cleared before launching. The file must exist and be at
     * least ApkSecurityGate.MIN_APK_BYTES long.
     */
    private fun launchApkInstaller(hostActivity: Activity, apkFile: File, result: Result) {
        releaseUpdateLocks()
        apkUpdateInFlight = false
        runCatching {
            if (!apkFile.exists() || apkFile.length() < ApkSecurityGate.MIN_APK_BYTES) {
                throw IllegalStateException("APK inválido en caché")
            }

            // getUriForFile throws unless a FileProvider with this authority is declared and
            // exposes the file's directory. The onFailure branch turns that into an ok=false
            // reply.
            val apkUri = FileProvider.getUriForFile(
                hostActivity,
                applicationContext.packageName + ".oneupdate.fileprovider",
                apkFile
            )
            // The read grant lets the installer open the app-private file through the content URI.
            // A reply of launched=true means only that the installer was opened, not that the
            // install finished.
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            hostActivity.startActivity(installIntent)
            replyResultSuccess(result, mapOf("ok" to true, "launched" to true))
        }.onFailure { error ->
            replyResultSuccess(
                result,
                mapOf(
                    "ok" to false,
                    "error" to "No se pudo abrir el instalador de Android: ${error.message ?: "error interno"}"
                )
            )
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        // Every method call is routed to onMethodCall on the platform thread.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME).also {
            it.setMethodCallHandler(this)
        }
        (applicationContext as? Application)?.let { app ->
            if (!lifecycleRegistered) {
                app.registerActivityLifecycleCallbacks(this)
                lifecycleRegistered = true
            }
        }
    }

    /**
     * Bumping the generation makes a running verification reply only with a cancellation. The held
     * prepare call is answered before the session state is reset.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        updateGeneration.incrementAndGet()
        channel?.setMethodCallHandler(null)
        channel = null
        (applicationContext as? Application)?.let { app ->
            if (lifecycleRegistered) {
                app.unregisterActivityLifecycleCallbacks(this)
                lifecycleRegistered = false
            }
        }
        cancelPendingPrepare("Actualización cancelada")
        releaseUpdateLocks()
        apkUpdateInFlight = false
        installInFlight = false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    /**
     * A configuration change only moves the keep-screen-on flag. The generation, the locks and any
     * pending detour are kept, so the session continues with the new activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        releaseWindowFlagOnly(activity)
        activity = null
    }

    /**
     * The flag is added directly here, on the new activity, because the session's original flag
     * was cleared on the old one.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
        val hostActivity = binding.activity
        if (apkUpdateInFlight && !hostActivity.isFinishing && !hostActivity.isDestroyed) {
            runCatching { hostActivity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
    }

    /**
     * A real detach ends the session completely, the same as an engine detach.
     */
    override fun onDetachedFromActivity() {
        updateGeneration.incrementAndGet()
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        releaseUpdateLocks()
        cancelPendingPrepare("Actualización cancelada")
        apkUpdateInFlight = false
        installInFlight = false
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "prepareApkUpdate" -> handlePrepareApkUpdate(result)
            "cancelApkUpdate" -> {
                cancelPendingPrepare("Actualización cancelada")
                releaseUpdateLocks()
                if (!installInFlight) {
                    updateGeneration.incrementAndGet()
                    apkUpdateInFlight = false
                }
                result.success(mapOf("ok" to true))
            }
            "getInstalledVersionInfo" -> {
                val packageName = applicationContext.packageName
                result.success(
                    mapOf(
                        "packageName" to packageName,
                        "versionName" to resolveAppVersionName(),
                        "versionCode" to resolveAppVersionCode(),
                        "primaryAbi" to resolvePrimaryAbi(),
                        "isDev" to packageName.endsWith(".dev")
                    )
                )
            }
            "installDownloadedApk" -> {
                if (installInFlight) {
                    result.success(mapOf("ok" to false, "error" to "Ya hay una instalación en curso"))
                    return
                }

                // A missing argument becomes an empty string and is refused here, which also ends
                // the session. The verification thread checks whether a non-empty path is inside
                // the updates directory.
                val filePath = call.argument<String>("filePath").orEmpty().trim()

                if (filePath.isEmpty()) {
                    releaseUpdateLocks()
                    apkUpdateInFlight = false
                    result.success(mapOf("ok" to false, "error" to "Ruta de APK inválida"))
                    return
                }

                installInFlight = true
                verifyAndInstallApk(filePath, result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Only this plugin's request code is consumed. resultCode is ignored because completion reads
     * the permission again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQ_INSTALL_PACKAGES) {
            return false
        }
        completePendingInstallSettingsFlow()
        return true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    /**
     * This is the second route to completion. It counts only for the host activity, and only after
     * the activity paused during the detour.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity === this.activity && awaitingInstallSettingsResult && pausedForInstallSettings) {
            completePendingInstallSettingsFlow()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity === this.activity && awaitingInstallSettingsResult) {
            pausedForInstallSettings = true
        }
    }

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        private const val CHANNEL_NAME = "media.onegroup.oneupdate/channel"
        private const val REQ_INSTALL_PACKAGES = 4103
        private const val VERIFIED_APK_NAME = "verified-update.apk"
        /**
         * These three names mark resumable download state. cleanStaleUpdates keeps all three, and
         * finishWithInstall removes only the metadata and segment files.
         */
        private const val CANDIDATE_PART_NAME = "update-candidate.apk.part"
        private const val CANDIDATE_META_NAME = "update-candidate.apk.meta.json"
        private const val CANDIDATE_SEG_PREFIX = "update-candidate.apk.seg"

        /** Runs a block that runOnMain posted to the main thread. */
        @JvmStatic
        fun runMainRunnable(task: UpdateTask) {
            task.block()
        }
    }

}
