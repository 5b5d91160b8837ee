// Stand-in for the Flutter embedding's StandardMethodCodec. The stand-in messenger hands values
// on as they are, so the codec only names the encoding a channel asks for.
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }
}
