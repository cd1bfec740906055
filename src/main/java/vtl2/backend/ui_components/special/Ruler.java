/*
 * Draws a 25-pixel strip of metre ticks and labels beside a zoomable content pane, either above it
 * or to its left. The constructor sizes the strip along the content, binds zoom and experiment
 * bounds, and adds the bound arrows. Listeners on zoom and on content size call updateRuler, which
 * rebuilds every tick and label from scratch. A listener on the given scroll pane copies its
 * scroll fraction into this ruler, whose own scroll bars are hidden, so the ruler moves only when
 * the content scrolls.
 */
package vtl2.backend.ui_components.special;

import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;
import vtl2.backend.utils.VTLUtilsLengthConverter;

public class Ruler extends ScrollPane {

    /**
     * Orientation is chosen by one of these two ints; any other value skips both setup branches,
     * leaving an unsized ruler with no listeners and no arrows.
     */
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;
    /**
     * Thickness of the strip in pixels; tick, label and arrow offsets are all measured from this
     * edge.
     */
    public static final double WIDTH = 25;

    /**
     * Fixed at construction; addArrows and updateRuler branch on it but nothing re-checks it
     * afterwards.
     */
    int orientation;

    Pane content;
    //Dependending orientation, the contentScrollPane
    ScrollPane scrollPane;
    /**
     * Every tick line and label currently shown is kept here so updateRuler can remove exactly
     * these nodes and leave the arrows in rulerPane.
     */
    ArrayList<Line> lines = new ArrayList<>();
    ArrayList<Label> labels = new ArrayList<>();
    AnchorPane rulerPane;
    /**
     * Spacing in metres: a labelled black tick every 0.1 m and a gray tick every 0.01 m, so ten
     * small ticks fall in each large interval.
     */
    double largeTickIntervalMeters = 0.1;
    double smallTickIntervalMeters = 0.01;

    /**
     * Bound copies of the caller's properties; listeners are attached to these, not to the
     * caller's properties.
     */
    DoubleProperty zoomFactor = new SimpleDoubleProperty();
    DoubleProperty minX = new SimpleDoubleProperty();
    DoubleProperty maxX = new SimpleDoubleProperty();
    DoubleProperty minY = new SimpleDoubleProperty();
    DoubleProperty maxY = new SimpleDoubleProperty();

    /**
     * Flat x,y lists: (0,0),(7,0),(3.5,7) is a 7-by-7 triangle pointing down, and
     * (0,0),(7,3.5),(0,7) is one pointing right.
     */
    Double[] triangleShapeHorizontal = {0.,0.,7.,0.,3.5,7.};
    Double[] triangleShapeVertical = {0.,0.,7.,3.5,0.,7.};

