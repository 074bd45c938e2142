/*
 * Provides Sparkplug B helpers around the Eclipse Tahu library. One shared instance, reached
 * through get(), keeps the two rolling counters behind getSeqNum and getBdSeqNum; every other
 * method keeps no state between calls. The list getters return fixed sets of Tahu enum values as
 * JavaFX observable lists. The string converters turn text into the Java object matching a chosen
 * data type, the demo builders make sample metrics with random values, and sparkplugBAsJSON
 * decodes raw payload bytes with Tahu and renders them as JSON text.
 */
package de.zentevex.mqttfx.util;

import de.zentevex.mqttfx.entities.SparkplugMetric;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.eclipse.tahu.SparkplugException;
import org.eclipse.tahu.message.PayloadDecoder;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.model.MetricDataTypeMap;
import org.eclipse.tahu.util.PayloadUtil;

/**
 * Utility for Sparkplug Specification
 */
public class SparkplugUtil {

	/**
	 * First topic level of every Sparkplug B topic, as fixed by the Sparkplug B specification.
	 */
	public final static String SPARKPLUG_B_NAMESPACE = "spBv1.0";

	/**
	 * Created by the first get() call and then returned to every later caller, so the seq and
	 * bdSeq counters are shared by all code that uses get().
	 */
	private static SparkplugUtil me;

	/**
	 * Each counter holds the next value to hand out; it reaches 256 only between calls and is
	 * reset before use, so callers see only 0 to 255.
	 */
	private int seq = 0;
	private int bdSeq = 0;

	public static final SparkplugUtil get() {
		if (me == null) {
			me = new SparkplugUtil();
		}
		return me;
	}

    /**
     * The instant is the same whatever the offset, so the UTC offset does not change the epoch
     * millisecond stored in the Date.
     */
    public final Date getCurrentTimestamp() {
        final OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        return new Date(now.toInstant().toEpochMilli());
    }

    /**
     * Each call builds a new observable list of 17 entries, so a caller may add or remove items
     * without changing what other callers receive.
     */
    public final ObservableList<PropertyDataType> getPropertyDataTypes() {
        return FXCollections.observableArrayList(
                PropertyDataType.Int8,
                PropertyDataType.Int16,
                PropertyDataType.Int32,
                PropertyDataType.Int64,
                PropertyDataType.UInt8,
                PropertyDataType.UInt16,
                PropertyDataType.UInt32,
                PropertyDataType.UInt64,
                PropertyDataType.Float,
                PropertyDataType.Double,
                PropertyDataType.Boolean,
                PropertyDataType.String,
                PropertyDataType.DateTime,
                PropertyDataType.Text,
                PropertyDataType.PropertySet,
                PropertyDataType.PropertySetList,
                PropertyDataType.Unknown);
    }

    public final ObservableList<MessageType> getMessageTypes() {
        return FXCollections.observableArrayList(
                MessageType.NBIRTH,
                MessageType.NDEATH,
                MessageType.DBIRTH,
                MessageType.DDEATH,
                MessageType.NDATA,
                MessageType.DDATA,
                MessageType.NCMD,
                MessageType.DCMD,
                MessageType.STATE,
                MessageType.DRECORD,
                MessageType.NRECORD
        );
    }

    /**
     * Offers 11 metric types; the unsigned types and DateTime, which stringToSparkplugDataType can
     * still convert, are not among them.
     */
    public final ObservableList<MetricDataType> getMetricDataTypes() {
        return FXCollections.observableArrayList(
                MetricDataType.Int8,
                MetricDataType.Int16,
                MetricDataType.Int32,
                MetricDataType.Int64,
                MetricDataType.Double,
                MetricDataType.Float,
                MetricDataType.String,
                MetricDataType.Text,
                MetricDataType.Boolean,
                MetricDataType.UUID,
                MetricDataType.Unknown);
    }

