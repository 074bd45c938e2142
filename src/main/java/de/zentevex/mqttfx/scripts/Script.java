/*
 * Single-method callback a loaded script implements, receiving and returning its action.
 */
package de.zentevex.mqttfx.scripts;

@FunctionalInterface
public interface Script {

    public ScriptAction execute(ScriptAction action);

}
