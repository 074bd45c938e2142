/*
 * Switch Fountain Test
 *
 * Switches the garden fountain of the "local broker" profile on and off a few times.
 * Names bound by the program:
 *   mqttManager - publish(topic, payload[, qos[, retained]]), subscribe(topic[, qos]), unsubscribe(topic)
 *   output      - print(text) writes a line to the scripts console
 *   logger      - the application log (info, warn, error)
 *   action      - this script's action: sleep(ms), setExitCodeOk(), setResultText(text)
 * The program calls the function execute(action).
 */
var TOPIC = "home/garden/fountain";
var SWITCH_COUNT = 3;
var PAUSE_MS = 500;

function switchFountain(state) {
    output.print("Fountain " + state);
    mqttManager.publish(TOPIC, state);
}

function execute(action) {
    output.print("Switch fountain test on topic " + TOPIC);
    for (var i = 1; i <= SWITCH_COUNT; i++) {
        switchFountain("ON");
        action.sleep(PAUSE_MS);
        switchFountain("OFF");
        action.sleep(PAUSE_MS);
    }
    output.print("Switch fountain test done");
    action.setResultText("Fountain switched " + SWITCH_COUNT + " times");
    action.setExitCodeOk();
    return action;
}