	/**
	 * Post-increment returns the current value before advancing: after 255 is returned seq is 256,
	 * so the next call resets it to 0 and returns 0, giving the cycle 0, 1, ..., 255, 0.
	 */
	public final long getSeqNum() {
		if (seq == 256) {
			seq = 0;
		}

		return seq++;
	}

	/**
	 * Wraps at 256 like getSeqNum but uses its own counter, so drawing one kind of number never
	 * moves the other.
	 */
	public final long getBdSeqNum() {
		if (bdSeq == 256) {
			bdSeq = 0;
		}

		return bdSeq++;
	}

	/**
	 * Builds a new Int32 metric named Temperature whose value is a random int of either sign,
	 * stored as decimal text, e.g. -42 becomes "-42".
	 */
	public final SparkplugMetric createSparkplugMetric() {
		final Random random = new Random();
		final String value = Integer.toString(random.nextInt());
		return new SparkplugMetric("Temperature", MetricDataType.Int32, value);
	}

    /**
     * Parses value with the Java parser that matches dataType; each unsigned type maps to the next
     * wider signed type so its full unsigned range fits, e.g. UInt8 255 becomes Short 255 and
     * UInt64 becomes a BigInteger. Numeric text that does not fit the type makes the parser throw
     * NumberFormatException, which is not caught here, while Boolean.valueOf yields false for
     * anything but "true" in any case. Types without their own case return the string unchanged.
     */
    public final Object stringToSparkplugDataType(MetricDataType dataType, String value) {
        switch (dataType) {
            case Int8:
                return Byte.parseByte(value);
            case Int16:
                return Short.parseShort(value);
            case Int32:
                return Integer.parseInt(value);
            case Int64:
                return Long.parseLong(value);
            case UInt8:
                return Short.parseShort(value);
            case UInt16:
                return Integer.parseInt(value);
            case UInt32:
                return Long.parseLong(value);
            case UInt64:
                return new BigInteger(value);
            case Float:
                return Float.valueOf(value);
            case Double:
                return Double.valueOf(value);
            case Boolean:
                return Boolean.valueOf(value);
            case String:
                return value;
            case DateTime:
                return LocalDateTime.parse("2018-05-05T11:50:55");
            case Text:
                return value;
            case UUID:
                return value;
            default:
                return value;
        }
    }

    /**
     * Follows the same mapping for property types; with no UUID case here, PropertySet,
     * PropertySetList and Unknown fall to default and come back as the raw string.
     */
    public final Object stringToSparkplugPropertyDataType(PropertyDataType dataType, String value) {
        switch (dataType) {
            case Int8:
                return Byte.parseByte(value);
            case Int16:
                return Short.parseShort(value);
            case Int32:
                return Integer.parseInt(value);
            case Int64:
                return Long.parseLong(value);
            case UInt8:
                return Short.parseShort(value);
            case UInt16:
                return Integer.parseInt(value);
            case UInt32:
                return Long.parseLong(value);
            case UInt64:
                return new BigInteger(value);
            case Float:
                return Float.valueOf(value);
            case Double:
                return Double.valueOf(value);
            case Boolean:
                return Boolean.valueOf(value);
            case String:
                return value;
            case DateTime:
                return LocalDateTime.parse("2018-05-05T11:50:55");
            case Text:
                return value;
            default:
                return value;
        }
    }

