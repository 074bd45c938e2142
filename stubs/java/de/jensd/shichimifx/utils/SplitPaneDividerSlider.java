// Stand-in for the ShichimiFX SplitPaneDividerSlider class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.utils;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Stand-in for the ShichimiFX SplitPaneDividerSlider class that no registry serves: only the
 * members this program calls. Slides a split pane divider to hide or show the content on one side
 * of it (the aim content).
 */
public class SplitPaneDividerSlider {

    /** The side the divider slides to when the aim content is hidden. */
    public enum Direction {
        /** Hides the content left of the divider. */
        LEFT
    }

    private static final Duration SLIDE_DURATION = Duration.millis(250);
    private static final double FALLBACK_POSITION = 0.25;

    private final SplitPane.Divider divider;
    private final Node aimContent;
    private final Timeline timeline = new Timeline();
    private double visiblePosition;

    /**
     * @param splitPane the split pane
     * @param dividerIndex the index of the divider
     * @param direction the side of the aim content
     */
    public SplitPaneDividerSlider(SplitPane splitPane, int dividerIndex, Direction direction) {
        this.divider = splitPane.getDividers().get(dividerIndex);
        this.aimContent = splitPane.getItems().get(dividerIndex);
        // The split pane keeps a divider off the content's minimum size, so the content must be
        // allowed to shrink to nothing.
        if (aimContent instanceof Region) {
            ((Region) aimContent).setMinWidth(0);
        }
        visiblePosition = divider.getPosition() > 0 ? divider.getPosition() : FALLBACK_POSITION;
    }

    /**
     * Slides the divider so that the aim content shows (back at its last position) or hides.
     *
     * @param visible whether the aim content shows
     */
    public void setAimContentVisible(boolean visible) {
        timeline.stop();
        if (!visible && divider.getPosition() > 0) {
            visiblePosition = divider.getPosition();
        }
        if (visible) {
            aimContent.setVisible(true);
        }
        double target = visible ? visiblePosition : 0;
        timeline.getKeyFrames().setAll(new KeyFrame(SLIDE_DURATION, new KeyValue(divider.positionProperty(), target)));
        timeline.setOnFinished(event -> aimContent.setVisible(visible));
        timeline.playFromStart();
    }
}
