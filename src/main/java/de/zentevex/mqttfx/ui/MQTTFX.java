package de.zentevex.mqttfx.ui;

import com.install4j.api.launcher.SplashScreen;

import de.zentevex.mqttfx.ui.dialogs.Dialogs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
  * Main application and starter of the {@link #main(String[])}
  * method and JavaFX Application.
  */
public class MQTTFX extends InjectingApplication {

  static {
    // The fonts are registered when the class is loaded, before launch, so that styles can refer
    // to them by name. If one resource is missing, getResource returns null and the resulting
    // NullPointerException is not caught here.
    // Font.loadFont does not close a stream, so each is closed here.
    try (InputStream latoBold = MQTTFX.class.getResource("/fonts/Lato-Bold.ttf").openStream();
        InputStream latoRegular = MQTTFX.class.getResource("/fonts/Lato-Regular.ttf").openStream();
        InputStream robotoMedium = MQTTFX.class.getResource("/fonts/Roboto-Medium.ttf").openStream();
        InputStream firaMonoRegular = MQTTFX.class.getResource("/fonts/FiraMono-Regular.otf").openStream();
        InputStream firaMonoBold = MQTTFX.class.getResource("/fonts/FiraMono-Bold.otf").openStream()) {
      Font.loadFont(latoBold, 10);
      Font.loadFont(latoRegular, 10);
      Font.loadFont(robotoMedium, 10);
      Font.loadFont(firaMonoRegular, 10);
      Font.loadFont(firaMonoBold, 10);
    } catch (IOException ex) {
      Logger.getLogger(MQTTFX.class.getName()).log(Level.SEVERE, null, ex);
    }

    // These are set before launch because Prism reads them when JavaFX starts up.
    System.setProperty("prism.lcdtext", "false");
    System.setProperty("prism.text", "native");
    System.setProperty("org.jboss.logging.provider", "slf4j");
    
    System.setProperty("polyglot.engine.WarnInterpreterOnly", "false");
  }

  /**
    * Starts the application via the JavaFX launcher.
    * @param args the command line arguments
    */
  public static void main(String[] args) {
    launch(args);
  }

  @Override
  public void init() throws Exception {
    super.init();
    SplashScreen.writeMessage("Starting GUI.");
    // Sets English as the default before start, so the resource bundles loaded later resolve to
    // English.
    Locale.setDefault(Locale.ENGLISH);
    SplashScreen.hide();
  }

  @Override
  public void start(Stage stage) throws Exception {
    try {
      // Any failure during start is reported in a dialog and ends the JVM with exit status 1.
      context.get(StartApp.class).start(stage, getParameters());
    } catch (Exception e) {
      e.printStackTrace();
      Dialogs.showException(e);
      System.exit(1);
    }
  }
  
}
