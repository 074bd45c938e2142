// Part of the stand-in for the add-on API that no registry serves: the built-in decoder "plain_text_decoder".
package de.jensd.addon.decoder.builtin;

import de.jensd.addon.decoder.AbstractPayloadDecoder;
import de.jensd.addon.decoder.utils.ContentType;

import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the add-on API that no registry serves: the default decoder
 * ("plain_text_decoder"), which reads the payload as UTF-8 text.
 */
public class PlainTextPayloadDecoder extends AbstractPayloadDecoder {

    public PlainTextPayloadDecoder() {
        super("plain_text_decoder", "Plain Text", "1.0.0", "Shows the payload as UTF-8 text.",
                ContentType.PLAIN_TEXT.getMimeType());
    }

    @Override
    public String decode(byte[] payload) {
        return new String(payload, StandardCharsets.UTF_8);
    }
}
