package media.onegroup.oneupdate

import android.os.Build
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.zip.ZipFile

import unnamed.ApkSignatureReader
import unnamed.ApkUtils
import unnamed.FileChannelSource
import unnamed.ManifestFieldMissingException

/**
 * Puerta de seguridad criptográfica para APKs descargados.
 *
 * Antes de exponer un APK descargado al instalador de Android se validan, en orden:
 *  1. Ruta segura: vive dentro del directorio privado esperado y existe.
 *  2. Tamaño y estructura mínimos.
 *  3. Firma APK v2/v3 íntegra y de un único firmante.
 *  4. Huella SHA-256 del certificado idéntica a la app actualmente instalada.
 *  5. En paquetes de **producción** (sin sufijo `.dev`), la huella del
 *     certificado debe coincidir con la huella de producción esperada.
 *  6. Paquete del APK coincide con el esperado.
 *  7. Rechazo de APKs depurables en producción.
 *  8. versionCode del APK no es menor al instalado; si es igual, ya está actualizado.
 *
 * Si cualquier paso falla, la instalación se aborta (fail-closed).
 */
internal object ApkSecurityGate {

    /** Tamaño mínimo aceptado de un APK descargado. */
    const val MIN_APK_BYTES = 1_000_000L

    /** Rechaza descargas anómalamente grandes antes de tocar la firma. */
    const val MAX_APK_BYTES = 50_000_000L

    /**
     * Huella SHA-256 (hex minúsculas) del certificado de firma de producción.
     * APKs de producción deben llevar este certificado bajo el paquete sin `.dev`.
     */
    const val EXPECTED_PROD_CERT_SHA256 =
        "28320ddc71034d459793bf72d14794a9dc68ac749479754048db2497441f2869"

    /** Paquetes de producción conocidos. */
    val KNOWN_PROD_PACKAGES = setOf(
        "media.onegroup.onetab",
        "media.onegroup.onelog",
        "media.onegroup.autopago",
    )

    /** Resultado de la evaluación de seguridad. */
    sealed interface Decision {
        data class Approved(val certSha256: String, val versionCode: Long) : Decision
        data class AlreadyUpToDate(val versionCode: Long) : Decision
        data class Rejected(val reason: String) : Decision
    }

    /** `true` si el paquete es una variante de producción (no debug `.dev`). */
    fun isProductionPackage(expectedPackage: String): Boolean {
        // Blank names and names such as "media.onegroup.onetab.dev" are not production.
        return expectedPackage.isNotBlank() && !expectedPackage.endsWith(".dev")
    }

