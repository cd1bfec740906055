package vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp;

public class MenuButtonOptions extends MenuButtonCrisp {

    /**
     * SVG path data for three horizontal bars.
     */
    private final static String PATH = "M3 5h18v2H3zM3 11h18v2H3zM3 17h18v2H3z";


    /**
     * The three bars are the only thing that sets this button apart.
     */
    public MenuButtonOptions() {
        super(PATH);
    }
}
