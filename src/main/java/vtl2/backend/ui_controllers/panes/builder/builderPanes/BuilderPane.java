/*
 * Abstract base for builder panes: keeps the ExperimentBuilder given at construction and a root
 * Pane that subclasses assign; getRootPane returns null until they do.
 */
package vtl2.backend.ui_controllers.panes.builder.builderPanes;

import javafx.scene.layout.Pane;

import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;

public abstract class BuilderPane {
    protected ExperimentBuilder controller;
    protected Pane rootPane;

    public BuilderPane(ExperimentBuilder controller) {
        this.controller = controller;
    }

    public Pane getRootPane() {
        return rootPane;
    }
}
