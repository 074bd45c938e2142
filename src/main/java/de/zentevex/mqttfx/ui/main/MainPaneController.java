package de.zentevex.mqttfx.ui.main;

import de.jensd.shichimifx.utils.TabPaneDetacher;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.ApplicationMenuHandler;
import de.zentevex.mqttfx.ui.brokerstatus.BrokerStatus;
import de.zentevex.mqttfx.ui.connector.BrokerConnector;
import de.zentevex.mqttfx.ui.explorer.Explorer;
import de.zentevex.mqttfx.ui.logviewer.LogViewer;
import de.zentevex.mqttfx.ui.publish.Publish;
import de.zentevex.mqttfx.ui.receive.ReceivedMessages;
import de.zentevex.mqttfx.ui.scripts.Scripts;
import de.zentevex.mqttfx.ui.sparkplug.PrimaryApplication;
import de.zentevex.mqttfx.ui.sparkplug.SparkplugEditor;
import de.zentevex.mqttfx.ui.sparkplug.SparkplugExplorer;
import de.zentevex.mqttfx.ui.subscribe.Subscribe;
import de.zentevex.mqttfx.ui.theme.ThemeManager;

import jakarta.inject.Inject;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The Class MainPaneController.
 *
 */
public class MainPaneController {

	/** The resources. */
	@FXML private ResourceBundle resources;

	/** The main pane. */
	@FXML private VBox mainPane;

	/** The broker connector. */
	@Inject private BrokerConnector brokerConnector;

	/** The explorer. */
	@Inject private Explorer explorer;

	/** The subscribe. */
	@Inject private Subscribe subscribe;

	/** The sparkplug explorer. */
	@Inject private SparkplugExplorer sparkplugExplorer;

	/** The sparkplug editor. */
	@Inject private SparkplugEditor sparkplugEditor;

	/** The sparkplug primary application. */
	@Inject private PrimaryApplication primaryApplication;

	/** The received messages. */
	@Inject private ReceivedMessages receivedMessages;

	/** The publish. */
	@Inject private Publish publish;

	/** The broker status. */
	@Inject private BrokerStatus brokerStatus;

	/** The mqtt FX app model. */
	@Inject private MqttFXAppModel mqttFXAppModel;

	/** The scripts. */
	@Inject private Scripts scripts;

	/** The log viewer. */
	@Inject private LogViewer logViewer;

	@Inject private ApplicationMenuHandler applicationMenuHandler;

	/** The explorer tab. */
	private Tab explorerTab;

	/** The receive tab. */
	private Tab receiveTab;

	/** The publish tab. */
	private Tab publishTab;

	/** The sparkplug explorer tab. */
	private Tab sparkplugExplorerTab;

	/** The sparkplug editor tab. */
	private Tab sparkplugEditorTab;

	/** The primary application tab. */
	private Tab primaryApplicationTab;

	/** The broker status tab. */
	private Tab brokerStatusTab;

	/** The tab pane detacher. */
	private TabPaneDetacher tabPaneDetacher;

