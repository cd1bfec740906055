module VTL {
    requires javafx.fxml;
    requires javafx.controls;
    requires javafx.graphics;
    requires javafx.swing;
    requires javafx.media;
    requires java.desktop;
    requires itextpdf;
    requires java.xml;
    // The vtl2 package is opened so JavaFX can construct the two programs' Application classes.
    opens vtl2;
    // Every package whose controllers load an FXML file is opened so FXMLLoader can reach them
    // reflectively.
    opens vtl2.backend.ui_controllers.windows.builder;
    opens vtl2.backend.ui_controllers.windows.viewer;
    opens vtl2.backend.ui_controllers.panes.builder.builderPanes;
    opens vtl2.backend.ui_controllers.panes.builder.propertyControllers.general;
    opens vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties;
    opens vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.chamberProperties;
    opens vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.connectorProperties;
    // Also read by the particle table's PropertyValueFactory.
    opens vtl2.backend.ui_controllers.panes.builder.propertyControllers.particleControllers;
    opens vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs;
    opens vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational;
    // Buttons that the FXML files create.
    opens vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp;
    opens vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp;
    // Images and stylesheets named by plain path strings are looked up outside this module.
    opens vtl2.frontend.resources.css;
    opens vtl2.frontend.resources.icons;
}
