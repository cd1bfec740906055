/*
 * Holds shared tooltip objects for the experiment builder's input controls: yes/no options such as
 * custom chamber depth, visualization, heat and work recording, reactions and heaters, and the
 * choice lists for temperature transition, pressure transition and piston mode. Each field is
 * created once when the class loads, and every control that reads it gets that same object. Texts
 * for choice lists join one line per option with the platform line separator, so each option
 * appears on its own line in the tooltip.
 */
package vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls;

import vtl2.backend.ui_components.special.ToolTipVTL;

public class UIConfigToolTips {

    /**
     * These fields are public and not final, so any code can assign a new ToolTipVTL, but controls
     * that already hold the old reference keep showing the old one.
     */
    public static ToolTipVTL TOOLTIP_CHECK_BOX_CUSTOM_DEPTH =
            new ToolTipVTL("Set a custom value for the depth of the chambers. If false, the chamber depth equals the chamber width.");

    public static ToolTipVTL TOOLTIP_CHECK_BOX_VISUALIZE_ALL =
            new ToolTipVTL("Visualize all particles? Setting this to true will effectively set the percentage visualized to 100%.");

    public static ToolTipVTL TOOLTIP_CHECK_BOX_RECORD_HEAT =
            new ToolTipVTL("Record heat during this stage? If this is turned off, the heat exchange during this stage is not recorded for the total heat.");

    public static ToolTipVTL TOOLTIP_CHECK_BOX_RECORD_WORK =
            new ToolTipVTL("Record work during this stage? If this is turned off, the work during this stage is not recorded for the total work.");

    public static ToolTipVTL TOOLTIP_CHECK_BOX_REACTIONS_ON =
            new ToolTipVTL("Enable reactions during this stage? If this is disabled, no reactions will take place during this stage.");

    public static ToolTipVTL TOOLTIP_CHECK_BOX_HEATING_ON =
            new ToolTipVTL("Turn on heaters for this chamber during this stage?");

    /**
     * The first line states what is being chosen, and each following line describes one option by
     * its label, so a renamed option in the choice box also needs its line updated here.
     */
    public static ToolTipVTL TOOLTIP_CHOICE_BOX_TEMPERATURE_TRANSITION =
            new ToolTipVTL("Set the mode for the temperature transition between the last and this stage." + System.lineSeparator() +
                    "Sharp transition: Instantly changes the temperature from the old to the new value. Can cause piston oscillation." + System.lineSeparator() +
                    "Smooth transition: Causes the temperature to be adjusted continuously over the first 3/4 of this stage. WARNING: This will lead to a thermodynamically different system than instantaneous transition, which should usually be used.");

    public static ToolTipVTL TOOLTIP_CHOICE_BOX_PRESSURE_TRANSITION =
            new ToolTipVTL("Set the mode for the pressure transition between the last and this stage." + System.lineSeparator() +
                    "Sharp transition: Instantly changes the pressure from the old to the new value." + System.lineSeparator() +
                    "Smooth transition: Causes the pressure to be adjusted continuously over the first 3/4 of this stage. WARNING: This will lead to a thermodynamically different system than instantaneous transition.");

    /**
     * The fixed-position text points users to the "initial position" field by its quoted label,
     * with the quotes escaped inside the Java string.
     */
    public static ToolTipVTL TOOLTIP_CHOICE_BOX_PISTON_MODE =
            new ToolTipVTL("Set the mode for the piston during this stage." + System.lineSeparator() +
            "Free movement: Allows the piston to freely move and as such equilibrate internal and external pressure." + System.lineSeparator() +
            "Fixed position: Moves the piston to the position specified in \"initial position\" at the start of the stage, and fixes it there." + System.lineSeparator() +
            "Fix at current position: Fixes the piston where ever it starts this stage.");
}