	/**
	 * Initialize the tabs.
	 */
	@FXML
	public void initialize() {
		// Grows to fill the space below the header and separator in mainPane.
		TabPane mainTabPane = new TabPane();
		VBox.setVgrow(mainTabPane, Priority.ALWAYS);

		// Subscribe controls sit above the message list, and only the list grows vertically.
		VBox receiveBox = new VBox(subscribe.getView(), receivedMessages.getView());
		VBox.setVgrow(receivedMessages.getView(), Priority.ALWAYS);
		VBox.setVgrow(receiveBox, Priority.ALWAYS);
		receiveBox.getStyleClass().add("panel");

		// All tabs are created and filled even in the community edition; only adding them to the
		// pane depends on the edition, so the detach handlers never see a null tab.
		explorerTab = new Tab(resources.getString("maintabpane.tab.Explorer"));
		publishTab = new Tab(resources.getString("maintabpane.tab.Publish"));
		receiveTab = new Tab(resources.getString("maintabpane.tab.Messages"));

		sparkplugExplorerTab = new Tab(resources.getString("maintabpane.tab.SparkplugExplorer"));
		sparkplugEditorTab = new Tab(resources.getString("maintabpane.tab.SparkplugEditor"));
		primaryApplicationTab = new Tab(resources.getString("maintabpane.tab.PrimaryApplication"));
		brokerStatusTab = new Tab(resources.getString("maintabpane.tab.BrokerStatus"));

		Tab scriptsTab = new Tab(resources.getString("maintabpane.tab.Scripts"));
		Tab logViewerTab = new Tab(resources.getString("maintabpane.tab.Log"));

		mainTabPane.getTabs().add(explorerTab);
		mainTabPane.getTabs().add(publishTab);
		mainTabPane.getTabs().add(receiveTab);

		// The community edition shows only Explorer, Publish, Messages and Log, in that order; the
		// other tabs (Sparkplug Explorer, Sparkplug Editor, Primary Application, Scripts, Broker
		// Status) keep their content but are not in the pane.
		if (!AppInfo.isCommunityEdition()) {
			mainTabPane.getTabs().add(sparkplugExplorerTab);
			mainTabPane.getTabs().add(sparkplugEditorTab);
			mainTabPane.getTabs().add(primaryApplicationTab);
			mainTabPane.getTabs().add(scriptsTab);
			mainTabPane.getTabs().add(brokerStatusTab);
		}

		mainTabPane.getTabs().add(logViewerTab);

		explorerTab.setContent(explorer.getView());
		publishTab.setContent(publish.getView());
		receiveTab.setContent(receiveBox);
		sparkplugExplorerTab.setContent(sparkplugExplorer.getView());
		sparkplugEditorTab.setContent(sparkplugEditor.getView());
		primaryApplicationTab.setContent(primaryApplication.getView());
		scriptsTab.setContent(scripts.getView());
		brokerStatusTab.setContent(brokerStatus.getView());
		logViewerTab.setContent(logViewer.getView());
		// Detached windows get the current theme's styles. Always-on-top starts from the model
		// value and then stays in sync with the model in both directions.
		tabPaneDetacher = TabPaneDetacher.create().makeTabsDetachable(mainTabPane)
				.stylesheets(ThemeManager.get().getApplicationStyles())
				.alwaysOnTop(mqttFXAppModel.isDetachedTabsAlwaysOnTop());
		tabPaneDetacher.alwaysOnTopProperty().bindBidirectional(mqttFXAppModel.detachedTabsAlwaysOnTopProperty());

		VBox headerBox = new VBox(brokerConnector.getView());
		headerBox.getStyleClass().add("header-pane");
		headerBox.setPadding(new Insets(0, 10, 0, 10));
		// This order sets the layout: connector header, separator, then the tab pane.
		mainPane.getChildren().addAll(headerBox, new Separator(), mainTabPane);
		applicationMenuHandler.addMenuBar(mainPane);
	}

	/**
	 * Detach publish tab.
	 */
	@FXML
	public void detachPublishTab() {
		// Opens the tab in its own window via the detacher set up in initialize().
		tabPaneDetacher.openTabInStage(publishTab);
	}

	/**
	 * Detach receive tab.
	 */
	@FXML
	public void detachReceiveTab() {
		tabPaneDetacher.openTabInStage(receiveTab);
	}

	/**
	 * Detach broker status tab.
	 */
	@FXML
	public void detachBrokerStatusTab() {
		tabPaneDetacher.openTabInStage(brokerStatusTab);
	}

	/**
	 * Gets the tab pane detacher.
	 *
	 * @return the tab pane detacher
	 */
	public TabPaneDetacher getTabPaneDetacher() {
		// Null until initialize() has run.
		return tabPaneDetacher;
	}
}
