// Stand-in for the ShichimiFX Indicator control that no registry serves: only the members this program calls.
package de.jensd.shichimifx.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * Stand-in for the ShichimiFX Indicator control that no registry serves: only the members this
 * program calls. A round lamp that is green for PASS, red for FAIL and grey for INDETERMINDED.
 */
public class Indicator extends Region {

    /** The state shown by the indicator. */
    public enum Result {
        PASS, FAIL, INDETERMINDED
    }

    private final Circle lamp = new Circle();
    private final ObjectProperty<Result> result = new SimpleObjectProperty<>(this, "result", Result.INDETERMINDED);
    private final BooleanProperty pass = new SimpleBooleanProperty(this, "pass");

    /**
     * Creates an indicator showing INDETERMINDED.
     */
    public Indicator() {
        getStyleClass().add("indicator");
        lamp.setStroke(Color.gray(0.35));
        getChildren().add(lamp);
        result.addListener((observable, oldValue, newValue) -> updateLamp());
        pass.addListener((observable, oldValue, newValue) -> setResult(newValue ? Result.PASS : Result.FAIL));
        updateLamp();
    }

    public void setResult(Result result) {
        this.result.set(result);
    }

    /**
     * True sets PASS, false sets FAIL.
     *
     * @return the pass property
     */
    public BooleanProperty passProperty() {
        return pass;
    }

    private void updateLamp() {
        Result r = result.get();
        lamp.setFill(r == Result.PASS ? Color.LIMEGREEN : r == Result.FAIL ? Color.RED : Color.LIGHTGRAY);
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth() - snappedLeftInset() - snappedRightInset();
        double height = getHeight() - snappedTopInset() - snappedBottomInset();
        lamp.setRadius(Math.max(0, Math.min(width, height) / 2 - 1));
        lamp.setCenterX(snappedLeftInset() + width / 2);
        lamp.setCenterY(snappedTopInset() + height / 2);
    }
}
