package de.zentevex.mqttfx.ui.logviewer;

import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.controls.OutputConsole;
import de.zentevex.mqttfx.util.ConsoleStream;

import java.nio.charset.Charset;

import javafx.fxml.FXML;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Shows the application's own log output in the console area.
 */
public class LogViewerController extends VBox {
    private final static Logger LOGGER = LogManager.getLogger(LogViewerController.class);

    private OutputConsole outputConsole;
    private ConsoleStream consoleStream;

    @FXML
    private VBox rootPane;

    /**
     * Called by FXML after injection; sets up the console and attaches a log appender to it.
     */
    public void initialize() {
        // The console is created in code and appended to rootPane, so it sits below any children
        // declared in the FXML.
        outputConsole = new OutputConsole(MqttFXAppModel.LOGGING_CONSOLE_MAX_CHARS);
        outputConsole.getStyleClass().add("console");
        VBox.setVgrow(outputConsole, Priority.ALWAYS);
        rootPane.getChildren().add(outputConsole);

        // get the current logger context
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

        // prepare the log message encoder (layout)
        Layout<?> layout = PatternLayout.newBuilder()
                .withConfiguration(ctx.getConfiguration()).withCharset(Charset.defaultCharset())
                .withPattern("%d %5level --- %-30logger{1} : %msg%n").build();

        // create a ConsoleStream to write the logger data into
        consoleStream = new ConsoleStream(outputConsole, outputConsole.getMaxLength().intValue());

        // the appender gets the stream and the encoder (layout)
        Appender consoleAppender = OutputStreamAppender.newBuilder()
                .setFollow(true)
                .setName("ConsoleAppender")
                .setTarget(consoleStream)
                .setLayout(layout)
                .build();

        // let the appender control the stream, so start it and add it to the config
        consoleAppender.start();
        // The appender is registered in the configuration and on the root logger. updateLoggers
        // then applies it, so every logger that inherits from root writes into this console.
        ctx.getConfiguration().addAppender(consoleAppender);
        ctx.getRootLogger().addAppender(consoleAppender);
        ctx.updateLoggers();

        // Writes a first line through the new appender, which shows in the console if the appender
        // is attached.
        LOGGER.info("test");
    }

    @FXML
    public void onClearConsole() {
        outputConsole.clear();
    }
}