	/**
	 * Returns 16 metrics, one for each listed type plus an Int32 carrying engUnit, engHigh and
	 * engLow properties; every call draws new random values.
	 */
	public final List<Metric> createDemoMetrics() throws SparkplugException {
		// The casts to byte and short below keep only the low 8 or 16 bits of a random int, e.g.
		// 300 becomes (byte) 44, so those values still span the full signed range of each type.
		final Random random = new Random();
		final List<Metric> metrics = new ArrayList<Metric>();

        // byte
        metrics.add(new Metric.MetricBuilder("Int8", MetricDataType.Int8, (byte) random.nextInt()).createMetric());

        // short
        metrics.add(new Metric.MetricBuilder("Int16", MetricDataType.Int16, (short) random.nextInt()).createMetric());

        // int
        metrics.add(new Metric.MetricBuilder("Int32", MetricDataType.Int32, Integer.valueOf(random.nextInt())).createMetric());

        // long
        metrics.add(new Metric.MetricBuilder("Int64", MetricDataType.Int64, Long.valueOf(random.nextLong())).createMetric());

        // unsigned byte
        metrics.add(new Metric.MetricBuilder("UInt8", MetricDataType.UInt8, NumberUtils.get().getRandomUInt8()).createMetric());

        // unsigned short
        metrics.add(new Metric.MetricBuilder("UInt16", MetricDataType.UInt16, NumberUtils.get().getRandomUInt16()).createMetric());

        // unsigned int
        metrics.add(new Metric.MetricBuilder("UInt32", MetricDataType.UInt32, NumberUtils.get().getRandomUInt32()).createMetric());

        // unsigned long
        metrics.add(new Metric.MetricBuilder("UInt64", MetricDataType.UInt64, NumberUtils.get().getRandomUInt64()).createMetric());

        // float
        metrics.add(new Metric.MetricBuilder("Float", MetricDataType.Float, Float.valueOf(random.nextFloat())).createMetric());

        // double
        metrics.add(new Metric.MetricBuilder("Double", MetricDataType.Double, Double.valueOf(random.nextDouble())).createMetric());

        // boolean
        metrics.add(new Metric.MetricBuilder("Boolean", MetricDataType.Boolean, Boolean.valueOf(random.nextBoolean())).createMetric());

        // string
        metrics.add(new Metric.MetricBuilder("String", MetricDataType.String, newUUID()).createMetric());

        // datetime
        metrics.add(new Metric.MetricBuilder("DateTime", MetricDataType.DateTime, new Date()).createMetric());

        // text
        metrics.add(new Metric.MetricBuilder("Text", MetricDataType.Text, newUUID()).createMetric());

        // uuid
        metrics.add(new Metric.MetricBuilder("UUID", MetricDataType.UUID, newUUID()).createMetric());

		// int with properties
        metrics.add(new Metric.MetricBuilder("IntWithProps", MetricDataType.Int32, Integer.valueOf(random.nextInt())).properties(
				new PropertySet.PropertySetBuilder().addProperty("engUnit", new PropertyValue(PropertyDataType.String, "My Units"))
						.addProperty("engHigh", new PropertyValue(PropertyDataType.Int32, Integer.valueOf(Integer.MAX_VALUE)))
						.addProperty("engLow", new PropertyValue(PropertyDataType.Int32, Integer.valueOf(Integer.MIN_VALUE)))
						.createPropertySet())
				.createMetric());

		// The list keeps the order of the additions above, so it starts with Int8 and ends with
		// IntWithProps.
		return metrics;
	}

    /**
     * Returns a random UUID in its 36-character text form, giving a fresh value to the String,
     * Text and UUID demo metrics.
     */
    public String newUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Converts a byte array of a sparkplug b payload into a json string
     * @param sparkplugBPayload a sparkplug b payload
     */
    public String sparkplugBAsJSON(byte[] sparkplugBPayload) {
        // Both paths below overwrite this text: success stores the JSON, and any exception from
        // decoding or conversion stores the error marker followed by the exception message, so no
        // exception leaves this method.
        String convertedPayload = "*** NOT YET CONVERTED ***";
        try {
            PayloadDecoder<SparkplugBPayload> decoder = new SparkplugBPayloadDecoder();
            SparkplugBPayload sparkplugPayload = decoder.buildFromByteArray(sparkplugBPayload, new MetricDataTypeMap());
            convertedPayload = PayloadUtil.toJsonString(sparkplugPayload);
        } catch (Exception e) {
            convertedPayload = "*** DECODING ERROR ***" + e.getMessage();
        }
        return convertedPayload;
    }

}
