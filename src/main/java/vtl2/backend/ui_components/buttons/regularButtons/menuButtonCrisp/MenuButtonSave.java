package vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp;

public class MenuButtonSave extends MenuButtonCrisp {

    /**
     * SVG path data for an arrow down into a tray.
     */
    private final static String PATH = "M11 3h2v9l3-3 1.4 1.4-5.4 5.4-5.4-5.4L8 9l3 3zM4 17h2v2h12v-2h2v4H4z";


    /**
     * The arrow and tray path is this button's only difference from its siblings.
     */
    public MenuButtonSave() {
        super(PATH);
    }
}