    /** SHA-256 en hexadecimal minúsculas, sin separadores. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * Evalúa [file] contra el firmante instalado y devuelve una [Decision].
     *
     * @param minSdkVersion API mínima para validar firma APK v2 (24 = Android 7.0).
     */
    fun verifyCandidateApk(
        file: File,
        secureDir: File,
        expectedPackage: String,
        installedVersionCode: Long,
        installedCertSha256s: Set<String>,
        minSdkVersion: Int = Build.VERSION_CODES.N,
        minApkBytes: Long = MIN_APK_BYTES,
        prodCertSha256: String = EXPECTED_PROD_CERT_SHA256,
    ): Decision {
        return try {
        val pkg = expectedPackage.trim()
        require(pkg.isNotEmpty()) { "Nombre de paquete esperado inválido" }

        // The trailing separator stops a sibling such as "updates2" from passing a prefix test
        // against "updates". Canonical paths resolve ".." and symbolic links first.
        val securePrefix = secureDir.canonicalPath.let {
            if (it.endsWith(File.separator)) it else it + File.separator
        }
        check(file.canonicalPath.startsWith(securePrefix)) {
            "Ruta de APK fuera de almacenamiento seguro"
        }
        check(file.exists() && file.isFile) { "Archivo de actualización no encontrado" }

        val size = file.length()
        // Both bounds are inclusive.
        check(size in minApkBytes..MAX_APK_BYTES) {
            "Archivo descargado fuera de rango válido ($size bytes)"
        }

        // A cheap structural check that runs before the more expensive signature parsing.
        ZipFile(file).use { zip ->
            check(
                zip.getEntry("AndroidManifest.xml") != null &&
                    zip.getEntry("classes.dex") != null
            ) { "APK descargado corrupto o incompleto" }
        }

        val reader = ApkSignatureReader(file, minSdkVersion)
        val signatureResult = RandomAccessFile(file, "r").use { raf ->
            reader.read(FileChannelSource(raf.channel, 0, raf.length()))
        }
        if (!signatureResult.verified || !signatureResult.complete) {
            val detail = signatureResult.errors().firstOrNull()?.toString().orEmpty()
            // Only the first reported error is shown, and only if it is not blank.
            val suffix = if (detail.isNotBlank()) " ($detail)" else ""
            return Decision.Rejected("Firma criptográfica APK v2 inválida$suffix")
        }

        val signers = signatureResult.signers
        // Exactly one signer is accepted, so the certificate comparison below has a single value
        // to check.
        check(signers.size == 1) {
            "Cantidad inválida de firmantes en APK (${signers.size})"
        }

        val downloadedCert = signers[0].encoded
        val downloadedCertSha256 = sha256Hex(downloadedCert)
        // Trimmed and lowercased to match the lowercase, unseparated hex that sha256Hex produces.
        val installedCerts = installedCertSha256s
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()

        // An empty set after normalising means the installed signer is unknown. The APK is
        // rejected rather than matched against nothing.
        if (installedCerts.isEmpty()) {
            return Decision.Rejected("No se pudo verificar el certificado instalado actual")
        }
        if (downloadedCertSha256 !in installedCerts) {
            return Decision.Rejected("Certificado del APK no coincide con la app instalada")
        }

        val isProdPackage = isProductionPackage(pkg)
        // Production names must also carry the production certificate. Names ending in ".dev" only
        // need to match the installed signer.
        if (isProdPackage) {
            val expected = prodCertSha256.trim().lowercase()
            if (downloadedCertSha256 != expected) {
                return Decision.Rejected(
                    "Certificado de producción inválido en APK"
                )
            }
        }

        RandomAccessFile(file, "r").use { raf ->
            val manifest = ApkUtils.readManifest(FileChannelSource(raf.channel))
            // Each read takes its own slice so that one read's position does not affect the next.
            val downloadedInfo = ApkUtils.packageName(manifest.slice())
            check(downloadedInfo == pkg) {
                "El APK descargado no corresponde a $pkg"
            }

            if (isProdPackage) {
                check(!ApkUtils.isDebuggable(manifest.slice())) {
                    "APK depurable bloqueado en producción"
                }
            }

            val manifestForVersion = manifest.slice()
            val versionCode = ApkUtils.intAttribute(
                manifestForVersion,
                "manifest",
                android.R.attr.versionCode,
            ).toLong()
            // versionCodeMajor es opcional; si falta se toma 0.
            val versionCodeMajor: Long = try {
                // The same slice was already read for versionCode, so it is rewound before the
                // second lookup.
                manifestForVersion.rewind()
                ApkUtils.intAttribute(
                    manifestForVersion,
                    "manifest",
                    android.R.attr.versionCodeMajor,
                ).toLong()
            } catch (ignored: ManifestFieldMissingException) {
                0L
            }
            // Combines both halves into one Long. With major 1 and versionCode 5 this gives
            // 4294967301.
            val downloadedVersionCode = versionCodeMajor shl 32 or versionCode
            require(downloadedVersionCode > 0) {
                "Código de versión inválido en APK ($downloadedVersionCode)"
            }

            // Se bloquea el downgrade; el mismo versionCode se informa como ya actualizado.
            if (installedVersionCode > 0L) {
                require(downloadedVersionCode >= installedVersionCode) {
                    "Actualización bloqueada: versión anterior " +
                        "($downloadedVersionCode < $installedVersionCode)"
                }
                if (downloadedVersionCode == installedVersionCode) {
                    // Leaves only the use block. Its value becomes the result of the whole try
                    // expression.
                    return@use Decision.AlreadyUpToDate(downloadedVersionCode)
                }
            }

            Decision.Approved(downloadedCertSha256, downloadedVersionCode)
        }
    } catch (error: Throwable) {
        // Every failed require or check ends here, so its message becomes the Rejected reason. Any
        // other exception is rejected too, and nothing escapes as approval.
        Decision.Rejected(error.message ?: "APK inválido o alterado")
    }
    }
}
