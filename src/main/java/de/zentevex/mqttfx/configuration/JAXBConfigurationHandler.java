package de.zentevex.mqttfx.configuration;

import java.io.File;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes the {@link Configuration} as XML.
 */
public class JAXBConfigurationHandler {

    private static final Logger LOGGER = LogManager.getLogger(JAXBConfigurationHandler.class);

    /**
     * One JAXBContext is kept, as it is thread-safe and costly to build. Marshallers and
     * unmarshallers are not thread-safe, so each call creates its own.
     */
    private final JAXBContext jaxbContext;

    public JAXBConfigurationHandler() {
        try {
            jaxbContext = JAXBContext.newInstance(Configuration.class);
        } catch (JAXBException e) {
            throw new IllegalStateException("Cannot create the JAXB context for the configuration", e);
        }
    }

    /**
     * @param file the configuration file
     * @return the configuration read from the file, empty when the file is missing or unreadable
     */
    public Optional<Configuration> load(File file) {
        // A missing file or a directory counts as no configuration, not as an error.
        if (!file.isFile()) {
            LOGGER.info("No configuration file found at " + file);
            return Optional.empty();
        }
        try {
            // Any failure, checked or runtime, is logged and yields empty; a null result also
            // yields empty.
            return Optional.ofNullable((Configuration) jaxbContext.createUnmarshaller().unmarshal(file));
        } catch (JAXBException | RuntimeException e) {
            LOGGER.error("Cannot read configuration file " + file, e);
            return Optional.empty();
        }
    }

    /**
     * Writes the configuration to the file.
     *
     * @param configuration the configuration to write
     * @param file the configuration file
     */
    public void save(Configuration configuration, File file) {
        try {
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(configuration, file);
        } catch (JAXBException e) {
            // Unlike load, a write failure is thrown rather than only logged.
            throw new IllegalStateException("Cannot write configuration file " + file, e);
        }
    }
}
