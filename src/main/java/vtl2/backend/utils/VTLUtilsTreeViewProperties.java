package vtl2.backend.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational.QuantityViewer;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;

/**
 * <p>Utilities to make property menu trees. These are used to make menus where
 * you can select which variables to plot or display.</p>
 *
 * <p>There are two types of trees: one contains of a menu set, which shows a tree
 * of variables. Another is a treeview, which is used to export data.</p>
 *
 */
public class VTLUtilsTreeViewProperties {

  /**
   * <p>A class representing a single property stored in a {@link DataStorage}.</p>
   */
  public static class Property {
    public String name;
    public String[] key;
    public Property(String[] key, String name) {
      this.key=key;
      this.name=name;
    }

    /**
     * Returns the name of this property.
     * @return a string containing the name of this property.
     */
    @Override
    public String toString() {
      return this.name;
    }
  }

  /**
   * <p>Initializes a menu set, which contains a small menu with entries representing
   * the 'time' variable and all namespaces that are to expand.</p>
   * @param snapshotCollector has a most recent reference to the current state of the
   *                          {@link DataStorage}.
   * @param subMenu the {@link MenuItem}s to put  the menu in.
   * @param controller needs a reference to the controller to get the human readable
   *                   names.
   * @param method is the function that should be called when an entry is selected. It
   *               receives the property key, or null for the 'time' entry.
   * @param object is the object the method is invoked on.
   */
  public static void initializeMenu(SnapshotCollector snapshotCollector,
                                    ObservableList<MenuItem> subMenu,
                                    ExperimentViewer controller,
                                    Method method,
                                    Object object){

    // get the natural order for the namespaces and sub-namespaces.
    Comparator<MenuItem> comparator = DataStorage.comparator;

    // get all namespaces from the first snapshot in the snapshotCollector. This only works under
    // then assumption that all snapshots contain the same data storage structure.
    final Object[] namespaces = snapshotCollector.getSnapshotById(0).getDataStorage().getNamespaces().toArray();

    // Initialize a new menu containing 'time'
    MenuItem mI = new MenuItem("Time");
    // The 'time' entry passes a single null argument; the cast to Object makes it one argument
    // rather than a null varargs array.
    mI.setOnAction(actionEvent -> {
      try {
        // Reflection failures, and exceptions thrown inside the handler, are only printed; the
        // menu stays open for further use.
        method.invoke(object, (Object) null);
      } catch (IllegalAccessException | InvocationTargetException e) {
        e.printStackTrace();
      }
    });
    subMenu.add(mI);

    // iterate over namespaces
    for (Object namespace : namespaces) {
      // Namespaces come from getNamespaces() as Objects, so each must be a String or this cast
      // throws ClassCastException.
      String namespaceS = (String) namespace;

      // add the namespace's header to the menu.
      {
        CustomMenuItem separatorMenuItem = new CustomMenuItem();
        Label label = new Label(DataStorage.getHumanReadableNameSpace(namespaceS));
        // The negative insets let the black background extend 5 pixels beyond the label on every
        // side, so the header reads as a dark band.
        label.setBackground(new Background(new BackgroundFill(Color.rgb(0,0,0), new CornerRadii(5), new Insets(-5))));
        label.setTextFill(Color.WHITE);
        // Disabled so the header cannot be clicked; it only separates the namespace groups.
        separatorMenuItem.setDisable(true);
        label.setFont(UIConfigFonts.fontMediumBold);
        separatorMenuItem.setContent(label);
        subMenu.add(separatorMenuItem);
      }

      // create a comparator for the sub menus and add all those sub-namespaces to the list
      Comparator<String> nameSpaceComparator = new Comparator<String>() {
        @Override
        public int compare(String s, String t1) {
          String aStr = DataStorage.getHumanReadableSubNameSpace(namespaceS, s, controller.getExperimentDefinition());
          String bStr = DataStorage.getHumanReadableSubNameSpace(namespaceS, t1, controller.getExperimentDefinition());
          // Ordering is by human-readable name, then by key, so that two sub-namespaces with the
          // same readable name are both kept by the TreeSet.
          return aStr.equals(bStr) ? s.compareTo(t1) : aStr.compareTo(bStr);
        }
      };
      // The comparator captures this namespace, so it is rebuilt for each namespace.
      TreeSet<String> subNamespaces = new TreeSet<>(nameSpaceComparator);
      subNamespaces.addAll(snapshotCollector.getSnapshotById(0).getDataStorage().getNamespace(namespaceS).keySet());

      // thereafter iterate over sub-namespaces in the sub-namespace list.
      for (String subNamespace : subNamespaces) {
        // Each sub-namespace gets its own submenu, which is added below only if a property passed
        // the filter.
        Menu sub = new Menu(DataStorage.getHumanReadableSubNameSpace(namespaceS, subNamespace, controller.getExperimentDefinition()));
        // get the sub-namespace key list and iterate over all properties
        Object[] properties = snapshotCollector.getSnapshotById(0).getDataStorage()
                .getComponentProperties(namespaceS, subNamespace).keySet().toArray();
        for (Object property : properties) {
          // The filter reads values from snapshot 0, so a property is listed only if its value
          // there is a Number.
          String propertyS = (String) property;
          // only take this property if its name does not contain '_dt', its value
          // is a number (Number instanceof) and its display mode is not 'never'.
          if (!propertyS.contains("_dt") && snapshotCollector.getSnapshotById(0).getDataStorage().getProperty(namespaceS, subNamespace, propertyS) instanceof Number &&
                  !DataStorage.getDisplayMode(namespaceS, subNamespace, propertyS).equals("never")) {
            // add the property to the menu.
            MenuItem mi = new MenuItem(DataStorage.getHumanReadableShortDescription(namespaceS, subNamespace, propertyS, controller.getExperimentDefinition()));
            // The item is added before its handler is set; the handler is still in place before
            // the menu can be shown.
            sub.getItems().add(mi);
            mi.setOnAction(actionEvent -> {
              try {
                // The key is the triple namespace, sub-namespace, property. Casting it to Object
                // passes the array as one argument instead of spreading it over varargs.
                method.invoke(object, (Object) new String[]{namespaceS, subNamespace, propertyS});
              } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
              }
            });
          }
        }

        // sort all sub-namespaces in the 'sub' menu object and add it to the menu if
        // it is not empty.
        sub.getItems().sort(comparator);
        // Sub-namespaces with no listable property are left out, so no empty submenu is shown.
        if (!sub.getItems().isEmpty())
          subMenu.add(sub);
      }
    }
  }

  /**
   * <p>Initializes the property export menu, which allows users to select any property and export it.</p>
   * @param treeViewProperties is the tree view item in which the property export menu is added in.
   * @param snapshotCollector has a most recent reference to the current state of the
   *                          {@link DataStorage}.
   * @param experimentViewer needs a reference to retrieve the human-readable names to display on the GUI menu.
   */
  public static void initializePropertyExport(TreeView<VTLUtilsTreeViewProperties.Property> treeViewProperties,
                                              SnapshotCollector snapshotCollector,
                                              ExperimentViewer experimentViewer){

    // get the natural order for the namespaces and sub-namespaces and properties
    Comparator<String> comparator = DataStorage.comparatorString;

    // get all namespaces from the first snapshot in the snapshotCollector. This only works under
    // then assumption that all snapshots contain the same data storage structure.
    final Object[] namespaces = snapshotCollector.getSnapshotById(0).getDataStorage().getNamespaces().toArray();

    // Check-box cells make every item selectable. A CheckBoxTreeItem propagates its state to its
    // children, so checking a namespace checks all its properties.
    treeViewProperties.setCellFactory(CheckBoxTreeCell.forTreeView());
    // set the root entry
    CheckBoxTreeItem<Property> treeItemRoot = new CheckBoxTreeItem<>(new Property(null,"Properties"));
    // setRoot replaces any earlier tree, so calling this again rebuilds the menu from scratch.
    treeViewProperties.setRoot(treeItemRoot);
    treeItemRoot.setExpanded(true);

    for (Object namespace : namespaces) {
      String namespaceS = (String) namespace;
      // Same rule as in initializeMenu: sub-namespaces with equal readable names are ordered by
      // their keys, so none is dropped from the TreeSet.
      Comparator<String> nameSpaceComparator = (s, t1) -> {
        String aStr = DataStorage.getHumanReadableSubNameSpace(namespaceS, s, experimentViewer.getExperimentDefinition());
        String bStr = DataStorage.getHumanReadableSubNameSpace(namespaceS, t1, experimentViewer.getExperimentDefinition());
        return aStr.equals(bStr) ? s.compareTo(t1) : aStr.compareTo(bStr);
      };

      // Namespace and sub-namespace items carry a null key; returnKeyList uses that to tell them
      // apart from properties.
      CheckBoxTreeItem<Property> treeItemNameSpace = new CheckBoxTreeItem<>(
              new Property(null,DataStorage.getHumanReadableNameSpace(namespaceS)));

      treeItemRoot.getChildren().add(treeItemNameSpace);

      TreeSet<String> subNamespaces = new TreeSet<>(nameSpaceComparator);
      subNamespaces.addAll(snapshotCollector.getSnapshotById(0).getDataStorage().getNamespace(namespaceS).keySet());

      treeItemNameSpace.setExpanded(true);

      for (String subNamespace : subNamespaces) {
        boolean hasProperties = false;
        // Skips sub-namespaces that have no properties at all before any tree item is made for
        // them.
        if (snapshotCollector.getSnapshotById(0).getDataStorage().
                getComponentProperties(namespaceS, subNamespace).keySet().isEmpty()) continue;

        // The item is added first and removed again at the end if no property passed the filter.
        CheckBoxTreeItem<Property> treeItemSubNameSpace = new CheckBoxTreeItem<>(new Property(null,
                DataStorage.getHumanReadableSubNameSpace(namespaceS, subNamespace, experimentViewer.getExperimentDefinition())));

        treeItemNameSpace.getChildren().add(treeItemSubNameSpace);

        // Properties are ordered by their keys with DataStorage.comparatorString, not by their
        // readable names.
        TreeSet<String> properties = new TreeSet<>(comparator);
        properties.addAll(snapshotCollector.getSnapshotById(0).getDataStorage().
                getComponentProperties(namespaceS, subNamespace).keySet());

        // thereafter iterate over the properties of the sub-namespace.
        for (String property : properties) {
          // only take this property if its name does not contain '_dt', its value
          // is a number (Number instanceof) and its display mode is not 'never'.
          if (!property.contains("_dt") && snapshotCollector.getSnapshotById(0).getDataStorage().getProperty(namespaceS, subNamespace, property) instanceof Number
              && !DataStorage.getDisplayMode(namespaceS, subNamespace, property).equals("never")) {
            CheckBoxTreeItem<Property> treeItemProperty = new CheckBoxTreeItem<Property>(
                    new Property(new String[]{namespaceS, subNamespace, property},
                    DataStorage.getHumanReadableShortDescription(namespaceS, subNamespace, property, experimentViewer.getExperimentDefinition())));

            treeItemSubNameSpace.getChildren().add(treeItemProperty);
            hasProperties = true;

            // Pre-checks the box if this property is already shown in the quantity viewer.
            checkIfInList(treeItemProperty, experimentViewer);
          }
        }

        // Leaves no empty sub-namespace node in the tree.
        if (!hasProperties) {
          treeItemNameSpace.getChildren().remove(treeItemSubNameSpace);
        }
      }
    }
  }

  /**
   * <p>Checks if a {@link Property} is already listed in the experiment viewer's {@link QuantityViewer}.</p>
   * @param item is the tree item holding the property to look up.
   * @param experimentViewer is the used experiment viewer.
   */
  private static void checkIfInList(CheckBoxTreeItem<Property> item, ExperimentViewer experimentViewer) {
    // provide a reference of the current list. If the item is already in
    // it, then the checkbox is marked and displayed as checked.
    ObservableList<QuantityViewer.Entry> list = experimentViewer.quantityViewer.tableView.getItems();
    for (QuantityViewer.Entry entry : list) {
      // Entries or items without a key are skipped, so a null key never reaches the comparison
      // below.
      if (entry.key == null || item.getValue().key == null) continue;
      // Keys match only when all three parts are equal. Each key must have at least three
      // elements, or this throws.
      if (entry.key[0].equals(item.getValue().key[0]) && entry.key[1].equals(item.getValue().key[1]) &&
          entry.key[2].equals(item.getValue().key[2])) {
        // A match only sets selected; it never clears a selection.
        item.setSelected(true);
      }
    }
  }

  /**
   * <p>Traverses the given {@code treeViewProperties} and collects all checked items into
   * an {@link ArrayList}</p>
   * @param treeViewProperties is the tree view. For the methodology, its of vital importance
   *                           that the tree's root entry only has namespace children. For those
   *                           namespace children, it only has subnameSpace objects as children
   *                           and for the subnamespace objects, it only has key, name pairs as
   *                           children.
   * @return returns an array containing an array of all keys that have been selected.
   */
  public static ArrayList<String[]> returnKeyList(TreeView<VTLUtilsTreeViewProperties.Property> treeViewProperties){
    // find the list of property keys to measure.
    ArrayList<String[]> list = new ArrayList<String[]>();

    // iterate over all namespaces
    List<TreeItem<Property>> itemList = treeViewProperties.getRoot().getChildren();
    for (TreeItem<VTLUtilsTreeViewProperties.Property> namespace : itemList) {
      // Walks exactly three levels (namespace, sub-namespace, property), which matches the shape
      // built by initializePropertyExport.
      if (namespace.getChildren() == null) continue;
      // iterate over all sub-namespaces
      for (TreeItem<Property> subNameSpace : namespace.getChildren()) {
        if (subNameSpace.getChildren() == null) continue;
        // iterate over all properties
        for (TreeItem<Property> prop : subNameSpace.getChildren()) {
          // only collect the key if it is a leaf item and only if it is selected
          if (prop.valueProperty().get().key == null) continue;
          // This cast assumes every leaf is a CheckBoxTreeItem; another TreeItem type would throw
          // ClassCastException.
          if (!((CheckBoxTreeItem)prop).isSelected()) continue;
          // The stored key array is added as it is, not a copy.
          list.add(prop.valueProperty().get().key);
        }
      }
    }
    // Empty when nothing is checked.
    return list;
  }

}
