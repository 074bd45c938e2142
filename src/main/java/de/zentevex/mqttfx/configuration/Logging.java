/*
 * Builds a Log4j 2 configuration in code and swaps it in for the running one when initLogging is
 * called. The single instance made at class load is reached through get(). The log folder comes
 * from OS.getSystemLocalAppDataPath.
 */
package de.zentevex.mqttfx.configuration;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Sets up Log4j 2: a console appender and a rolling file appender writing
 * {@code MQTT-FX/logs/mqttfx.log} under the application data folder.
 */
public class Logging {

    /**
     * Taken at class load, before initLogging. After the reconfigure its output goes to the new
     * appenders.
     */
    private static final Logger LOGGER = LogManager.getLogger(Logging.class);

    /**
     * Date, level padded to 5 characters, thread name, last segment of the logger name
     * left-aligned in 30 characters, then the message.
     */
    private static final String PATTERN = "%d %5level --- [%t] %-30logger{1} : %msg%n";

    private static final Logging INSTANCE = new Logging();

    public static Logging get() {
        return INSTANCE;
    }

    /**
     * Replaces the active Log4j 2 configuration with the application's one.
     */
    public void initLogging() {
        // For example, a Linux home of /home/u gives /home/u/MQTT-FX/logs.
        String logDir = OS.getSystemLocalAppDataPath() + "/MQTT-FX/logs";

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("MQTT-FX");
        // One layout is shared by both appenders, so console and file lines look the same.
        LayoutComponentBuilder layout = builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN);
        builder.add(builder.newAppender("Console", "Console")
                .addAttribute("target", "SYSTEM_OUT")
                .add(layout));
        // Once mqttfx.log passes 10 MB it rolls over to mqttfx-1.log and so on; at most 5 numbered
        // files are kept.
        builder.add(builder.newAppender("File", "RollingFile")
                .addAttribute("fileName", logDir + "/mqttfx.log")
                .addAttribute("filePattern", logDir + "/mqttfx-%i.log")
                .add(layout)
                .addComponent(builder.newComponent("Policies")
                        .addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "10 MB")))
                .addComponent(builder.newComponent("DefaultRolloverStrategy").addAttribute("max", "5")));
        // At INFO, debug calls such as LOGGER.debug are dropped.
        builder.add(builder.newRootLogger(Level.INFO)
                .add(builder.newAppenderRef("Console"))
                .add(builder.newAppenderRef("File")));

        // Replaces the running configuration, so the next line is already written through the new
        // appenders.
        Configurator.reconfigure(builder.build());
        LOGGER.info("Logging to " + logDir);
    }
}
