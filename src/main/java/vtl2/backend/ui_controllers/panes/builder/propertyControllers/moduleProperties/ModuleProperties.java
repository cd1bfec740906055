package vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties;

import java.util.HashMap;

import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;

/**
* The interface {@code ModuleProperties} defines basic methods for
* linking the UI (the components in the properties label) to the program logic.
*/
public interface ModuleProperties{
    /**
     * Updates according to changes specific to this stage. Because some properties have no
     * linear connection between stages, let's take for example a forcer region that starts at 0.0
     * and ends at 1.0, then in Stage 1, the region starts at 0.0 but ends at 0.5, in the next stage
     * the region ends at 1.0 but starts at 0.5, here we can not use a linear shift to shift things around.
     * @param leftShift The linear left shift due to a change in the width in a previous stage.
     * @param rightShift The linear right shift due to a change in the width in a previous stage.
     * @param lastAction Defines what the last action was (by stage screen, previous and next stages).
     */
    void updateThisStage(double leftShift, double rightShift, int lastAction);
    /**
     * Very similar to the {@code updateThisStage} though updates the properties for the first stage.
     * (since the shift only applies when you go from 2nd+ stages to the 1st one)
     * @param leftShift The linear left shift due to a change in the width in a previous stage.
     * @param rightShift The linear right shift due to a change in the width in a previous stage.
     * @param lastAction Defines what the last action was (by stage screen, previous and next stages).
     */
    void updateStageOne(double leftShift, double rightShift, int lastAction);
    /**
     * Similar to the {@code updateThisStage} though updates all the stages
     * @param leftShift The linear left shift due to a change in the width in a previous stage.
     * @param rightShift The linear right shift due to a change in the width in a previous stage.
     * @param lastAction Defines what the last action was (by stage screen, previous and next stages).
     */
    void updateOverAllStages(double leftShift, double rightShift, int lastAction);
    /**
     * Checks that the properties are locally legal.
     * @return {@code true}, if the properties are correct.
     */
    boolean checkLocalLegality();
    /**
     * An interface to tell the property to inherit the values of another. This is used
     * with the large property duplication slider box.
     * @param propertyController The property controller which we want to copy
     * (how much to show in the text interface etc from).
     */
    void copyProperty(PropertyController propertyController);
    /**
     * @return The state of the properties for which the inner logic is connected to,
     * with the given shifts subtracted from the position.
     */
    HashMap<String, Object> getStateCleaned(double leftShift, double rightShift);
}
