/*
 * Gathers every PayloadDecoder addon found in the addon directory into one observable list when
 * the registry is built. It then answers lookups by id or content type, falling back to the
 * decoder whose id is plain_text_decoder.
 */
package de.zentevex.mqttfx.addon.payload.decoders;

import de.jensd.addon.AddOnRegistryServiceLoader;
import de.jensd.addon.decoder.PayloadDecoder;
import de.zentevex.mqttfx.addon.payload.AddonManager;

import jakarta.inject.Singleton;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class PayloadDecodersRegistry {
	public static final String DEFAULT_PAYLOAD_DECODER_ID = "plain_text_decoder";

	private static final Logger LOGGER = LogManager.getLogger(PayloadDecodersRegistry.class);

	private ObservableList<PayloadDecoder> payloadConverters;
	
	public PayloadDecodersRegistry() {
		init();
	}

	private void init() {
		// Set before the loader is created, so the property already holds AddonManager's addon
		// directory while decoders are searched for.
		System.setProperty("de.jensd.addon.lookupPath", AddonManager.get().getAddonLookupPath());
		AddOnRegistryServiceLoader extensionRegistry = new AddOnRegistryServiceLoader();

		LOGGER.info("Searching for de.jensd.addon.decoder.PayloadDecoder implementations");
		List<PayloadDecoder> converters = extensionRegistry.getAddOns(PayloadDecoder.class);		

		getPayloadConverters().addAll(converters);
		LOGGER.info("Added " + converters.size() + " payload decoders");
	}
	
	/**
	 * The list is created on the first call, which init makes, and every later call returns that
	 * same list.
	 */
	public ObservableList<PayloadDecoder> getPayloadConverters() {
		if (payloadConverters == null) {
			payloadConverters = FXCollections.observableArrayList();
		}
		return payloadConverters;
	}
	
	public PayloadDecoder getDefaultPayloadDecoder() {
		// Optional.get throws NoSuchElementException when no loaded decoder has the default id,
		// and both fallbacks below depend on this lookup.
		return getPayloadConverters().stream().filter(c -> c.getId().equals(DEFAULT_PAYLOAD_DECODER_ID)).findFirst().get();
	}

	public PayloadDecoder getPayloadDecoderById(String id) {
		// An unknown id falls back to the default decoder, looked up only when there is no match.
		return getPayloadConverters().stream().filter(c -> c.getId().equals(id)).findFirst().orElseGet(this::getDefaultPayloadDecoder);
	}
	
	/**
	 * Takes the first decoder whose content type equals the argument exactly; a null or unmatched
	 * type falls back to the default decoder.
	 */
	public PayloadDecoder getPayloadDecoderByMimeType(String mimetype) {
		return getPayloadConverters().stream().filter(c -> c.getContentType().equals(mimetype)).findFirst().orElseGet(this::getDefaultPayloadDecoder);
	}
}
