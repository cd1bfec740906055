/*
 * Scales an SVG path uniformly so its preferred width matches size; a width of 24 resized to 48
 * gives scale 2.
 */
package vtl2.backend.utils;

import javafx.scene.shape.SVGPath;

public class VTLUtilsResizeVectorGraphics {

    public static void resize(SVGPath svg, double size) {
        double originalWidth = svg.prefWidth(-1);
        double scale = size/originalWidth;

        svg.setScaleX(scale);
        svg.setScaleY(scale);
    }

}
