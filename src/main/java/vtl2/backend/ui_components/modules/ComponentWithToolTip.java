/*
 * Sets the contract for components that first define and then attach their own tooltip.
 */
package vtl2.backend.ui_components.modules;

public interface ComponentWithToolTip {
    void addToolTip();
    void defineToolTip();
}
