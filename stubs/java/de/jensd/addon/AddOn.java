// Stand-in for the add-on API's AddOn marker interface that no registry serves.
package de.jensd.addon;

/**
 * Stand-in for the add-on API's AddOn interface that no registry serves: the marker type of
 * every add-on found by {@link AddOnRegistryServiceLoader}.
 */
public interface AddOn {
}
