// Part of the stand-in for the add-on API that no registry serves: base class of the built-in payload decoders.
package de.jensd.addon.decoder;

/**
 * Part of the stand-in for the add-on API that no registry serves: the descriptive properties
 * shared by the built-in payload decoders. The name is also the display text.
 */
public abstract class AbstractPayloadDecoder implements PayloadDecoder {

    private final String id;
    private final String name;
    private final String version;
    private final String description;
    private final String contentType;

    protected AbstractPayloadDecoder(String id, String name, String version, String description, String contentType) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.description = description;
        this.contentType = contentType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        return name;
    }
}
