// Stand-in for the ShichimiFX AnimationDude class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.utils;

import javafx.animation.FadeTransition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Stand-in for the ShichimiFX AnimationDude class that no registry serves: only the members this
 * program calls.
 */
public class AnimationDude {

    private AnimationDude() {
    }

    /**
     * Hides the fade node and fades it in while the mouse is over the trigger node, out when the
     * mouse leaves it.
     *
     * @param duration the length of each fade
     * @param fadeNode the node that fades
     * @param trigger the node whose hover starts the fades
     */
    public static void addInOutFadeTransition(Duration duration, Node fadeNode, Node trigger) {
        fadeNode.setOpacity(0);
        FadeTransition fade = new FadeTransition(duration, fadeNode);
        trigger.setOnMouseEntered(event -> {
            fade.stop();
            fade.setFromValue(fadeNode.getOpacity());
            fade.setToValue(1);
            fade.playFromStart();
        });
        trigger.setOnMouseExited(event -> {
            fade.stop();
            fade.setFromValue(fadeNode.getOpacity());
            fade.setToValue(0);
            fade.playFromStart();
        });
    }
}
