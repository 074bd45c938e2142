// Stand-in for the ShichimiFX UpdatePane class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.refuel;

import de.dimaki.refuel.appcast.entity.Appcast;
import de.jensd.shichimifx.utils.Desktop;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Stand-in for the ShichimiFX UpdatePane class that no registry serves: only the members this
 * program calls. Shows the installed and the new version and the download link of the new one.
 */
public class UpdatePane extends VBox {

    /**
     * Creates the pane.
     *
     * @param currentVersion the installed version
     * @param appcast the newest release
     */
    public UpdatePane(String currentVersion, Appcast appcast) {
        super(10);
        getStyleClass().add("update-pane");
        setPadding(new Insets(20));

        Label titleLabel = new Label(appcast.getTitle() != null ? appcast.getTitle() : "Update available");
        titleLabel.getStyleClass().add("update-title");
        Hyperlink downloadLink = new Hyperlink(appcast.getDownloadUrl());
        downloadLink.setOnAction(event -> Desktop.browse(appcast.getDownloadUrl()));
        downloadLink.setDisable(appcast.getDownloadUrl() == null || appcast.getDownloadUrl().isEmpty());

        getChildren().addAll(titleLabel,
                new Label("Installed version: " + currentVersion),
                new Label("New version: " + appcast.getVersion()),
                new Label("Download:"),
                downloadLink);
    }
}
