/*
 * Rebuilds a SparkplugEoN from the JSON tree in a single pass that nests payloads, then metrics,
 * then each metric's optional metaData and properties. At each level it creates an entity, fills
 * it from the child node's fields, and appends it to the parent's list. The payload and metric
 * lists are observable lists built with each element type's extractor, so list listeners are also
 * told when an element's properties change. Only "payloads", "metrics", "metaData" and
 * "properties" are null-checked; every other field is dereferenced directly and must be present,
 * or a NullPointerException results.
 */
package de.zentevex.mqttfx.exchange;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zentevex.mqttfx.entities.SparkplugEoN;
import de.zentevex.mqttfx.entities.SparkplugMetaData;
import de.zentevex.mqttfx.entities.SparkplugMetric;
import de.zentevex.mqttfx.entities.SparkplugPayload;
import de.zentevex.mqttfx.entities.SparkplugProperty;

import java.io.IOException;
import java.util.Iterator;

import javafx.collections.FXCollections;

import org.eclipse.tahu.SparkplugParsingException;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;

public class SparkplugEoNDeserializer extends JsonDeserializer<SparkplugEoN> {

    @Override
    public SparkplugEoN deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
        SparkplugEoN sparkplugEoN = new SparkplugEoN();
        // The cast assumes the parser was created by an ObjectMapper, which is the usual case for
        // a deserializer registered on a mapper; any other codec throws ClassCastException.
        final ObjectMapper objectMapper = (ObjectMapper) parser.getCodec();
        final JsonNode node = objectMapper.readTree(parser);
        sparkplugEoN.setName(node.get("name").asText());
        sparkplugEoN.setGroupId(node.get("groupId").asText());
        sparkplugEoN.setEdgeNodeId(node.get("edgeNodeId").asText());
        sparkplugEoN.setDeviceId(node.get("deviceId").asText());
        // The list is set before the "payloads" check, so getPayloads() returns an empty list
        // rather than null when the array is missing.
        sparkplugEoN.setPayloads(FXCollections.observableArrayList(SparkplugPayload.extractor()));
        JsonNode payloadChildNodes = node.get("payloads");
        if (payloadChildNodes != null) {
            final Iterator<JsonNode> i = payloadChildNodes.iterator();
            while (i.hasNext()) {
                JsonNode payloadChildNode = i.next();
                SparkplugPayload sparkplugPayload = new SparkplugPayload();
                sparkplugPayload.setName(payloadChildNode.get("name").asText());
                // The timestamp stays as the raw JSON text and is not parsed into a date here.
                sparkplugPayload.setTimestamp(payloadChildNode.get("timestamp").asText());
                sparkplugPayload.setDateTimeOnPublish(payloadChildNode.get("dateTimeOnPublish").asBoolean());
                sparkplugPayload.setUUID(payloadChildNode.get("uuid").asText());
                try {
                    // deserialize may only throw IOException, so the checked parsing exception
                    // from an unknown message type is wrapped unchecked and aborts the whole read.
                    sparkplugPayload.setMessageType(MessageType.parseMessageType(payloadChildNode.get("messageType").asText()));
                } catch (SparkplugParsingException e) {
                    throw new RuntimeException(e);
                }
                // For a JSON string, Jackson's binaryValue decodes Base64 with its default
                // variant; for node types that hold no binary data it returns null, and the body
                // ends up null.
                sparkplugPayload.setBody(payloadChildNode.get("body").binaryValue());
                // The payload joins the list before its metrics list exists, so a listener on
                // payloads briefly sees it without metrics.
                sparkplugEoN.getPayloads().add(sparkplugPayload);
                sparkplugPayload.setMetrics(FXCollections.observableArrayList(SparkplugMetric.extractor()));
                JsonNode metricChildNodes = payloadChildNode.get("metrics");
                if (metricChildNodes != null) {
                    final Iterator<JsonNode> j = metricChildNodes.iterator();
                    while (j.hasNext()) {
                        JsonNode metricChildNode = j.next();
                        SparkplugMetric sparkplugMetric = new SparkplugMetric();
                        sparkplugMetric.setName(metricChildNode.get("name").asText());
                        sparkplugMetric.setTimestamp(metricChildNode.get("timestamp").asText());
                        // valueOf needs the exact enum constant name; any other text throws
                        // IllegalArgumentException.
                        sparkplugMetric.setDataType(MetricDataType.valueOf(metricChildNode.get("dataType").asText()));
                        sparkplugMetric.setValue(metricChildNode.get("value").asText());
                        sparkplugMetric.setDateTimeOnPublish(metricChildNode.get("dateTimeOnPublish").asBoolean());
                        sparkplugMetric.setIsTransient(metricChildNode.get("isTransient").asBoolean());
                        sparkplugMetric.setIsHistorical(metricChildNode.get("isHistorical").asBoolean());
                        sparkplugMetric.setIsNull(metricChildNode.get("isNull").asBoolean());
                        // asLong converts numeric text such as "12" to 12 and yields 0 for
                        // non-numeric values.
                        sparkplugMetric.setAlias(metricChildNode.get("alias").asLong());
                        JsonNode metaDataChildNode = metricChildNode.get("metaData");
                        if (metaDataChildNode != null) {
                            SparkplugMetaData sparkplugMetaData = new SparkplugMetaData();
                            // textValue, unlike asText, returns null when description is JSON null
                            // or a number, so the description can be null.
                            sparkplugMetaData.setDescription(metaDataChildNode.get("description").textValue());
                            sparkplugMetric.setMetaData(sparkplugMetaData);
                        }
                        JsonNode propertiesChildNodes = metricChildNode.get("properties");
                        if (propertiesChildNodes != null) {
                            final Iterator<JsonNode> k = propertiesChildNodes.iterator();
                            while (k.hasNext()) {
                                JsonNode propertiesChildNode = k.next();
                                SparkplugProperty property = new SparkplugProperty();
                                property.setName(propertiesChildNode.get("name").asText());
                                property.setDataType(PropertyDataType.valueOf(propertiesChildNode.get("dataType").asText()));
                                property.setValue(propertiesChildNode.get("value").asText());
                                sparkplugMetric.getProperties().add(property);
                            }
                        }
                        // The metric is appended only after its metadata and properties are
                        // filled, unlike the payload above.
                        sparkplugPayload.getMetrics().add(sparkplugMetric);
                    }

                }
            }

        }
        return sparkplugEoN;
    }
}
