package unnamed;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Verifies an APK's signatures with apksig for devices from minSdkVersion up.
 */
public final class ApkSignatureReader {
    public final File file;
    public final int minSdkVersion;

    public ApkSignatureReader(File file, int minSdkVersion) {
        this.file = file;
        this.minSdkVersion = minSdkVersion;
    }

    public final Result read(FileChannelSource source) throws Exception {
        ApkVerifier.Result result = new ApkVerifier.Builder(source.dataSource)
                .setMinCheckedPlatformVersion(this.minSdkVersion)
                .build()
                .verify();
        return new Result(result);
    }

    /**
     * verified: every signature checked out; complete: the APK is signed whole with scheme v2 or
     * v3, not only per entry.
     */
    public static final class Result {
        public final boolean verified;
        public final boolean complete;
        public final List<X509Certificate> signers;
        private final ApkVerifier.Result result;

        Result(ApkVerifier.Result result) {
            this.result = result;
            this.verified = result.isVerified();
            this.complete = result.isVerifiedUsingV2Scheme() || result.isVerifiedUsingV3Scheme();
            this.signers = result.getSignerCertificates();
        }

        public final List<ApkVerifier.IssueWithParams> errors() {
            return this.result.getErrors();
        }
    }
}
