/*
 * Robolectric tests drive the update plugin through its method channel on a running MainActivity
 * and check the map each call answers. Each test first fakes the installed app with installed(),
 * which rewrites the package manager's stored version and signer, and then calls prepareApkUpdate,
 * cancelApkUpdate, installDownloadedApk or getInstalledVersionInfo. Candidate APKs are built by
 * apk(): it runs aapt, pads the archive past one million bytes and v2-signs it with the per-class
 * test key in signer, so its certificate equals cert. The unknown-sources permission lives in a
 * shadow static, so it is switched off after every test.
 */
package media.onegroup.oneupdate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.wifi.WifiManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.android.apksig.ApkSigner
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Random
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import media.onegroup.onetime.ChannelReply
import media.onegroup.onetime.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class OneUpdatePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)
    private val pkg = app.packageName // media.onegroup.onetime.dev
    /**
     * The folder is created up front because tests write resume files and APKs into it before the
     * plugin runs, and the prepare test expects the plugin to report this same absolute path.
     */
    private val updates = File(app.filesDir, "updates").apply { mkdirs() }
    /**
     * Wraps the test certificate's encoded bytes, so an app faked with installed(v) has the same
     * signer as every APK from apk(); reading it also forces the lazy key to be generated.
     */
    private val cert = Signature(signer.second.encoded)

    /**
     * Returns the pending reply without waiting, so a test can check whether an answer is still
     * held.
     */
    private fun call(a: MainActivity, method: String, args: Any? = null) =
        ChannelReply.call(a, "media.onegroup.oneupdate/channel", method, args)

    /**
     * Waits for the reply; the cast fails the test if the answer is not a map.
     */
    private fun answer(a: MainActivity, method: String, args: Any? = null) = call(a, method, args).await().value as Map<*, *>

    private fun install(a: MainActivity, path: String) = answer(a, "installDownloadedApk", mapOf("filePath" to path))

    /** The installed app as the package manager reports it. */
    private fun installed(version: Long, sig: Signature = cert) {
        // The stored package info is edited in place, so later queries in the same test see the
        // new values; calling installed() again mid-test changes what the plugin compares against.
        // For example, installed(7) gives versionName 1.7.
        val pi = pm.getInternalMutablePackageInfo(pkg)
        pi.longVersionCode = version
        pi.versionName = "1.$version"
        // SigningInfo is built through the shadow and holds only the given signature; passing any
        // other Signature makes an APK signed with the test key mismatch.
        pi.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(sig)) }
    }

    /**
     * True only when all three locks are held: the keep-screen-on flag, the latest wake lock and
     * exactly one Wi-Fi lock. The infix and binds tighter than !=, so the flag is masked before it
     * is compared with 0.
     */
    private fun locked(a: Activity) = a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0 &&
        ShadowPowerManager.getLatestWakeLock().isHeld &&
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount == 1

    /** The shadow keeps this in a static that outlives the test. */
    @After
    fun denyInstalls() = pm.setCanRequestPackageInstalls(false)

    @Test
    fun getInstalledVersionInfoAnswersTheInstalledApp() {
        // With the ABIs in this order the expected primaryAbi is the second entry, arm64-v8a, not
        // the first one listed.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64", "arm64-v8a"))
        installed(7)
        assertEquals(
            mapOf("packageName" to pkg, "versionName" to "1.7", "versionCode" to 7L, "primaryAbi" to "arm64-v8a", "isDev" to true),
            answer(start(), "getInstalledVersionInfo"),
        )
    }

    @Test
    fun prepareKeepsResumeFilesAndTakesLocksUntilCancel() {
        // These three update-candidate.apk files are expected to survive prepare, while the
        // leftover verified-update.apk is expected to be deleted.
        val kept = listOf("part", "meta.json", "seg0").map { File(updates, "update-candidate.apk.$it").apply { writeText("x") } }
        val stale = File(updates, "verified-update.apk").apply { writeText("x") }
        pm.setCanRequestPackageInstalls(true)
        installed(3)
        val a = start()
        val ready = answer(a, "prepareApkUpdate")
        // The fields are compared as one list so a mismatch shows them all at once; the version 3
        // comes from installed(3).
        assertEquals(listOf(true, updates.absolutePath, pkg, 3L, false),
            listOf("ok", "updatesDir", "packageName", "installedVersionCode", "requireHttps").map { ready[it] })
        assertEquals(ready["primaryAbi"], ready["abi"])
        assertTrue(kept.all { it.exists() } && !stale.exists())
        assertTrue(locked(a))
        // While the first prepare holds its locks, a second prepare is refused with the
        // download-in-progress message.
        assertEquals("Ya hay una descarga en curso", answer(a, "prepareApkUpdate")["error"])

        // Cancel must release all three locks that prepare took: the window flag clears, the wake
        // lock is released and the Wi-Fi lock count drops to 0.
        assertEquals(mapOf("ok" to true), answer(a, "cancelApkUpdate"))
        assertEquals(0, a.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount)
    }

    @Test
    fun prepareWithoutPermissionOpensSettingsAndAnswersOnReturn() {
        pm.setCanRequestPackageInstalls(false)
        // The controller is kept so the test can pause and resume this activity later.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        val a = controller.get()
        val held = call(a, "prepareApkUpdate")
        // Without the permission, prepare is expected to open the unknown-sources settings screen
        // for this package with request code 4103 and to hold its reply.
        val settings = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.action)
        assertEquals("package:$pkg", settings.intent.dataString)
        assertEquals(4103, settings.requestCode)
        assertFalse(held.answered)
        // The held prepare already counts as a download in progress, so another prepare is
        // refused.
        assertEquals("Ya hay una descarga en curso", answer(a, "prepareApkUpdate")["error"])
        // The permission is granted before the result comes back, so the held prepare answers ok
        // and takes the locks.
        pm.setCanRequestPackageInstalls(true)
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals(true, (held.value as Map<*, *>)["ok"])
        assertTrue(locked(a))

        // Returning through a pause and resume, still without the permission.
        answer(a, "cancelApkUpdate")
        pm.setCanRequestPackageInstalls(false)
        val denied = call(a, "prepareApkUpdate")
        controller.pause()
        // Pausing alone leaves the reply held; only the resume answers it, telling the user to
        // allow unknown apps and tap update again.
        assertFalse(denied.answered)
        controller.resume()
        assertEquals(mapOf("ok" to false, "error" to "Activa 'Instalar apps desconocidas' y toca Actualizar App de nuevo"), denied.value)

        // A cancel while the user is away answers the held prepare.
        val cancelled = call(a, "prepareApkUpdate")
        // The cancel answers ok itself and also answers the held prepare with the cancelled error.
        assertEquals(mapOf("ok" to true), answer(a, "cancelApkUpdate"))
        assertEquals(mapOf("ok" to false, "error" to "Actualización cancelada"), cancelled.value)
    }

    @Test
    fun installApprovesAndOpensTheInstallerThenReportsUpToDate() {
        pm.setCanRequestPackageInstalls(true)
        installed(1)
        val a = start()
        // Version 2 over installed version 1 is an upgrade, so it is approved: afterwards the
        // candidate file is gone, verified-update.apk exists and the installer view is started.
        val candidate = apk("update-candidate.apk", version = 2)
        assertEquals(mapOf("ok" to true, "launched" to true), install(a, candidate.path))
        assertFalse(candidate.exists())
        assertTrue(File(updates, "verified-update.apk").exists())
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        // The installer is handed a content URI from the file provider whose authority is the
        // package name plus .oneupdate.fileprovider.
        assertEquals("content://$pkg.oneupdate.fileprovider", "${view.data!!.scheme}://${view.data!!.authority}")

        // Once the fake install reports version 2, an APK of that same version answers
        // alreadyUpToDate.
        installed(2)
        assertEquals(true, install(a, apk("same.apk", version = 2).path)["alreadyUpToDate"])
    }

    @Test
    fun installRejectsWithItsReason() {
        installed(5)
        val a = start()
        val notApk = File(updates, "zeros.apk").apply { writeBytes(ByteArray(1_000_000)) }
        // Each path maps to a fragment of its expected reason, and every error must start with the
        // shared verification prefix. The cases are an older version (4 < 5), another package, a
        // path that leads out of updates through .., a file below the size range and a zero-filled
        // file that is not a zip.
        mapOf(
            apk("old.apk", version = 4).path to "versión anterior (4 < 5)",
            apk("other.apk", pkg = "media.onegroup.other.dev", version = 6).path to "no corresponde a $pkg",
            File(updates, "../elsewhere.apk").path to "fuera de almacenamiento seguro",
            File(updates, "small.apk").apply { writeBytes(ByteArray(999_999)) }.path to "fuera de rango válido (999999 bytes)",
            notApk.path to "zip",
        ).forEach { (path, reason) ->
            val r = install(a, path)
            assertEquals(false, r["ok"])
            assertTrue("$reason in $r", (r["error"] as String).startsWith("No se pudo verificar la actualización: ") && (r["error"] as String).contains(reason))
        }
        // The file rejected as not a zip is expected to be deleted.
        assertFalse(notApk.exists())

        // The installed signer is now an unrelated three-byte signature, so a newer APK of the
        // right package can fail only on its certificate.
        installed(5, Signature(byteArrayOf(1, 2, 3)))
        assertTrue((install(a, apk("foreign.apk", version = 6).path)["error"] as String).endsWith("Certificado del APK no coincide con la app instalada"))
        // A blank path is rejected with its own message and without the verification prefix.
        assertEquals(mapOf("ok" to false, "error" to "Ruta de APK inválida"), answer(a, "installDownloadedApk", mapOf("filePath" to " ")))
    }

    @Test
    fun productionPackagesNeedTheProductionCertificate() {
        val prod = "media.onegroup.onetab"
        val file = apk("prod.apk", pkg = prod, version = 2)
        // The test key's SHA-256 is passed as the only entry in the digest set, and the decision
        // for this production package name is still expected to be Rejected.
        val digest = ApkSecurityGate.sha256Hex(signer.second.encoded)
        assertEquals(ApkSecurityGate.Decision.Rejected("Certificado de producción inválido en APK"),
            ApkSecurityGate.verifyCandidateApk(file, updates, prod, 1, setOf(digest)))
    }

    /**
     * setup() creates, starts and resumes a new MainActivity, so the plugin answers from a running
     * activity.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()

    /** A v2-signed APK of at least 1,000,000 bytes in the updates folder. */
    private fun apk(name: String, pkg: String = this.pkg, version: Int): File {
        // The manifest and the intermediate archives are overwritten in the cache folder on each
        // call; only the signed result goes into updates under the given name.
        val manifest = File(app.cacheDir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
            android:versionCode="$version"><uses-sdk android:minSdkVersion="24"/><application/></manifest>""")
        val base = File(app.cacheDir, "base.apk")
        // aapt compiles the manifest against the framework resources into base.apk; run() fails
        // the test with aapt's output if it exits non-zero.
        run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", base.path)
        val unsigned = File(app.cacheDir, "unsigned.apk")
        // The entries of base.apk are copied into a new zip, with a 64-byte classes.dex added.
        ZipOutputStream(unsigned.outputStream()).use { out ->
            ZipFile(base).use { zip -> zip.entries().asSequence().forEach { out.putNextEntry(ZipEntry(it.name)); zip.getInputStream(it).copyTo(out) } }
            out.putNextEntry(ZipEntry("classes.dex"))
            out.write(ByteArray(64))
            // One million bytes of padding keep every built APK over the 1,000,000-byte mark that
            // the small.apk case falls under.
            val pad = ByteArray(1_000_000).also { Random().nextBytes(it) }
            out.putNextEntry(ZipEntry("assets/padding").apply {
                // A STORED entry needs its size and CRC set before its data is written, or
                // ZipOutputStream throws; being stored, the padding adds its full size to the
                // archive.
                method = ZipEntry.STORED; size = pad.size.toLong(); crc = CRC32().apply { update(pad) }.value
            })
            out.write(pad)
        }
        val signed = File(updates, name)
        // Signs with v2 only, using the per-class test key, so the APK's certificate equals cert.
        ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("test", signer.first, listOf(signer.second)).build()))
            .setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(24)
            .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false)
            .build().sign()
        return signed
    }

    companion object {
        /** A key made once per class; never the production one. */
        val signer: Pair<PrivateKey, X509Certificate> by lazy {
            // The temporary file only reserves a unique name; it is deleted so keytool creates a
            // new keystore at that path, and the path is removed when the JVM exits.
            val store = File.createTempFile("oneupdate", ".p12").apply { delete(); deleteOnExit() }
            // Generates a 2048-bit RSA key under alias k, with a self-signed certificate valid for
            // 2 days.
            run("keytool", "-genkeypair", "-storetype", "PKCS12", "-keyalg", "RSA", "-keysize", "2048", "-alias", "k",
                "-dname", "CN=OneUpdate Test", "-validity", "2", "-keystore", store.path, "-storepass", "secret123")
            val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, "secret123".toCharArray()) } }
            // The key and its certificate form the pair used both to sign APKs and to build cert.
            ks.getKey("k", "secret123".toCharArray()) as PrivateKey to ks.getCertificate("k") as X509Certificate
        }

        fun run(vararg command: String) {
            // Errors are merged into the output, which is read fully before waiting so the tool
            // cannot block on a full pipe; on a non-zero exit that output becomes the failure
            // message.
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes()
            check(process.waitFor() == 0) { String(output) }
        }
    }
}
