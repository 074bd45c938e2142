// Part of the stand-in for the add-on API that no registry serves: the built-in decoder "sparkplug_decoder_pretty_format".
package de.jensd.addon.decoder.builtin;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.tahu.message.model.SparkplugBPayload;

/**
 * Part of the stand-in for the add-on API that no registry serves: the decoder
 * "sparkplug_decoder_pretty_format", which decodes a Sparkplug B payload with Eclipse Tahu and
 * shows it as indented JSON.
 */
public class SparkplugPrettyPayloadDecoder extends SparkplugTahuPayloadDecoder {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public SparkplugPrettyPayloadDecoder() {
        super("sparkplug_decoder_pretty_format", "Sparkplug B (pretty JSON)",
                "Decodes a Sparkplug B payload with Eclipse Tahu into indented JSON.");
    }

    @Override
    protected String toJson(SparkplugBPayload payload) throws Exception {
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(payload);
    }
}
