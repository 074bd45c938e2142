// Stand-in for the add-on API's ContentType enum that no registry serves: only the members this program calls.
package de.jensd.addon.decoder.utils;

/**
 * Stand-in for the add-on API's ContentType enum that no registry serves: the MIME types of the
 * payload decoders.
 */
public enum ContentType {
    /** UTF-8 text. */
    PLAIN_TEXT("text/plain"),
    /** Protocol Buffers, e.g. Sparkplug B payloads. */
    PROTOBUF("application/x-protobuf");

    private final String mimeType;

    ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
