package de.zentevex.mqttfx.util;

import javafx.scene.control.TreeItem;

/**
 * Helpers for tree views.
 */
public class TreeViewUtil {

    private TreeViewUtil() {
    }

    /**
     * Expands the given item and all of its descendants. Leaves are left as they are.
     *
     * @param item the root of the branch to expand
     * @param <T>  the value type of the tree items
     */
    public static <T> void expandAll(TreeItem<T> item) {
        // Ends the recursion; a leaf is never marked expanded.
        if (item.isLeaf()) {
            return;
        }
        item.setExpanded(true);
        // Depth first, using one stack frame per tree level.
        for (TreeItem<T> child : item.getChildren()) {
            expandAll(child);
        }
    }
}
