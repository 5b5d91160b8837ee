package unnamed;

/**
 * An attribute asked of an APK's manifest is not there.
 */
public final class ManifestFieldMissingException extends Exception {
    public ManifestFieldMissingException(String message) {
        super(message);
    }
}
