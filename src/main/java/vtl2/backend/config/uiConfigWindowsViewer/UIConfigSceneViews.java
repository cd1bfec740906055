/*
 * Fixed width and height constants for sizing the graph viewer.
 */
package vtl2.backend.config.uiConfigWindowsViewer;

public class UIConfigSceneViews {

    public static final int GRAPH_VIEWER_WIDTH = 500;
    public static final int GRAPH_VIEWER_HEIGHT = 310;

}
