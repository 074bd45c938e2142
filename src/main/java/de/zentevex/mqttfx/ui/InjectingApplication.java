/*
 * Base JavaFX application that creates the AppContext in init, before start runs, so subclasses
 * can resolve injected objects from it.
 */
package de.zentevex.mqttfx.ui;

import de.zentevex.mqttfx.cdi.AppContext;

import javafx.application.Application;

/**
  * Creates the AppContext used for injection.
  */
public abstract class InjectingApplication extends Application {

  protected AppContext context;

  @Override
  public void init() throws Exception {
    this.context = new AppContext();
  }

  @Override
  public void stop() throws Exception {
    super.stop();
  }
  
}
