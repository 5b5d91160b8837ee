/*
 * Wraps apksig to pull the binary manifest out of an APK source and read its package name, its
 * debuggable flag or one integer attribute. readManifest must run first, because the other methods
 * take the ByteBuffer it returns.
 */
package unnamed;

import com.android.apksig.internal.apk.AndroidBinXmlParser;

import java.nio.ByteBuffer;

/**
 * Reads an APK's binary AndroidManifest.xml through apksig.
 */
public final class ApkUtils {
    private ApkUtils() {
    }

    public static ByteBuffer readManifest(FileChannelSource source) throws Exception {
        return com.android.apksig.apk.ApkUtils.getAndroidManifest(source.dataSource);
    }

    public static String packageName(ByteBuffer manifest) throws Exception {
        return com.android.apksig.apk.ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest);
    }

    public static boolean isDebuggable(ByteBuffer manifest) throws Exception {
        return com.android.apksig.apk.ApkUtils.getDebuggableFromBinaryAndroidManifest(manifest);
    }

    /**
     * The integer value of the attribute with the given resource id on the first element of that
     * name.
     */
    public static int intAttribute(ByteBuffer manifest, String element, int attributeId) throws Exception {
        AndroidBinXmlParser parser = new AndroidBinXmlParser(manifest);
        // Walks the parser events to the end of the document and skips everything except start
        // tags named element.
        for (int event = parser.getEventType(); event != AndroidBinXmlParser.EVENT_END_DOCUMENT; event = parser.next()) {
            if (event != AndroidBinXmlParser.EVENT_START_ELEMENT || !element.equals(parser.getName())) {
                continue;
            }
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if (parser.getAttributeNameResourceId(i) == attributeId) {
                    return parser.getAttributeIntValue(i);
                }
            }
            // Only the first element with that name is searched; if it lacks the attribute, the
            // loop stops and does not try later elements.
            break;
        }
        // Reached when no element has that name and also when the first one lacks the attribute;
        // the id is written in hex, so 255 appears as 0xff.
        throw new ManifestFieldMissingException(element + " sin atributo 0x" + Integer.toHexString(attributeId));
    }
}
