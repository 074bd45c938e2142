// Part of the stand-in for the add-on API that no registry serves: the built-in decoder "sparkplug_tahu_decoder_pretty_format".
package de.jensd.addon.decoder.builtin;

import de.jensd.addon.decoder.AbstractPayloadDecoder;
import de.jensd.addon.decoder.utils.ContentType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.model.MetricDataTypeMap;
import org.eclipse.tahu.util.PayloadUtil;

/**
 * Part of the stand-in for the add-on API that no registry serves: the decoder
 * "sparkplug_tahu_decoder_pretty_format", which decodes a Sparkplug B payload with Eclipse Tahu
 * and shows it as Tahu's own JSON. A payload that is not Sparkplug B gives an error text.
 */
public class SparkplugTahuPayloadDecoder extends AbstractPayloadDecoder {

    private static final Logger LOGGER = LogManager.getLogger(SparkplugTahuPayloadDecoder.class);

    public SparkplugTahuPayloadDecoder() {
        this("sparkplug_tahu_decoder_pretty_format", "Sparkplug B (Tahu JSON)",
                "Decodes a Sparkplug B payload with Eclipse Tahu into Tahu's JSON.");
    }

    protected SparkplugTahuPayloadDecoder(String id, String name, String description) {
        super(id, name, "1.0.0", description, ContentType.PROTOBUF.getMimeType());
    }

    @Override
    public String decode(byte[] payload) {
        try {
            return toJson(new SparkplugBPayloadDecoder().buildFromByteArray(payload, new MetricDataTypeMap()));
        } catch (Exception e) {
            LOGGER.debug("Not a Sparkplug B payload: " + e);
            return "*** Not a Sparkplug B payload ***\n\n" + e.getMessage();
        }
    }

    /**
     * @param payload the decoded payload
     * @return the payload as JSON
     * @throws Exception when the payload cannot be written as JSON
     */
    protected String toJson(SparkplugBPayload payload) throws Exception {
        return PayloadUtil.toJsonString(payload);
    }
}
