package de.zentevex.mqttfx.util;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.model.MetricDataTypeMap;

/**
 * Defensive inspection of a Sparkplug B payload: reads the {@code is-historical} flag, the
 * sequence number and the payload timestamp.
 */
public class SparkplugPayloadInspector {

    private static final Logger LOGGER = LogManager.getLogger(SparkplugPayloadInspector.class);

    /** Result of inspecting a Sparkplug B payload. */
    public record InspectionResult(boolean hasHistoricalMetrics, Long seq, Long payloadTimestamp) {
    }

    /**
     * Shared result for empty or undecodable input: no historical flag, and seq and timestamp are
     * both null.
     */
    private static final InspectionResult NOT_DECODABLE = new InspectionResult(false, null, null);

    private SparkplugPayloadInspector() {
    }

    /**
     * Inspects a payload. Never throws: a payload that is not a decodable Sparkplug B message (e.g.
     * JSON or plain text) yields a result with no historical flag, no sequence number and no
     * timestamp.
     *
     * @param payload the raw message body, may be {@code null} or empty
     * @return the inspection result
     */
    public static InspectionResult inspect(byte[] payload) {
        // Null or empty input returns before the decoder is built, so no exception is thrown or
        // logged for it.
        if (payload == null || payload.length == 0) {
            return NOT_DECODABLE;
        }
        try {
            // Any decoder failure, including on JSON or plain text, ends in the catch below rather
            // than reaching the caller.
            SparkplugBPayload spPayload = new SparkplugBPayloadDecoder().buildFromByteArray(payload, new MetricDataTypeMap());
            boolean historical = false;
            if (spPayload.getMetrics() != null) {
                for (Metric metric : spPayload.getMetrics()) {
                    // A null flag counts as not historical; one historical metric is enough to
                    // stop the scan.
                    if (Boolean.TRUE.equals(metric.getIsHistorical())) {
                        historical = true;
                        break;
                    }
                }
            }
            // A missing payload timestamp gives null rather than zero, so callers can tell it was
            // absent.
            Long timestamp = spPayload.getTimestamp() == null ? null : spPayload.getTimestamp().getTime();
            return new InspectionResult(historical, spPayload.getSeq(), timestamp);
        } catch (Exception e) {
            // Logged at debug only, since non-Sparkplug payloads are an expected case.
            LOGGER.debug("Payload is not a decodable Sparkplug B payload: {}", e.getMessage());
            return NOT_DECODABLE;
        }
    }
}