    public Ruler(int orientation, Pane content, ScrollPane scrollPane, DoubleProperty zoomFactor, DoubleProperty[] experimentBounds) {
        this.setVbarPolicy(ScrollBarPolicy.NEVER);
        this.setHbarPolicy(ScrollBarPolicy.NEVER);

        this.setFitToWidth(true);
        this.setFitToHeight(true);

        this.setBorder(Border.EMPTY);

        // experimentBounds is ordered minX, minY, maxX, maxY
        this.minX.bind(experimentBounds[0]);
        this.maxX.bind(experimentBounds[2]);
        this.minY.bind(experimentBounds[1]);
        this.maxY.bind(experimentBounds[3]);

        this.zoomFactor.bind(zoomFactor);

        this.rulerPane = new AnchorPane();
        setContent(rulerPane);

        this.orientation = orientation;
        this.content = content;
        this.scrollPane = scrollPane;

        if (orientation == ORIENTATION_HORIZONTAL) {
            // The left inset shifts tick 0 right by WIDTH, the thickness of a vertical ruler.
            setPadding(new Insets(0,0,0,WIDTH));
            rulerPane.setMinHeight(WIDTH);
            rulerPane.setMaxHeight(WIDTH);
            rulerPane.setPrefHeight(WIDTH);

            setMinHeight(WIDTH);
            setMaxHeight(WIDTH);
            setPrefHeight(WIDTH);

            // Binding min, max and pref width to the content width keeps the ruler pane exactly as
            // wide as the content, so a shared scroll fraction scrolls both by comparable amounts.
            rulerPane.minWidthProperty().bind(this.content.widthProperty());
            rulerPane.maxWidthProperty().bind(this.content.widthProperty());
            rulerPane.prefWidthProperty().bind(this.content.widthProperty());

            // Ticks are drawn only from these listeners; until zoom or content width changes, the
            // ruler shows no ticks.
            this.zoomFactor.addListener((observable, oldValue, newValue) -> updateRuler());
            this.content.widthProperty().addListener((observable, oldValue, newValue) -> updateRuler());
            // Copies the content scroll pane's horizontal fraction (0 to 1) into this ruler.
            this.scrollPane.hvalueProperty().addListener((observable, oldValue, newValue) -> this.setHvalue(scrollPane.getHvalue()));

        } else if (orientation == ORIENTATION_VERTICAL) {
            rulerPane.setMinWidth(WIDTH);
            rulerPane.setMaxWidth(WIDTH);
            rulerPane.setPrefWidth(WIDTH);

            setMinWidth(WIDTH);
            setMaxWidth(WIDTH);
            setPrefWidth(WIDTH);

            rulerPane.minHeightProperty().bind(this.content.heightProperty());
            rulerPane.maxHeightProperty().bind(this.content.heightProperty());
            rulerPane.prefHeightProperty().bind(this.content.heightProperty());

            this.zoomFactor.addListener((observable, oldValue, newValue) -> updateRuler());
            this.content.heightProperty().addListener((observable, oldValue, newValue) -> updateRuler());
            this.scrollPane.vvalueProperty().addListener((observable, oldValue, newValue) -> this.setVvalue(scrollPane.getVvalue()));
        }

        this.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, CornerRadii.EMPTY, Insets.EMPTY)));
        this.rulerPane.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, CornerRadii.EMPTY, Insets.EMPTY)));

        // Arrows are added before any ticks, so tick lines and labels added later are drawn on top
        // of them.
        addArrows();
    }

    private void addArrows() {
        if (orientation == ORIENTATION_HORIZONTAL ) {

            Polygon triangleMinX = new Polygon();
            triangleMinX.getPoints().addAll(triangleShapeHorizontal);
            // Centres the triangle's tip on minX by subtracting half its layout width. Re-running
            // on zoom changes picks up the current minX.
            zoomFactor.addListener((observable, oldValue, newValue) -> triangleMinX.setLayoutX(minX.get() - triangleMinX.getLayoutBounds().getWidth()/2));
            minX.addListener((observable, oldValue, newValue) -> triangleMinX.setLayoutX(minX.get() - triangleMinX.getLayoutBounds().getWidth()/2));
            // Placing the top at WIDTH minus the triangle height (7) puts the tip on the strip's
            // bottom edge, at y 25.
            triangleMinX.setLayoutY(WIDTH-(triangleShapeHorizontal[5]));
            rulerPane.getChildren().add(triangleMinX);

            Polygon triangleMaxX = new Polygon();
            triangleMaxX.getPoints().addAll(triangleShapeHorizontal);
            zoomFactor.addListener((observable, oldValue, newValue) -> triangleMaxX.setLayoutX(maxX.get() - triangleMaxX.getLayoutBounds().getWidth()/2));
            maxX.addListener((observable, oldValue, newValue) -> triangleMaxX.setLayoutX(maxX.get() - triangleMaxX.getLayoutBounds().getWidth()/2));
            triangleMaxX.setLayoutY(WIDTH-(triangleShapeHorizontal[5]));
            rulerPane.getChildren().add(triangleMaxX);

        } else if (orientation == ORIENTATION_VERTICAL) {
            Polygon triangleMinY = new Polygon();
            triangleMinY.getPoints().addAll(triangleShapeVertical);
            zoomFactor.addListener((observable, oldValue, newValue) -> triangleMinY.setLayoutY(minY.get() - triangleMinY.getLayoutBounds().getHeight()/2));
            minY.addListener((observable, oldValue, newValue) -> triangleMinY.setLayoutY(minY.get() - triangleMinY.getLayoutBounds().getHeight()/2));
            // Placing the left side at WIDTH minus the triangle width (7) puts the tip on the
            // strip's right edge.
            triangleMinY.setLayoutX(WIDTH-(triangleShapeVertical[2]));
            rulerPane.getChildren().add(triangleMinY);

            Polygon triangleMaxY = new Polygon();
            triangleMaxY.getPoints().addAll(triangleShapeVertical);
            zoomFactor.addListener((observable, oldValue, newValue) -> triangleMaxY.setLayoutY(maxY.get() - triangleMaxY.getLayoutBounds().getHeight()/2));
            maxY.addListener((observable, oldValue, newValue) -> triangleMaxY.setLayoutY(maxY.get() - triangleMaxY.getLayoutBounds().getHeight()/2));
            triangleMaxY.setLayoutX(WIDTH-(triangleShapeVertical[2]));
            rulerPane.getChildren().add(triangleMaxY);

        }
    }

    /**
     * Rebuilds all ticks: a metre interval becomes pixels, then is multiplied by zoom to give
     * screen spacing. zoomFactor must be above zero; at zero the loop bound is infinite or NaN.
     */
    private void updateRuler() {
        double largeTickInterval = VTLUtilsLengthConverter.convertMetersToPixels(largeTickIntervalMeters);
        double smallTickInterval = VTLUtilsLengthConverter.convertMetersToPixels(smallTickIntervalMeters);
        // Removal goes through the tracking lists, so the arrow polygons in rulerPane survive each
        // rebuild.
        rulerPane.getChildren().removeAll(lines);
        lines.clear();
        rulerPane.getChildren().removeAll(labels);
        labels.clear();
        if (orientation ==  ORIENTATION_HORIZONTAL) {
            // The bound counts how many scaled intervals fit in the content. Example: width 800
            // and spacing 50 give n = 0 to 15, the last tick at 750. Width 810 allows n = 16, a
            // tick at 800.
            for (int n = 0; n < content.getWidth() / (largeTickInterval*zoomFactor.get()) ; n++) {
                Line line = new Line();
                line.setStrokeWidth(1.);
                line.setStroke(Color.BLACK);
                line.setStartX(n*largeTickInterval*zoomFactor.get());
                line.setEndX(n*largeTickInterval*zoomFactor.get());
                // A large tick spans the bottom 10 pixels of the strip; small ticks span the
                // bottom 5.
                line.setStartY(WIDTH - 10);
                line.setEndY(WIDTH);
                lines.add(line);

                // The label uses the unzoomed pixel offset, so it shows the metre value whatever
                // the zoom. Multiplying by 100, rounding and dividing by 100 keeps two decimals,
                // so 0.30000000000000004 becomes 0.3.
                Label label = new Label((double) Math.round(VTLUtilsLengthConverter.convertPixelsToMeters(n*largeTickInterval)*100) / 100 + " m");
                label.setLayoutY(0);
                label.setLayoutX(n*largeTickInterval*zoomFactor.get());
                label.setFont(UIConfigFonts.fontSmall);
                labels.add(label);
            }
            for (int n = 0; n < content.getWidth() / (smallTickInterval*zoomFactor.get()) ; n++) {
                Line line = new Line();
                line.setStrokeWidth(1.);
                line.setStroke(Color.GRAY);
                line.setStartX(n*smallTickInterval*zoomFactor.get());
                line.setEndX(n*smallTickInterval*zoomFactor.get());
                line.setStartY(WIDTH - 5);
                line.setEndY(WIDTH);
                lines.add(line);
            }
        } else if (orientation == ORIENTATION_VERTICAL) {
            for (int n = 0; n < content.getHeight() / (largeTickInterval*zoomFactor.get()) ; n++) {
                Line line = new Line();
                line.setStrokeWidth(1.);
                line.setStroke(Color.BLACK);
                line.setStartY(n*largeTickInterval*zoomFactor.get());
                line.setEndY(n*largeTickInterval*zoomFactor.get());
                line.setStartX(WIDTH - 10);
                line.setEndX(WIDTH);
                lines.add(line);

                // The line separator stacks the number above the unit, since the vertical strip is
                // only 25 pixels wide.
                Label label = new Label((double) Math.round(VTLUtilsLengthConverter.convertPixelsToMeters(n*largeTickInterval)*100) / 100 + System.lineSeparator() + " m");
                label.setLayoutX(0);
                label.setLayoutY(n*largeTickInterval*zoomFactor.get());
                label.setFont(UIConfigFonts.fontSmall);
                labels.add(label);
            }
            for (int n = 0; n < content.getHeight() / (smallTickInterval*zoomFactor.get()) ; n++) {
                Line line = new Line();
                line.setStrokeWidth(1.);
                line.setStroke(Color.GRAY);
                line.setStartX(n*smallTickInterval*zoomFactor.get());
                line.setStartY(n*smallTickInterval*zoomFactor.get());
                line.setEndY(n*smallTickInterval*zoomFactor.get());
                line.setStartX(WIDTH - 5);
                line.setEndX(WIDTH);
                lines.add(line);
            }
        }

        // Labels are added after lines, so text is drawn above the tick marks.
        rulerPane.getChildren().addAll(lines);
        rulerPane.getChildren().addAll(labels);
    }

}
