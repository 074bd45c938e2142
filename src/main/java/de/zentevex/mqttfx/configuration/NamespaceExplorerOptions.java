/*
 * Holds the namespace explorer's last custom topic filter for a connection profile. JAXB writes it
 * as its only element. Copying, equality and hashing use that one field.
 */
package de.zentevex.mqttfx.configuration;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlType;

/**
 * Namespace explorer settings of a connection profile.
 */
@XmlType(propOrder = {"lastCustomTopicFilter"})
public class NamespaceExplorerOptions implements Serializable {

    // "#" is the MQTT wildcard that matches every topic, so a new profile starts by showing
    // everything.
    private String lastCustomTopicFilter = "#";

    public static NamespaceExplorerOptions create() {
        return new NamespaceExplorerOptions();
    }

    // The copy shares the immutable String, so setting the filter on one object leaves the other
    // unchanged.
    public NamespaceExplorerOptions dublicate() {
        NamespaceExplorerOptions options = new NamespaceExplorerOptions();
        options.setLastCustomTopicFilter(getLastCustomTopicFilter());
        return options;
    }

    public String getLastCustomTopicFilter() {
        return lastCustomTopicFilter;
    }

    public void setLastCustomTopicFilter(String lastCustomTopicFilter) {
        this.lastCustomTopicFilter = lastCustomTopicFilter;
    }

    @Override
    public boolean equals(Object otherObject) {
        // A null argument fails the instanceof check and gives false; two null filters count as
        // equal.
        return otherObject instanceof NamespaceExplorerOptions
                && Objects.equals(lastCustomTopicFilter, ((NamespaceExplorerOptions) otherObject).lastCustomTopicFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(lastCustomTopicFilter);
    }
}
