/*
 * Builds the application's menu bar and sends each menu action to a window, a dialog or an outside
 * action. init runs after injection and creates every item with its handler. addMenuBar then
 * arranges the items into menus for the platform. On platforms other than macOS it adds an app
 * menu plus Extras and Help at the top of a pane. On macOS it uses either the JavaFX system menu
 * bar or, when AWT owns the application menu, a Swing copy installed through Desktop, whose
 * actions are passed back to the JavaFX thread. Most handlers delegate to Stages, while the exit
 * and license paths save configuration and can end the JVM.
 */
package de.zentevex.mqttfx.ui;

import com.install4j.api.launcher.ApplicationLauncher;

import de.dimaki.refuel.updater.boundary.Updater;
import de.dimaki.refuel.updater.entity.ApplicationStatus;
import de.jensd.shichimifx.dialog.OptionCheckBoxDialog;
import de.jensd.shichimifx.refuel.UpdatePane;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.configuration.OS;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.license.MqttFXLicense;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;
import de.zentevex.mqttfx.ui.theme.ThemeManager;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.SplashScreen;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Window;

import javax.swing.KeyStroke;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The menu bar and its handler.
 */
@Singleton
public class ApplicationMenuHandler {

  private static final Logger LOGGER = LogManager.getLogger(ApplicationMenuHandler.class);

  /**
   * Classpath image shown at 128 by 128 as the graphic of the exit, update and up-to-date dialogs.
   */
  private static final String APP_ICON = "/images/MQTTfx_icon_256.png";

  /**
   * Source of the UI configuration, license, primary stage and last chosen directory, and the
   * object that persists configuration.
   */
  @Inject
  private MqttFXAppModel mqttFXAppModel;

  /**
   * Opens the editors, assistants, license and about windows that most handlers delegate to.
   */
  @Inject
  private Stages stages;

  @Inject
  private AppDataExchangeUtil appDataExchangeUtil;

  /**
   * Created only by getMenuBar, so every caller shares one instance.
   */
  private MenuBar menuBar;
  private MenuItem settingsMenuItem;
  private MenuItem exitMenuItem;
  private MenuItem connectionProfilesMenuItem;
  private MenuItem checkForUpdatesMenuItem;
  private MenuItem aboutMenuItem;
  private MenuItem importTopicsMenuItem;
  private MenuItem exportTopicsMenuItem;
  private MenuItem createTopicsImportTemplateMenuItem;
  private MenuItem importConnectionProfilesMenuItem;
  private MenuItem exportConnectionProfilesMenuItem;
  private MenuItem licenseDialogMenuItem;
  private MenuItem userManualMenuItem;

  /**
   * Import and Export are created in init but filled in addMenuBar, where they become submenus of
   * Extras.
   */
  private javafx.scene.control.Menu importMenu;
  private javafx.scene.control.Menu exportMenu;

