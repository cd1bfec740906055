package vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp;

public class MenuButtonGraph extends MenuButtonCrisp {

    /**
     * SVG path data for two axes with a rising line.
     */
    private final static String PATH = "M3 3h2v16h16v2H3zM7 15l4-5 3 3 5-7 1.6 1.2-6.4 9-3-3-2.6 3.2z";


    /**
     * This button differs from the other menu buttons only in this path.
     */
    public MenuButtonGraph() {
        super(PATH);
    }
}
