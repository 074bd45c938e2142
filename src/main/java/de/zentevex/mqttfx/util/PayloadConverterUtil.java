package de.zentevex.mqttfx.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zentevex.mqttfx.entities.Message;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Converts payloads to text for display and for saving: plain UTF-8 text, pretty-printed JSON,
 * Base64 and hex.
 */
public class PayloadConverterUtil {

    /**
     * Trailing tokens make the read fail, so "1 2" or "{} x" are not JSON, rather than being read
     * as their first value.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /**
     * Number of bytes per line in the hex output.
     */
    private static final int HEX_BYTES_PER_LINE = 16;

    private PayloadConverterUtil() {
    }

    /**
     * @param payload the payload bytes
     * @return the payload decoded as UTF-8
     */
    public static String getPayloadAsString(byte[] payload) {
        // Bytes that are not valid UTF-8 become replacement characters; decoding never fails.
        return new String(payload, StandardCharsets.UTF_8);
    }

    public static String getPayloadAsString(Message message) {
        return getPayloadAsString(message.getPayload());
    }

    /**
     * @param text any text
     * @return the text pretty-printed when it is valid JSON, otherwise the text unchanged
     */
    public static String getPayloadAsJSONFormatted(String text) {
        JsonNode node = readJson(text);
        if (node == null) {
            return text;
        }
        try {
            // e.g. {"a":1} becomes three lines: "{", then "  "a" : 1", then "}".
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
        } catch (JsonProcessingException e) {
            return text;
        }
    }

    public static String getPayloadAsJSONFormatted(byte[] payload) {
        return getPayloadAsJSONFormatted(getPayloadAsString(payload));
    }

    public static String getPayloadAsJSONFormatted(Message message) {
        return getPayloadAsJSONFormatted(message.getPayload());
    }

    /**
     * @param payload the payload bytes
     * @return the payload in standard Base64
     */
    public static String getPayloadAsBase64(byte[] payload) {
        return Base64.getEncoder().encodeToString(payload);
    }

    /**
     * @param payload the payload bytes
     * @return the bytes as upper-case hex pairs separated by spaces, 16 bytes per line
     */
    public static String getPayloadAsHexFormatted(byte[] payload) {
        // Three characters per byte: two hex digits and a separator.
        StringBuilder sb = new StringBuilder(payload.length * 3);
        for (int i = 0; i < payload.length; i++) {
            if (i > 0) {
                // A separator comes before every byte but the first: 17 bytes give 16 on the first
                // line and 1 on the second, with no trailing space. An empty payload gives empty
                // text.
                sb.append(i % HEX_BYTES_PER_LINE == 0 ? System.lineSeparator() : " ");
            }
            // A negative byte prints as its unsigned value, e.g. -1 gives "FF".
            sb.append(String.format("%02X", payload[i]));
        }
        return sb.toString();
    }

    /**
     * @param text any text
     * @return true when the whole text is one JSON value
     */
    public static boolean isValidJSON(String text) {
        return readJson(text) != null;
    }

    /**
     * Decodes the remaining bytes of the buffer as UTF-8 without moving its position.
     *
     * @param buffer the buffer, e.g. MQTT 5 correlation data
     * @return the decoded text
     */
    public static String byteBufferToString(ByteBuffer buffer) {
        return StandardCharsets.UTF_8.decode(buffer.duplicate()).toString();
    }

    /**
     * @return the parsed JSON, or null when the text is empty or not valid JSON
     */
    private static JsonNode readJson(String text) {
        try {
            JsonNode node = MAPPER.readTree(text);
            // Empty or blank text yields null or a missing node rather than an error; both count
            // as not JSON.
            return node == null || node.isMissingNode() ? null : node;
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