  /**
   * Must run before addMenuBar, which only arranges the items built here. Every handler consumes
   * its event and then calls the matching public on-method, so the same action can also be
   * triggered without the menu.
   */
  @PostConstruct
  public void init() {

    importMenu = new javafx.scene.control.Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Import"));
    exportMenu = new javafx.scene.control.Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Export"));

    licenseDialogMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.LicenseDialog"));
    licenseDialogMenuItem.setOnAction(event -> {
      event.consume();
      onShowLicenseDialog();
    });

    userManualMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.UserManual"));
    userManualMenuItem.setOnAction(event -> {
      event.consume();
      onShowUserManual();
    });

    importConnectionProfilesMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ImportConnectionProfiles"));
    importConnectionProfilesMenuItem.setOnAction(event -> {
      event.consume();
      onImportConnectionProfiles();
    });

    exportConnectionProfilesMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ExportConnectionProfiles"));
    exportConnectionProfilesMenuItem.setOnAction(event -> {
      event.consume();
      onExportConnectionProfiles();
    });

    importTopicsMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ImportTopics"));
    importTopicsMenuItem.setOnAction(event -> {
      event.consume();
      onImportAssistant();
    });

    exportTopicsMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ExportTopics"));
    exportTopicsMenuItem.setOnAction(event -> {
      event.consume();
      onExportAssistant();
    });

    createTopicsImportTemplateMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.CreateTopicsImportTemplate"));
    createTopicsImportTemplateMenuItem.setOnAction(event -> {
      event.consume();
      // A menu action has no owner window, so null is passed as the parent.
      onCreateTopicsContentImportTemplate(null);
    });

    exitMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ExitApp"));
    exitMenuItem.setOnAction((event) -> {
      event.consume();
      onCloseApp();
    });
    // META is Command on macOS, so this is Cmd+Q.
    exitMenuItem.setAccelerator(new javafx.scene.input.KeyCodeCombination(javafx.scene.input.KeyCode.Q, javafx.scene.input.KeyCombination.META_DOWN));

    settingsMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.Settings"));
    settingsMenuItem.setOnAction((event) -> {
      event.consume();
      onShowSettingsEditor();
    });
    // Cmd+Shift+S; in the Swing copy this becomes META_DOWN_MASK (256) plus SHIFT_DOWN_MASK (64),
    // that is modifiers 320.
    settingsMenuItem.setAccelerator(new javafx.scene.input.KeyCodeCombination(javafx.scene.input.KeyCode.S, javafx.scene.input.KeyCombination.META_DOWN, javafx.scene.input.KeyCodeCombination.SHIFT_DOWN));
    
    connectionProfilesMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.OpenConectionPofilesEditor"));
    connectionProfilesMenuItem.setOnAction((event) -> {
      event.consume();
      onShowConnectionProfilesEditor();
    });
    // Cmd+Shift+C, the same modifier pair as settings with a different key.
    connectionProfilesMenuItem.setAccelerator(new javafx.scene.input.KeyCodeCombination(javafx.scene.input.KeyCode.C, javafx.scene.input.KeyCombination.META_DOWN, javafx.scene.input.KeyCodeCombination.SHIFT_DOWN));

    checkForUpdatesMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.CheckForUpdates"));
    checkForUpdatesMenuItem.setOnAction(event -> {
      event.consume();
      onCheckForUpdates();
    });

    aboutMenuItem = new javafx.scene.control.MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.About"));
    aboutMenuItem.setOnAction((event) -> {
      event.consume();
      onShowAbout();
    });
  }

  /**
   * Expects a single call: the shared Import and Export menus gain their items here, so a second
   * call would list them twice.
   */
  public void addMenuBar(Pane pane) {

    importMenu.getItems().addAll(
      importConnectionProfilesMenuItem,
      importTopicsMenuItem,
      new javafx.scene.control.SeparatorMenuItem(),
      createTopicsImportTemplateMenuItem
    );

    exportMenu.getItems().addAll(
      exportConnectionProfilesMenuItem,
      exportTopicsMenuItem
    );

    // the MQTT.fx application menu, used on platforms other than macOS
    Menu appMenu = new Menu("MQTT.fx");
    appMenu.getItems().addAll(
      aboutMenuItem,
      new SeparatorMenuItem(),
      settingsMenuItem,
      new SeparatorMenuItem(),
      exitMenuItem
    );

    // a common menu for all platforms
    Menu extrasMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Extras"));
    extrasMenu.getItems().addAll(
      connectionProfilesMenuItem,
      new SeparatorMenuItem(),
      importMenu,
      exportMenu
    );

    Menu helpMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Help"));
    helpMenu.getItems().addAll(
      userManualMenuItem,
      new SeparatorMenuItem(),
      checkForUpdatesMenuItem,
      new SeparatorMenuItem(),
      licenseDialogMenuItem
    );

    // On macOS the locally built appMenu is discarded, so about, settings and exit exist only
    // through the system menu or the Desktop handlers.
    if (OS.isMac()) {
      // On macOS the about, settings and quit entries come from the system application menu.

      getMenuBar().getMenus().addAll(
        extrasMenu,
        helpMenu);

      // When AWT owns the macOS application menu, JavaFX menus must also be attached to the
      // AWT system menu bar. Otherwise the app menu is visible, but Extras/Help are missing.
      if (awtOwnsApplicationMenu()) {
        // The Swing copy is taken from the two menus just added, so any menu added to the JavaFX
        // bar later is not mirrored.
        installSwingSystemMenuBar();
        // Returns before the pane insertion, so in this mode the JavaFX bar is never placed in the
        // scene and serves only as the source for the Swing copy.
        return;
      }
      getMenuBar().setUseSystemMenuBar(true);

    } else {
      // Off macOS the app menu carries about, settings and exit, and the bar is inserted at index
      // 0 so it sits above the pane's other children.
      getMenuBar().getMenus().addAll(
        appMenu,
        extrasMenu,
        helpMenu);
    }

    // insert the menu bar to the containing pane
    pane.getChildren().add(0, getMenuBar());
  }

