/*
 * Static helpers that each wrap a single platform call: reading from a MediaParser input reader,
 * narrowing an object to that reader type, and creating notification and WebView
 * tracing-configuration builders.
 */
package androidx.webkit.internal;

import android.app.Notification;
import android.content.Context;
import android.media.MediaParser.InputReader;
import android.webkit.TracingConfig;

public final class PlatformCallHelpers {
    /**
     * The buffer, offset and length go straight to the reader, and its result comes back
     * unchanged.
     */
    public static int readBytes(InputReader inputReader, byte[] buffer, int offset, int readLength) throws java.io.IOException {
        return inputReader.read(buffer, offset, readLength);
    }

    public static long getReaderLength(InputReader inputReader) {
        return inputReader.getLength();
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * A null argument passes through as null, while any other object that is not an InputReader
     * throws ClassCastException.
     */
    public static InputReader castToInputReader(Object object) {
        return (InputReader) object;
    }

    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    // Intentionally empty.
    public static void noOp() {
    }
}
