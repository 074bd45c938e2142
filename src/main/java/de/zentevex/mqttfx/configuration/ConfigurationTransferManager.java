package de.zentevex.mqttfx.configuration;

import java.util.Set;
import java.util.TreeSet;

/**
 * Transient UI configuration and state manager.
 * <p>
 * Bridges between persistent configuration (Configuration/ConfigurationManager)
 * and runtime UI state that is not persisted to XML, such as expanded messages.
 * </p>
 *
 * <p>
 * Singleton Pattern:
 * </p>
 * <ul>
 * <li>Single instance accessed via {@link #get()}</li>
 * <li>Created lazily on first access</li>
 * </ul>
 *
 * <p>
 * Responsibilities:
 * </p>
 * <ul>
 * <li>Hold the current UI configuration</li>
 * <li>Track which messages are expanded (set of message IDs)</li>
 * </ul>
 *
 * @see Configuration for persistent settings
 * @see ConfigurationManager for XML persistence
 * @see UIConfiguration for persisted UI properties
 */
public class ConfigurationTransferManager {

	/**
	 * Singleton instance.
	 */
	private static ConfigurationTransferManager me;

	/**
	 * Set of message IDs currently expanded in the message list.
	 */
	private final Set<String> expandedMessagesIds;

	/**
	 * Current UI configuration.
	 */
	private UIConfiguration uiConfiguration;

	/**
	 * Private constructor for singleton pattern.
	 * <p>
	 * Initializes empty expanded messages set and new UI configuration.
	 * </p>
	 */
	private ConfigurationTransferManager() {
		// Replaced by ConfigurationManager with the persisted UI configuration. This instance is
		// only a placeholder until then.
		uiConfiguration = new UIConfiguration();
		// A TreeSet keeps IDs sorted and rejects null. contains, add and remove with a null id
		// throw NullPointerException.
		expandedMessagesIds = new TreeSet<>();
	}

	/**
	 * Gets singleton instance.
	 * <p>
	 * Lazily creates instance on first access.
	 * </p>
	 *
	 * @return the singleton ConfigurationTransferManager
	 */
	public static ConfigurationTransferManager get() {
		// The check-then-create is not synchronized. The single-instance guarantee holds only if
		// the first call to get() is not made concurrently.
		if (me == null) {
			me = new ConfigurationTransferManager();
		}
		return me;
	}

	/**
	 * Gets current UI configuration.
	 *
	 * @return the current UI configuration
	 */
	public UIConfiguration getUiConfiguration() {
		return uiConfiguration;
	}

	/**
	 * Updates UI configuration.
	 *
	 * @param uiConfiguration the new UI configuration to apply
	 */
	public void setUiConfiguration(final UIConfiguration uiConfiguration) {
		this.uiConfiguration = uiConfiguration;
	}

	/**
	 * Gets the set of all message IDs that are currently expanded in the UI.
	 *
	 * @return Set of expanded message IDs
	 */
	public Set<String> getExpandedMessagesIds() {
		// Returns the live set, so callers can change expansion state without going through
		// add/remove.
		return expandedMessagesIds;
	}

	/**
	 * Checks if a specific message is currently expanded.
	 *
	 * @param id the message ID to check
	 * @return true if the message is in the expanded set
	 */
	public boolean isMessageExpanded(final String id) {
		return expandedMessagesIds.contains(id);
	}

	/**
	 * Marks a message as expanded.
	 *
	 * @param id the message ID to expand
	 */
	public void addExpandedMessage(final String id) {
		expandedMessagesIds.add(id);
	}

	/**
	 * Marks a message as collapsed.
	 *
	 * @param id the message ID to collapse
	 */
	public void removeExpandedMessage(final String id) {
		expandedMessagesIds.remove(id);
	}

}
