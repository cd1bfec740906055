module VTL {
    requires javafx.fxml;
    requires javafx.controls;
    requires javafx.graphics;
    requires javafx.swing;
    requires javafx.media;
    requires java.desktop;
    requires itextpdf;
    requires java.xml;
    // The vtl2 package is opened so FXMLLoader can reach its controllers reflectively.
    opens vtl2;
}
