// Stand-in for the add-on API's PayloadDecoder interface that no registry serves: only the members this program calls.
package de.jensd.addon.decoder;

import de.jensd.addon.AddOn;

/**
 * Stand-in for the add-on API's PayloadDecoder interface that no registry serves: an add-on that
 * turns a message payload into readable text. Implementations are registered as services in
 * META-INF/services/de.jensd.addon.decoder.PayloadDecoder.
 */
public interface PayloadDecoder extends AddOn {

    /**
     * @return the id the program looks the decoder up by
     */
    String getId();

    /**
     * @return the name shown to the user
     */
    String getName();

    String getVersion();

    String getDescription();

    /**
     * @return the MIME type of the payloads the decoder reads
     */
    String getContentType();

    /**
     * @param payload the payload bytes
     * @return the payload as readable text
     */
    String decode(byte[] payload);
}