  /**
   * The checks run in order and the first hit returns true. They are the install4j launcher
   * property, the mqttfx.awt.splash system property set to true, an active AWT splash screen, and
   * finally any JVM input argument starting with -splash, such as -splash:image.png.
   */
  private boolean awtOwnsApplicationMenu() {
    // install4j uses an AWT splash screen on macOS. In that mode AWT takes over the macOS
    // application menu and does not integrate JavaFX menus automatically.
    if (System.getProperty("install4j.launcherId") != null) {
      return true;
    }
    if (Boolean.getBoolean("mqttfx.awt.splash")) {
      return true;
    }
    if (SplashScreen.getSplashScreen() != null) {
      return true;
    }
    return ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
      .anyMatch(arg -> arg.startsWith("-splash"));
  }

  private void installSwingSystemMenuBar() {
    // Swing components and Desktop handlers are built on the AWT event thread, while every action
    // they trigger is posted back to the JavaFX thread with Platform.runLater.
    EventQueue.invokeLater(() -> {
      javax.swing.JMenuBar swingMenuBar = new javax.swing.JMenuBar();
      // Each JavaFX menu is converted recursively, so the Import and Export submenus become nested
      // JMenus.
      getMenuBar().getMenus().forEach(menu -> swingMenuBar.add(toSwingMenu(menu)));

      Desktop desktop = Desktop.getDesktop();
      // Each Desktop hook is installed only if the platform reports support for it; an unsupported
      // hook is skipped silently.
      if (desktop.isSupported(Desktop.Action.APP_MENU_BAR)) {
        desktop.setDefaultMenuBar(swingMenuBar);
      }
      if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
        desktop.setAboutHandler(e -> javafx.application.Platform.runLater(this::onShowAbout));
      }
      if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
        desktop.setPreferencesHandler(e -> javafx.application.Platform.runLater(this::onShowSettingsEditor));
      }
      if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
        desktop.setQuitHandler((e, response) -> {
          // The system quit is always cancelled so that onCloseApp decides. If the user answers No
          // there, the app keeps running; otherwise onCloseApp ends the JVM itself.
          response.cancelQuit();
          javafx.application.Platform.runLater(this::onCloseApp);
        });
      }
    });
  }

  /**
   * Labels and accelerators are copied once at conversion time, so later changes to a JavaFX item
   * are not reflected in the Swing copy.
   */
  private javax.swing.JMenu toSwingMenu(javafx.scene.control.Menu menu) {
    javax.swing.JMenu swingMenu = new javax.swing.JMenu(menu.getText());
    for (MenuItem item : menu.getItems()) {
      if (item instanceof javafx.scene.control.Menu) {
        swingMenu.add(toSwingMenu((javafx.scene.control.Menu) item));
      } else if (item instanceof SeparatorMenuItem) {
        swingMenu.addSeparator();
      } else {
        javax.swing.JMenuItem swingItem = new javax.swing.JMenuItem(item.getText());
        swingItem.setAccelerator(toSwingKeyStroke(item.getAccelerator()));
        // Clicking the Swing item fires the original JavaFX item on the JavaFX thread, which runs
        // the handler set in init.
        swingItem.addActionListener(e -> javafx.application.Platform.runLater(item::fire));
        swingMenu.add(swingItem);
      }
    }
    return swingMenu;
  }

  /**
   * Maps each modifier set to DOWN onto the matching InputEvent mask. For example, Cmd+Q gives the
   * key code for Q with META_DOWN_MASK. A null or non-KeyCodeCombination yields null, which leaves
   * the Swing item without an accelerator.
   */
  private KeyStroke toSwingKeyStroke(KeyCombination combination) {
    if (combination instanceof KeyCodeCombination) {
      KeyCodeCombination keyCodeCombination = (KeyCodeCombination) combination;
      int modifiers = 0;
      if (keyCodeCombination.getMeta() == KeyCombination.ModifierValue.DOWN) {
        modifiers |= InputEvent.META_DOWN_MASK;
      }
      if (keyCodeCombination.getShift() == KeyCombination.ModifierValue.DOWN) {
        modifiers |= InputEvent.SHIFT_DOWN_MASK;
      }
      if (keyCodeCombination.getControl() == KeyCombination.ModifierValue.DOWN) {
        modifiers |= InputEvent.CTRL_DOWN_MASK;
      }
      if (keyCodeCombination.getAlt() == KeyCombination.ModifierValue.DOWN) {
        modifiers |= InputEvent.ALT_DOWN_MASK;
      }
      return KeyStroke.getKeyStroke(keyCodeCombination.getCode().getCode(), modifiers);
    }
    return null;
  }

  /**
    * Asks for confirmation, unless disabled, and exits the app.
    */
  public void onCloseApp() {
    LOGGER.info("closeApp()");
    String title = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.title");
    String messageLabel = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.message");
    String optionMessage = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.dontAskAgain");
    // The dialog is built even when it will not be shown, because its checkbox state is read below
    // to store the preference.
    OptionCheckBoxDialog dialog = new OptionCheckBoxDialog(optionMessage);
    dialog.setTitle(title);
    // The checkbox starts from the stored preference. When asking is disabled, the dialog is
    // skipped and the preset true is saved back, so the setting stays on.
    dialog.setOptionSeleted(mqttFXAppModel.getUIConfiguration().isDontAskOnExit());
    dialog.setHeaderText(messageLabel);
    dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
    dialog.initModality(Modality.APPLICATION_MODAL);
    ImageView image = new ImageView(APP_ICON);
    image.setFitHeight(128.0);
    image.setFitWidth(128.0);
    dialog.setGraphic(image);

    if (!mqttFXAppModel.getUIConfiguration().isDontAskOnExit()) {
      ButtonType response = dialog.showAndWait().get();

      // Only NO cancels; any other button proceeds to exit.
      if (ButtonType.NO == response)
        return;
    }
    mqttFXAppModel.getUIConfiguration().setDontAskOnExit(dialog.isOptionSelected());
    // Configuration is saved before exiting, because both exit calls follow immediately.
    mqttFXAppModel.saveConfiguration();
    Platform.exit();
    System.exit(0);
  }

  /**
   * Shows the license dialog modally with the current license, saves configuration once it closes
   * whatever happened in it, and then validates the stored license.
   */
  public void onShowLicenseDialog() {
    stages.getLicenseDialogController().setLicense(mqttFXAppModel.getLicense());
    stages.showAndWaitLicenseDialog();
    mqttFXAppModel.saveConfiguration();

    // check license
    MqttFXLicense mqttfxLicense = null;
    try {
      mqttfxLicense = MqttFXLicense.of(mqttFXAppModel.getLicense());
      // A null or invalid license leads to System.exit(0) on every path of the alert: no result,
      // OK after trying to open the license page, or any other button.
      if (mqttfxLicense == null || !mqttfxLicense.isValid()) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("License error");
        alert.setHeaderText("No valid License found");
        alert.setContentText("Please refer to the Examplesoft site for license request.");
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.initOwner(mqttFXAppModel.getPrimaryStage());
        Optional<ButtonType> result = alert.showAndWait();
        if(!result.isPresent()) {
          System.exit(0);
        } else if (result.get() == ButtonType.OK) {
          try {
            Desktop.getDesktop().browse(new URI("https://vendor.example/en/request-a-license-key/"));
          } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
            LOGGER.error(ex);
          }
          System.exit(0);
          
        } else {
          System.exit(0);
        }
      }
    } catch (CertificateException e) {
      // A CertificateException is only logged, and the application keeps running.
      LOGGER.info("No valid License found: " + e.getMessage());
    }
  }

  public void onShowUserManual() {
    try {
      // Failures, including no Desktop support, are logged and not shown to the user.
      Desktop.getDesktop().browse(new URI("https://manual.vendor.example/"));
    } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
      LOGGER.error(ex);
    }
  }
    
  public void onShowConnectionProfilesEditor() {
    stages.showConnectionProfilesEditor();
  }

  public void onExportAssistant() {
    stages.showExportAssistant();
  }

  public void onImportAssistant() {
    stages.showImportAssistant();
  }

  public void onImportConnectionProfiles() {
    stages.showImportConnectionProfilesAssistant();
  }

  public void onExportConnectionProfiles() {
    stages.showExportConnectionProfilesAssistant();
  }

  /**
   * Creates a topics import template, starting in the last chosen directory.
   *
   * @param parentWindow the parent window for the dialog
   */
  public void onCreateTopicsContentImportTemplate(Window parentWindow) {
    try {
      // The file chooser starts in the last chosen directory. An IOException is rethrown
      // unchecked, so it reaches the caller, for a menu action the JavaFX event handler.
      appDataExchangeUtil.createExchangeTemplate(AppResources.RESOURCE_BUNDLE.getString("importassistant.filechooser.title.CreateTopicsImportTemplate"), parentWindow, Paths.get(mqttFXAppModel.getLastChoosenDirectory()));
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void onShowSettingsEditor() {
    stages.showSettingsEditor();
  }
  
  public void onShowAbout() {
    stages.showAbout();
  }

  /**
   * Lazy getter for the menu bar.
   *
   * This ensures we only dealing with just one instance
   */
  private MenuBar getMenuBar() {
    // useSystemMenuBar is set at creation, so the bar already has the flag on both platforms, and
    // the later call on macOS repeats it.
    if (menuBar == null) {
      menuBar = new MenuBar();
      menuBar.setUseSystemMenuBar(true);
    }
    return menuBar;
  }

  public void onCheckForUpdates() {
    try {
      // Update checking is delegated to an install4j launcher identified by this id. An
      // IOException is logged and also shown in an exception dialog.
      ApplicationLauncher.launchApplication("200", null, true, null);
    } catch (IOException ex) {
      LOGGER.error(ex.toString());
      Dialogs.showException(ex);
    }
  }

  @Deprecated
  public void onCheckForUpdates2() {
    // The Updater compares the running version with the appcast at updateURL().
    Updater updater = new Updater();
    String currentVersion = AppInfo.APPLICATION_VERSION;
    ApplicationStatus applicationStatus = updater.getApplicationStatus(currentVersion, updateURL().get());
    // Any status other than UPDATE_AVAILABLE falls through to the up-to-date message.
    if (ApplicationStatus.UPDATE_AVAILABLE.equals(applicationStatus)) {
      LOGGER.info("An update is availabe.");
      String messageTitle = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.messageTitle");
      String message = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.message");
      String optionMessage = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.checkForUpdateOnAppStart");

      OptionCheckBoxDialog dialog = new OptionCheckBoxDialog(optionMessage);
      dialog.setHeaderText(messageTitle);
      dialog.setContentText(message);
      ImageView image = new ImageView(APP_ICON);
      image.setFitHeight(128.0);
      image.setFitWidth(128.0);
      dialog.setGraphic(image);
      dialog.initModality(Modality.APPLICATION_MODAL);
      dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());

      Optional<ButtonType> response = dialog.showAndWait();
      // Only YES opens a new unified stage with an UpdatePane built from the current version and
      // the appcast; any other answer does nothing.
      if (response.get() == ButtonType.YES) {
        UpdatePane updateDownloadPane = new UpdatePane(currentVersion, applicationStatus.getAppcast());
        Scene scene = new Scene(updateDownloadPane);
        scene.getStylesheets().add("/styles/shichimifx.css");
        javafx.stage.Stage stage = new javafx.stage.Stage(javafx.stage.StageStyle.UNIFIED);
        stage.setScene(scene);
        stage.show();
      }
    } else {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.setHeaderText(AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.uptodate.message"));
        ImageView image = new ImageView(APP_ICON);
        image.setFitHeight(128.0);
        image.setFitWidth(128.0);
        alert.setGraphic(image);
        alert.setTitle("");
        alert.initOwner(mqttFXAppModel.getPrimaryStage());
        alert.showAndWait();
    }
  }

  /**
   * Builds the fixed appcast URL. A MalformedURLException is logged and shown in an exception
   * dialog.
   */
  public Optional<URL> updateURL() {
    URL url = null;
    try {
      url = new URL("https://updates.vendor.example/apps/appcast.xml");
    } catch (MalformedURLException ex) {
      LOGGER.error(ex.toString());
      Dialogs.showException(ex);
    }
    return Optional.of(url);
  }
}
