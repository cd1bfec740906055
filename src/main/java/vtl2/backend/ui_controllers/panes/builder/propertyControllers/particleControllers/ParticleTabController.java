/*
 * Edits the particle side of an experiment: a table of particle types (name, mass, permeability,
 * color) and a tree of reactions whose stoichiometric coefficients refer to those types. Every
 * change ends in updateError, which sets the inherited error flag from duplicate names, the
 * exchange-rate flag, and each particle's and reaction's boolTotal. A particle type is held in
 * tvParticleTypes' items and in particleTypesList, and each reaction holds one Stoichiometry per
 * type, so adding or removing a type updates all three together. The pane is loaded from FXML
 * before any table setup runs. saveTxtFile, readTxtFile and the getState methods turn the same
 * data into a line-based text block or key/value maps.
 */
package vtl2.backend.ui_controllers.panes.builder.propertyControllers.particleControllers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp.ButtonAddContent;
import vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp.ButtonRemoveContent;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsDataValidators;

/**
 * This class contains the particleTypesList and reactionsList.
 * The ParticleTypes are shown in a tvParticleTypes, the Reactions in a ttvReactions.
 * This PropertyController class is used to build particleTypes and reactions.
 */
public class ParticleTabController extends PropertyController {
    //FXML file for this pane.
    private final static String path =
            "/vtl2/frontend/windows_and_panes/builderWindows/ui_panes/properties/particles_properties.fxml";
    /**
     * Particle types whose name equals another type's name; updateIllegalList clears and refills
     * it, and each particle's boolListListener checks it to mark that particle invalid.
     */
    public ListProperty<ParticleType> illegalList;
    /**
     * Holds the same ParticleType objects as tvParticleTypes' items; its change listener drives
     * duplicate checks and reaction-tree rebuilds, and each new ParticleType reads its size to
     * pick default values.
     */
    public final ListProperty<ParticleType> particleTypesList;
    /**
     * Reactions in the order they were added; each has a matching TreeItemReaction under rootItem.
     */
    public final ListProperty<Reaction> reactionsList;

    /**
     * Exchange rate kept in step with tfParticleExchangeRate; written by saveTxtFile and exported
     * as "r_mix" by getState.
     */
    DoubleProperty exchangeRate = new SimpleDoubleProperty(100.0);

    /**
     * Validity flag of the exchange-rate field; it starts true, so the tab is not in error before
     * the field has been validated.
     */
    BooleanProperty boolRate = new SimpleBooleanProperty(true);
    /**
     * Carries no data of its own: updateError toggles it so that every attached boolListListener
     * fires and rereads illegalList.
     */
    BooleanProperty boolList = new SimpleBooleanProperty();

    @FXML
    TextField tfParticleExchangeRate;

    @FXML
    ButtonAddContent buttonAddParticleType, buttonAddReaction;
    @FXML
    ButtonRemoveContent buttonRemoveParticleType, buttonRemoveReaction;

    @FXML
    public TableView<ParticleType> tvParticleTypes;
    @FXML
    public TreeView<String> ttvReactions;
    /**
     * Hidden root of ttvReactions; its children are the TreeItemReaction entries.
     */
    public TreeItem<String> rootItem;

    public ParticleTabController() {
        super("Particles", -2);
        //Initialize the empty particleTypesList and reactionsList as ListProperties.
        ObservableList<ParticleType> particleTypes = FXCollections.observableArrayList();
        // The three lists are assigned before initializeUI and initialize because table setup
        // registers a listener on particleTypesList and adds a first particle type, whose
        // constructor reads that list's size.
        this.particleTypesList = new SimpleListProperty<>(particleTypes);
        ObservableList<Reaction> reactions = FXCollections.observableArrayList();
        this.reactionsList = new SimpleListProperty<>(reactions);
        ObservableList<ParticleType> illegalParticleTypes = FXCollections.observableArrayList();
        this.illegalList = new SimpleListProperty<>(illegalParticleTypes);
        //Initialize the buttons, tables, checkers, etc. (see functions).
        initializeUI();
        // initialize uses the @FXML fields that initializeUI's loader injects, so it must run
        // second; if the load throws, the exception is only printed and those fields stay null.
        initialize();
    }
    /**
     * Initialize the ui pane from .fxml.
     */
    protected void initializeUI() {
        //Initialize the view by getting the .fxml and setting its controller.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(path));
            // setController(this) makes the loader fill this object's @FXML fields; it must come
            // before load().
            loader.setController(this);
            this.ui = loader.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Initializes the pane.
     */
    protected void initialize() {
        //Initialize the tables, bindings, and data validators.
        initializeReactionsTreeTable();
        // The reaction tree is set up first because initializeParticleTypeTable adds a default
        // particle, and the resulting list change calls updateReactionTable, which reads
        // ttvReactions.getRoot(); in the other order the root would still be null.
        initializeParticleTypeTable();
        registerInternalBindings();
        registerDataValidators();
    }
    /**
     * TextFields are data validated.
     */
    protected void registerDataValidators() {
        // boolRate is handed to the validator as the field's validity flag; the listener below
        // turns any change of that flag into a fresh updateError.
        VTLUtilsDataValidators.attachNumericalValidator(tfParticleExchangeRate,
                UIConfigDataValidators.PARTICLE_EXCHANGE_RATE, this.boolRate);
        this.boolRate.addListener((observable, oldValue, newValue) -> updateError());
    }
    /**
     * Binds function for inner properties.
     */
    protected void registerInternalBindings() {
        // Ties exchangeRate to the text field, so saveTxtFile and getState see the value typed in
        // the field.
        VTLUtilsDataValidators.bindPropertyAndTextField(exchangeRate, tfParticleExchangeRate);
    }
    /**
     * Initialize the particleTypesList TableView.
     */
    protected void initializeParticleTypeTable() {
        // Multiple selection lets "-" remove several particle types at once; removeParticleTypes
        // walks the whole selection.
        tvParticleTypes.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvParticleTypes.getStylesheets().add(
                "/vtl2/frontend/resources/css/tableViewNoScrollbar.css");
        //Initialize the column with the particle names (with NameTextCell).
        TableColumn<ParticleType, ArrayList<Object>> nameColumn = new TableColumn<>();
        nameColumn.setText("Particle name");
        nameColumn.setCellFactory(column -> new NameTextCell());
        // PropertyValueFactory finds no nameProperties property method and falls back to
        // getNameProperties, so each cell receives the two-element list [name, boolTotal].
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("nameProperties"));
        // The four columns take 0.29 + 0.25 + 0.30 + 0.15 = 0.99 of the table width; min, max and
        // pref are all bound, so the user cannot resize a column away from its fraction.
        nameColumn.maxWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.29));
        nameColumn.minWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.29));
        nameColumn.prefWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.29));
        //Initialize the column with the particle masses (with MassTextCell).
        TableColumn<ParticleType, ArrayList<Object>> massColumn = new TableColumn<>();
        massColumn.setText("Mass [u]");
        massColumn.setCellFactory(column -> new MassTextCell());
        // The cell value is [mass, boolMass] from getMassProperties.
        massColumn.setCellValueFactory(new PropertyValueFactory<>("massProperties"));
        massColumn.maxWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.25));
        massColumn.minWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.25));
        massColumn.prefWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.25));
        //Initialize the column with the particle permeability factors (with PermeabilityTextCell).
        TableColumn<ParticleType, ArrayList<Object>> permeabilityColumn = new TableColumn<>();
        permeabilityColumn.setText("Permeability [-]");
        permeabilityColumn.setCellFactory(column -> new PermeabilityTextCell());
        // The cell value is [permeability, boolPermeability] from getPermeabilityProperties.
        permeabilityColumn.setCellValueFactory(new PropertyValueFactory<>("permeabilityProperties"));
        permeabilityColumn.maxWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.30));
        permeabilityColumn.minWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.30));
        permeabilityColumn.prefWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.30));
        //Initialize the column with the particle colors (with ColorPickerCell).
        TableColumn<ParticleType, ObjectProperty<Color>> colorColumn = new TableColumn<>();
        colorColumn.setText("Color");
        colorColumn.setCellFactory(column -> new ColorPickerCell());
        // There is no colorProperty method, so the factory uses getColor, and the cell value is
        // the particle's ObjectProperty itself, which ColorPickerCell binds to.
        colorColumn.setCellValueFactory(new PropertyValueFactory<>("color"));
        colorColumn.maxWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.15));
        colorColumn.minWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.15));
        colorColumn.prefWidthProperty().bind(tvParticleTypes.widthProperty().multiply(0.15));
        //Add the columns.
        tvParticleTypes.getColumns().add(nameColumn);
        tvParticleTypes.getColumns().add(massColumn);
        tvParticleTypes.getColumns().add(permeabilityColumn);
        tvParticleTypes.getColumns().add(colorColumn);
        //Update the list of illegal particle types every time a particle is added/removed.
        particleTypesList.addListener((ListChangeListener<ParticleType>) e -> {
            // One change event can hold several sub-changes, and both updates run once for each.
            // Duplicate names are rechecked, and every reaction's children are rebuilt so its
            // stoichiometry rows match the current types.
            while (e.next()) {
                updateIllegalList();
                updateReactionTable();
            }
        });
        //Bind the "+" and "-" buttons.
        buttonAddParticleType.setOnAction(event -> addParticleType());
        buttonRemoveParticleType.setOnAction(event -> removeParticleTypes());
        //Add a default particle.
        addParticleType();
    }
    /**
     * Initialize the ttvReactions TreeView.
     */
    protected void initializeReactionsTreeTable() {
        //Initialize reactions TreeView.
        ttvReactions.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Empty root that is never shown; reactions are added as its children.
        this.rootItem = new TreeItem<>();
        ttvReactions.setRoot(rootItem);
        ttvReactions.setShowRoot(false);
        //Bind the "+" and "-" buttons.
        buttonAddReaction.setOnAction(event -> addReaction());
        buttonRemoveReaction.setOnAction(event -> removeReaction());
    }
    /**
     * When the particleTypesList is changed, reactionTable and stoichiometryList should be updated.
     */
    protected void updateReactionTable() {
        //For each reaction..
        for (TreeItem<String> treeItemReaction : ttvReactions.getRoot().getChildren()) {
            // addChildren recreates the rate row, the energy row and one row per entry in the
            // reaction's current stoichiometryList, so rows for removed types disappear and rows
            // for new types appear.
            if (treeItemReaction instanceof TreeItemReaction) {
                //Clear the children and readd them.
                treeItemReaction.getChildren().clear();
                ((TreeItemReaction) treeItemReaction).addChildren();
            }
        }
        //Then refresh the table.
        ttvReactions.refresh();
    }
    /**
     * Add a particle type from clicking "+".
     */
    protected void addParticleType() {
        // Its defaults come from the number of types present before this one is added.
        ParticleType particleType = new ParticleType();
        // The type goes into the table items and into every reaction before particleTypesList.add,
        // because that add fires the listener that rebuilds the reaction tree from the
        // stoichiometry lists, which must already contain the new type.
        tvParticleTypes.getItems().add(particleType);
        //Add this particle to all reactions' stoichiometry.
        for (var reaction : reactionsList) {
            reaction.addStoichiometry(particleType);
        }
        //Add particle as property.
        particleTypesList.add(particleType);
    }
    /**
     * Add a particle type from .txt.
     */
    protected void addParticleType(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder,
                                   double fileVersion) throws IOException {
        ParticleType particleType = new ParticleType();
        // The fields are read before the type is added anywhere; setting its name already runs a
        // duplicate check against the types present.
        particleType.readTxtFile(bufferedReader, experimentBuilder, fileVersion);
        //Add this particle to all reactions' stoichiometry.
        for (var reaction : reactionsList) {
            reaction.addStoichiometry(particleType);
        }
        //Add particle as property.
        tvParticleTypes.getItems().add(particleType);
        particleTypesList.add(particleType);
    }
    /**
     * Remove a particle type from clicking "-".
     */
    protected void removeParticleTypes() {
        //Get all the selected items...
        ArrayList<ParticleType> list = new ArrayList<>(tvParticleTypes.getSelectionModel().getSelectedItems());
        // The selection is copied first because removing rows changes the live selection during
        // iteration. Each removed type also has its boolListListener detached, so it no longer
        // reacts when updateError toggles boolList.
        for (var particleType : list) {
            //Remove the particle from the reaction's stoichiometryList.
            for (var reaction : reactionsList) {
                // removeStoichiometry matches by object identity, so only this type's entry is
                // dropped even when another type has the same name.
                reaction.removeStoichiometry(particleType);
            }
            //Remove the particle from the tables and lists.
            boolList.removeListener(particleType.boolListListener);
            tvParticleTypes.getItems().remove(particleType);
            // This removal fires the list listener, which rechecks names and rebuilds the reaction
            // tree without the removed type.
            particleTypesList.remove(particleType);
        }
    }
    /**
     * Add a reaction from a click.
     */
    protected void addReaction() {
        // The Reaction constructor already adds a zero-coefficient Stoichiometry for each current
        // particle type, so the new tree item gets one row per type.
        Reaction reaction = new Reaction();
        rootItem.getChildren().add(new TreeItemReaction(reaction));
        reactionsList.add(reaction);
        // A new reaction has all coefficients 0, so it marks the tab as erroneous.
        updateError();
    }
    /**
     * Add a reaction from .txt.
     */
    protected void addReaction(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder,
                               double fileVersion) throws IOException {
        Reaction reaction = new Reaction();
        // readTxtFile replaces the constructor-built stoichiometryList with entries from the file,
        // matched to existing types by name; a name with no matching type produces no entry.
        reaction.readTxtFile(bufferedReader, experimentBuilder, fileVersion);
        rootItem.getChildren().add(new TreeItemReaction(reaction));
        reactionsList.add(reaction);
        updateReactionTable();
        updateError();
    }
    /**
     * Remove a reaction with the "-".
     */
    protected void removeReaction() {
        //For all selected items, if they are reactions, remove them.
        for (TreeItem<String> reactionTreeItem : new ArrayList<>(ttvReactions.getSelectionModel().getSelectedItems())) {
            // The selection is copied because removals change it. Selected child rows (rate,
            // energy, stoichiometry) are not TreeItemReaction and are skipped, so only whole
            // reactions are removed.
            if (reactionTreeItem instanceof TreeItemReaction) {
                rootItem.getChildren().remove(reactionTreeItem);
                reactionsList.remove(((TreeItemReaction) reactionTreeItem).getReaction());
            }
        }
        // The error is updated without the removed reactions.
        updateError();
    }
    /**
     * If a particle property names are modified, check if there are no duplicate names (otherwise the simulator
     * won't be able to differentiate between particles.)
     */
    protected void updateIllegalList() {
        // The list is rebuilt from scratch on every call; a type whose name is shared can appear
        // in it more than once, which only matters for the contains checks that read it.
        illegalList.clear();
        illegalList.addAll(checkIfNoDuplicateNames());
        //Then update the whole error with this information.
        updateError();
    }

    /**
     * Updates the error.
     */
    protected void updateError() {
        //Trigger boolList properly.
        boolList.set(true);
        // With the set(true) above, this makes boolList's listeners fire at least once whatever
        // its prior value: from false it changes twice, from true once. Each boolListListener then
        // resets its particle's boolIllegalList, which can change that particle's boolTotal and
        // re-enter updateError through the boolTotal listener.
        boolList.set(false);
        //Check for illegal particle Types.
        if (illegalList.size() != 0) {
            // The checks run in a fixed order and stop at the first failure: duplicate names, then
            // the exchange rate, then each particle type, then each reaction.
            error.set(true);
            boolList.set(false);
            return;
        }
        //Check for the exchange rates.
        if (!boolRate.get()) {
            error.set(true);
            // Switching boolList back to true fires every boolListListener one more time before
            // returning.
            boolList.set(true);
            return;
        }
        //Then check for all particle types if they are OK.
        for (var particleTypeController : particleTypesList) {
            // A particle's boolTotal is false when its mass or permeability failed validation or
            // its name is in illegalList.
            if (!particleTypeController.boolTotal.get()) {
                error.set(true);
                return;
            }
        }
        //And the reactions
        for (var reactionController : reactionsList) {
            // A reaction's boolTotal needs a valid rate, a valid energy and a stoichiometry with
            // both a positive and a negative coefficient.
            if (!reactionController.boolTotal.get()) {
                error.set(true);
                return;
            }
        }
        //Set error to false
        error.set(false);
    }


    /**
     * Compares every ordered pair of distinct objects with exact String.equals, so each clashing
     * pair is found twice and both members are added each time. Example: names A, B, A (objects
     * a1, b, a3) give [a1, a3, a3, a1]. With no clashes the result is empty. The work grows with
     * the square of the number of types.
     */
    public ArrayList<ParticleType> checkIfNoDuplicateNames() {
        //Check if none of the names are similar...
        ArrayList<ParticleType> illegalList = new ArrayList<>();
        for (var controller1 : particleTypesList) {
            for (var controller2 : particleTypesList) {
                if ((controller1 != controller2) && controller1.name.get().equals(controller2.name.get())) {
                    illegalList.add(controller1);
                    illegalList.add(controller2);
                }
            }
        }
        return illegalList;
    }

    @Override
    public Object getTargetObject() {
        // Returns null; this controller edits no single target object.
        return null;
    }

    /**
     * No-op: the properties are wired to their UI controls during construction.
     */
    @Override
    public void bind() {

    }

    /**
     * No-op, matching bind.
     */
    @Override
    public void unbind() {

    }

    @Override
    public void saveTxtFile(PrintWriter experimentWriter) {
        // The block is written as two header lines, the exchange rate, the particle count, one
        // block per particle, then a reactions header, the reaction count and one block per
        // reaction.
        experimentWriter.println("<ParticleProperties>");
        experimentWriter.println("<Particle Types>");
        experimentWriter.println("   exchange rate   : " + exchangeRate.get());
        experimentWriter.println("   number of particles   : " + particleTypesList.size());
        // Particles are written before reactions because reading a reaction looks up its reactants
        // by particle name, so those types must already exist.
        for (var particle : particleTypesList) {
            particle.saveTxtFile(experimentWriter);
        }
        experimentWriter.println("<Reactions>");
        experimentWriter.println("   number of reactions   : " + reactionsList.size());
        for (var reaction : reactionsList) {
            reaction.saveTxtFile(experimentWriter);
        }
    }
    /**
     * Before reading, each old type's boolListListener is detached so discarded types stop
     * reacting to boolList. After that the lists, the table and the tree are emptied. One line is
     * skipped before the rate, particle blocks follow their count, one more line is skipped, and
     * reaction blocks follow their own count.
     */
    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder,
                            double fileVersion) throws IOException {
        //First, clear the particleTypesList and reactionsList.
        particleTypesList.forEach(particleType -> boolList.removeListener(particleType.boolListListener));
        particleTypesList.clear();
        reactionsList.clear();
        illegalList.clear();
        tvParticleTypes.getItems().clear();
        // The tree is emptied directly, because clearing reactionsList does not remove the
        // TreeItemReaction children.
        ttvReactions.getRoot().getChildren().clear();
        //Then read in the file.
        bufferedReader.readLine();
        //Older file versions have no exchange rate; the current value is kept for them.
        if (fileVersion >= 1.0) {
            exchangeRate.set(parseTxtFileToDouble(bufferedReader));
        }
        //Read in the particles and reactions.
        int N = parseTxtFileToInteger(bufferedReader);
        // Each block is read by addParticleType, which also registers the type with every reaction
        // read so far; reactionsList is still empty at this point.
        for (int n = 0; n < N; n++) {
            addParticleType(bufferedReader, experimentBuilder, fileVersion);
        }
        // Skips the reactions header line that saveTxtFile writes before the reaction count.
        bufferedReader.readLine();
        N = parseTxtFileToInteger(bufferedReader);
        for (int n = 0; n < N; n++) {
            addReaction(bufferedReader, experimentBuilder, fileVersion);
        }
        //Then update using these read-ins.
        updateReactionTable();
        // The error state is recomputed once every flag set during reading is in place.
        updateError();
    }

    /**
     * Get the state of the particles list control.
     *
     * @return A map of all the properties of the particles list properties.
     */
    @Override
    public HashMap<String, Object> getState() {
        // Only the exchange rate goes into this map; ParticleType and Reaction have their own
        // getState.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("r_mix", exchangeRate.get());
        return properties;
    }

    /**
     * Subclass for a particle type.
     */
    public class ParticleType {
        //Some default particles are implemented. These are cycled using counter.
        public final String[] NAME_LIST = {"Nitrogen Gas", "Oxygen Gas", "Helium Gas", "Hydrogen Gas",
                "Chlorine Gas", "Vaporized Gold", "Vaporized Kryptonite"};
        /**
         * The three default arrays share an index, so default number n pairs NAME_LIST[n],
         * COLOR_LIST[n] and MASS_LIST[n]; each array has seven entries.
         */
        public final Color[] COLOR_LIST = {Color.VIOLET, Color.rgb(85, 185, 219), Color.DARKGRAY, Color.CYAN,
                Color.LIMEGREEN, Color.GOLD, Color.GREEN};
        public final double[] MASS_LIST = {28.0, 32.0, 4.0, 2.0, 71.0, 197.0, 42.0};
        /**
         * Read from the outer list when the object is created, before the constructor body runs;
         * each ParticleType has its own counter.
         */
        public int counter = particleTypesList.size();

        public StringProperty name = new SimpleStringProperty();
        public DoubleProperty mass = new SimpleDoubleProperty();
        public DoubleProperty permeability = new SimpleDoubleProperty(1.0);
        public ObjectProperty<Color> color = new SimpleObjectProperty<>();

        /**
         * Validity flags: the mass and permeability cells pass boolMass and boolPermeability to
         * their validators, and boolIllegalList is false while the name is a duplicate. boolTotal
         * is the AND of all three.
         */
        BooleanProperty boolMass = new SimpleBooleanProperty();
        BooleanProperty boolPermeability = new SimpleBooleanProperty();
        BooleanProperty boolIllegalList = new SimpleBooleanProperty();
        BooleanProperty boolTotal = new SimpleBooleanProperty();
        /**
         * Kept in a field so the controller can remove exactly this listener from boolList when
         * the type is discarded.
         */
        final ChangeListener<Boolean> boolListListener;

        /**
         * Handed to the table cells as [value property, flag]; the cells cast by position, so the
         * order of the adds in the constructor must stay.
         */
        public ArrayList<Object> nameProperties = new ArrayList<>();
        public ArrayList<Object> massProperties = new ArrayList<>();
        public ArrayList<Object> permeabilityProperties = new ArrayList<>();

        /**
         * Initialize the ParticleType.
         */
        public ParticleType() {
            //Pick default value from the list.
            name.set(NAME_LIST[counter % NAME_LIST.length]);
            // Example: with 9 types present, 9 % 7 = 2 gives "Helium Gas", 4.0 and DARKGRAY. The
            // eighth default name repeats the first, so it lands in illegalList if the first type
            // still has its default name.
            mass.set(MASS_LIST[counter % MASS_LIST.length]);
            color.set(COLOR_LIST[counter % COLOR_LIST.length]);
            counter += 1;
            //Boolean which is true if all the data is OK...
            boolTotal.bind(boolMass.and(boolPermeability).and(boolIllegalList));
            // Any change in this particle's validity reruns the tab's error check.
            boolTotal.addListener((observable, oldValue, newValue) -> updateError());
            //Properties for in the TableView's for the mass and permeability...
            massProperties.add(mass);
            massProperties.add(boolMass);
            permeabilityProperties.add(permeability);
            permeabilityProperties.add(boolPermeability);
            //Property for the data validation of the particle names -> if duplicates, they turn red.
            nameProperties.add(name);
            // The name column gets boolTotal rather than boolIllegalList, so the row turns red for
            // a bad mass or permeability as well as for a duplicate name.
            nameProperties.add(boolTotal);
            // Every edit of the name rechecks duplicates across all types.
            name.addListener((observable, oldValue, newValue) -> updateIllegalList());
            // This listener is created per particle; removing the particle or reading the list
            // from a file detaches it again.
            boolListListener = (observable, oldValue, newValue) ->
                    boolIllegalList.set(!illegalList.contains(this));
            // The listener only fires when updateError toggles boolList, so boolIllegalList stays
            // false, and boolTotal with it, until the first updateError after creation.
            boolList.addListener(boolListListener);
        }

        public void setNameProperties(ArrayList<Object> nameProperties) {
            this.nameProperties = nameProperties;
        }
        public void setMassProperties(ArrayList<Object> massProperties) {
            this.massProperties = massProperties;
        }
        public void setPermeabilityProperties(ArrayList<Object> permeabilityProperties) {
            this.permeabilityProperties = permeabilityProperties;
        }
        public void setColor(ObjectProperty<Color> color) {
            this.color = color;
        }


        /**
         * PropertyValueFactory uses these getters for the column keys "nameProperties",
         * "massProperties", "permeabilityProperties" and "color".
         */
        public ArrayList<Object> getNameProperties() {
            return nameProperties;
        }
        public ArrayList<Object> getMassProperties() {
            return massProperties;
        }
        public ArrayList<Object> getPermeabilityProperties() {
            return permeabilityProperties;
        }
        public ObjectProperty<Color> getColor() {
            return color;
        }

        /**
         * readTxtFile reads these fields back in the same order: header, name, mass, permeability,
         * color.
         */
        public void saveTxtFile(PrintWriter experimentWriter) {
            experimentWriter.println("<Particle Type>");
            experimentWriter.println("   name                   : " + name.get());
            experimentWriter.println("   mass [u]               : " + mass.get());
            experimentWriter.println("   permeability factor    : " + permeability.get());
            // The color components are doubles in 0.0 to 1.0 joined by semicolons; for example,
            // opaque pure red gives "1.0;0.0;0.0;1.0".
            experimentWriter.println("   color                  : " + color.get().getRed() + ";"
                   + color.get().getGreen() + ";"
                   + color.get().getBlue() + ";"
                   + color.get().getOpacity());
        }

        public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder,
                                double fileVersion) throws IOException {
            // Skips the header line; the values are then read in the order saveTxtFile wrote them.
            bufferedReader.readLine();
            name.set(parseTxtFileToString(bufferedReader));
            mass.set(parseTxtFileToDouble(bufferedReader));
            permeability.set(parseTxtFileToDouble(bufferedReader));
            color.set(parseTxtFileToColor(bufferedReader));
        }

        public HashMap<String, Object> getState() {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("particle_name", name.get());
            properties.put("mass", mass.get());
            // density and molar_enthalpy are fixed here and are not taken from any input.
            properties.put("density", 100.0);
            properties.put("molar_enthalpy", 40000.0);
            properties.put("permeability_factor", permeability.get());
            // Uses the same "red;green;blue;opacity" format as saveTxtFile.
            properties.put("particle_color", color.get().getRed()+";"
                    +color.get().getGreen()+";"
                    +color.get().getBlue()+";"
                    +color.get().getOpacity());
            return properties;
        }
    }

    /**
     * Separate cells for the particleTypesList tableView.
     */
    //Subclass for the particle names in the particle Table.
    class NameTextCell extends TableCell<ParticleType, ArrayList<Object>> {
        /**
         * Cells are reused for other rows, so the row-style binding from a previous item is undone
         * first; otherwise an old particle's flag would keep colouring the row.
         */
        @Override
        public void updateItem(ArrayList<Object> item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);
            //Unbind and reset the row style.
            getTableRow().styleProperty().unbind();
            getTableRow().styleProperty().set("");
            if (!empty && item != null) {
                TextField textField = new TextField();
                setGraphic(textField);
                // Typing writes straight into the particle's name property, which triggers the
                // duplicate check.
                Bindings.bindBidirectional(textField.textProperty(), (StringProperty) item.get(0));
                // The row gets a half-transparent red background while item.get(1) (boolTotal) is
                // false; only this column's cell touches the row style.
                getTableRow().styleProperty().bind(
                        Bindings.createObjectBinding(
                                () -> ((BooleanProperty) item.get(1)).get() ? "" :
                                        "-fx-background-color: rgba(255, 0, 0, .5);",
                                (BooleanProperty) item.get(1))
                );
            }
        }
    }
    //Cell for the particle masses.
    static class MassTextCell extends TableCell<ParticleType, ArrayList<Object>> {
        @Override
        public void updateItem(ArrayList<Object> item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);
            if (!empty && item != null) {
                TextField textField = new TextField();
                setGraphic(textField);
                // The validator gets boolMass (index 1), and the field is tied to mass (index 0).
                VTLUtilsDataValidators.attachNumericalValidator(textField,
                        UIConfigDataValidators.PARTICLES_PARTICLE_TYPE_MASS,
                        (BooleanProperty) item.get(1));
                VTLUtilsDataValidators.bindPropertyAndTextField((DoubleProperty) item.get(0), textField);
            }
        }
    }
    //Cell for the particle permeability factors.
    static class PermeabilityTextCell extends TableCell<ParticleType, ArrayList<Object>> {
        @Override
        public void updateItem(ArrayList<Object> item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);
            if (!empty && item != null) {
                // The field is only built when the cell is attached to a row that holds a
                // particle.
                if(this.getTableRow() != null && this.getTableRow().getItem() != null) {
                    TextField textField = new TextField();
                    setGraphic(textField);
                    VTLUtilsDataValidators.attachNumericalValidator(textField,
                            UIConfigDataValidators.PARTICLES_PARTICLE_TYPE_PERMEABILITY_FACTOR,
                            (BooleanProperty) item.get(1));
                    VTLUtilsDataValidators.bindPropertyAndTextField((DoubleProperty) item.get(0), textField);
                }
            }
        }
    }
    //Cell for the particle colors.
    static class ColorPickerCell extends TableCell<ParticleType, ObjectProperty<Color>> {
        @Override
        public void updateItem(ObjectProperty<Color> item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);
            if (!empty && item != null) {
                ColorPicker colorPicker = new ColorPicker();
                // A picked color goes straight into the particle's color property, and a color
                // loaded from a file shows in the picker.
                colorPicker.valueProperty().bindBidirectional(item);
                // The "button" style class plus the inline style shrink the picker to a 15px
                // swatch with no label.
                colorPicker.getStyleClass().add("button");
                colorPicker.setStyle("-fx-color-label-visible: false ; -fx-color-rect-width: 15px; " +
                        "-fx-color-rect-height: 15px; " +
                        "-fx-background-radius: 0; -fx-border-radius: 0; -fx-padding: -1 -4 -1 -4");
                //Center the item in a hbox.
                HBox hBox= new HBox();
                hBox.setAlignment(Pos.CENTER);
                hBox.getChildren().add(colorPicker);
                setGraphic(hBox);
            }
        }
    }

    /**
     * One reaction: a rate, an energy and one Stoichiometry per particle type; boolTotal combines
     * their validity, and its listener calls updateError.
     */
    public class Reaction {
        /**
         * The default rate is 0.0001; the tree labels this value "Reaction probability [-]".
         */
        DoubleProperty reactionRate = new SimpleDoubleProperty(0.0001);
        DoubleProperty energy = new SimpleDoubleProperty(0.0);
        /**
         * Not final: readTxtFile replaces it with a new list.
         */
        ListProperty<Stoichiometry> stoichiometryList;

        BooleanProperty boolRate = new SimpleBooleanProperty();
        BooleanProperty boolEnergy = new SimpleBooleanProperty();
        BooleanProperty boolStoichiometryCombination = new SimpleBooleanProperty();
        BooleanProperty boolTotal = new SimpleBooleanProperty();

        /**
         * Initialize the reaction.
         */
        public Reaction() {
            ObservableList<Stoichiometry> observableList = FXCollections.observableArrayList();
            this.stoichiometryList = new SimpleListProperty<>(observableList);

            // boolStoichiometryCombination starts false, and checkStoichiometry recomputes it
            // whenever a coefficient or its validity flag changes.
            boolTotal.bind(boolRate.and(boolEnergy).and(boolStoichiometryCombination));
            boolTotal.addListener((observable, oldValue, newValue) -> updateError());
            //stoichiometry should be added to all particleTypesList.
            for (var particleType : particleTypesList) {
                // Each entry starts at coefficient 0, so a new reaction stays invalid until at
                // least one positive and one negative coefficient are entered.
                addStoichiometry(particleType);
            }
        }

        public void removeStoichiometry(ParticleType particleType) {
            // Matches by object identity, not by name.
            stoichiometryList.removeIf(stoichiometry -> stoichiometry.particleType == particleType);
        }

        public void addStoichiometry(ParticleType particleType) {
            Stoichiometry stoichiometry = new Stoichiometry(particleType);
            stoichiometryList.add(stoichiometry);
        }
        /**
         * Valid only when every entry's flag is true and the coefficients include both signs;
         * zeros may sit alongside. For example, {-2, 1, 0} passes, while {0, 0}, {1, 2} and an
         * empty list fail. The first entry with a false flag ends the check as failed.
         */
        public void checkStoichiometry() {
            boolean hasPositive = false;
            boolean hasNegative = false;
            for (var stoichiometry: stoichiometryList) {
                if (!stoichiometry.boolStoichiometry.get()) {
                    boolStoichiometryCombination.set(false);
                    return;
                }
                if (stoichiometry.stoichiometricCoefficient.get() > 0) {
                    hasPositive = true;
                }
                if (stoichiometry.stoichiometricCoefficient.get() < 0) {
                    hasNegative = true;
                }
            }
            boolStoichiometryCombination.set(hasPositive && hasNegative);
        }

        public void saveTxtFile(PrintWriter experimentWriter) {
            // Reaction.readTxtFile reads this block back: header, rate, energy, entry count, then
            // a name and coefficient line for each entry.
            experimentWriter.println("<Particle Type>");
            experimentWriter.println("   rate                   : " + reactionRate.get());
            experimentWriter.println("   energy                 : " + energy.get());
            experimentWriter.println("   number of reactants    : " + stoichiometryList.size());
            for (var stoichiometry : stoichiometryList) {
                // Reactants are saved by name, so reading resolves them against the types loaded
                // before the reactions.
                experimentWriter.println("   reactant               : " + stoichiometry.particleType.name.get());
                experimentWriter.println("   stoichiometric factor  : " + stoichiometry.stoichiometricCoefficient.get());
            }
        }
        public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder,
                                double fileVersion) throws IOException {
            bufferedReader.readLine();
            reactionRate.set(parseTxtFileToDouble(bufferedReader));
            energy.set(parseTxtFileToDouble(bufferedReader));
            int N = parseTxtFileToInteger(bufferedReader);
            ObservableList<Stoichiometry> observableList = FXCollections.observableArrayList();
            // A new list replaces the one the constructor filled; entries created below run
            // checkStoichiometry against this new list.
            stoichiometryList = new SimpleListProperty<>(observableList);
            for (int n = 0 ; n < N; n++) {
                String name = parseTxtFileToString(bufferedReader);
                int stoichiometry = parseTxtFileToInteger(bufferedReader);
                //Find the particle type with this name.
                for (var particleType : particleTypesList) {
                    if (particleType.name.get().equals(name)) {
                        stoichiometryList.add(new Stoichiometry(particleType, stoichiometry));
                    }
                }
            }
        }

        /**
         * Entries are numbered by list position: the coefficient of entry n is stored under
         * "stoichiometryparticle_name_n", next to "particle_name_n".
         */
        public HashMap<String, Object> getState() {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("reaction_rate", reactionRate.get());
            properties.put("reaction_energy", energy.get());
            int n = 0;
            for (var stoichiometry : stoichiometryList) {
                properties.put("particle_name_"+n, stoichiometry.particleType.name.get());
                properties.put("stoichiometryparticle_name_"+n, stoichiometry.stoichiometricCoefficient.get());
                n+=1;
            }
            return properties;
        }

        /**
         * Subclass for a single element of the reaction.
         */
        class Stoichiometry {
            /**
             * A coefficient of 0 counts as neither reactant nor product in checkStoichiometry.
             */
            IntegerProperty stoichiometricCoefficient = new SimpleIntegerProperty(0);
            BooleanProperty boolStoichiometry = new SimpleBooleanProperty();
            ParticleType particleType;

            /**
             * Construct the stoichiometry.
             */
            public Stoichiometry(ParticleType particleType) {
                this.particleType = particleType;
                // Both listeners call the enclosing Reaction's checkStoichiometry, so any edit
                // re-evaluates the whole reaction.
                stoichiometricCoefficient.addListener((observable, oldValue, newValue) -> checkStoichiometry());
                boolStoichiometry.addListener((observable, oldValue, newValue) -> checkStoichiometry());
                // Runs before this entry is in stoichiometryList, so it judges only the entries
                // already there.
                checkStoichiometry();
            }
            public Stoichiometry(ParticleType particleType, int stoichiometricCoefficient) {
                this(particleType);
                this.stoichiometricCoefficient.set(stoichiometricCoefficient);
                // Setting the coefficient already fires the listener when the value changes; this
                // explicit check also covers a coefficient of 0, where nothing changes and no
                // listener fires.
                checkStoichiometry();
            }
        }
    }

    /**
     * Subclasses for the tree items of the reaction.
     */
    //Root class for a TreeItem...
    static class TreeItemReaction extends TreeItem<String> {
        Reaction reaction;

        public TreeItemReaction(Reaction reaction) {
            this.reaction = reaction;
            // The tree's String value stays empty; all content is in the graphic.
            setValue("");
            //Label for the reaction, highlighted red when the reaction has an error.
            Label label = new Label("Reaction");
            setGraphic(label);
            // The label gets a half-transparent red background while reaction.boolTotal is false.
            getGraphic().styleProperty().bind(
                    Bindings.createObjectBinding(() -> reaction.boolTotal.get() ? "" :
                                    "-fx-background-color: rgba(255, 0, 0, .5);",
                            reaction.boolTotal)
            );
            // updateReactionTable calls addChildren again after clearing the children; calling it
            // without clearing would duplicate the rows.
            addChildren();
        }
        //Method used to construct the TreeItems for this reaction.
        public void addChildren() {
            //Rate of this reaction.
            TreeItemRate treeItemRate = new TreeItemRate(reaction);
            // The children are ordered as rate, then energy, then one stoichiometry row per entry
            // in list order.
            getChildren().add(treeItemRate);
            //And energy of this reaction.
            TreeItemEnergy treeItemEnergy = new TreeItemEnergy(reaction);
            getChildren().add(treeItemEnergy);
            //Children for the stoichiometry.
            for (var stoichiometry : reaction.stoichiometryList) {
                TreeItemStoichiometry treeItemStoichiometry = new TreeItemStoichiometry(stoichiometry);
                getChildren().add(treeItemStoichiometry);
            }
        }

        public Reaction getReaction() {
            return reaction;
        }

        //SubClass for the reaction rate.
        static class TreeItemRate extends TreeItem<String> {
            /**
             * Each rebuild creates a new text field on the same reactionRate and boolRate
             * properties, so the values survive a rebuild.
             */
            public TreeItemRate(Reaction reaction) {
                setValue("");
                //Text field for the rate.
                TextField textField = new TextField();
                VTLUtilsDataValidators.attachNumericalValidator(textField,
                        UIConfigDataValidators.PARTICLES_REACTION_RATE, reaction.boolRate);
                VTLUtilsDataValidators.bindPropertyAndTextField(reaction.reactionRate, textField);
                textField.setMinWidth(50);
                textField.setMaxWidth(50);
                textField.setPrefWidth(50);
                //Initialize the label.
                Label label = new Label("Reaction probability [-]");
                //Spacer between the label and the text field.
                Region region = new Region();
                // The spacer grows and pushes the fixed 50px field to the right edge.
                HBox.setHgrow(region, Priority.ALWAYS);
                //Lay out the items in a hbox.
                HBox hBox = new HBox();
                hBox.getChildren().add(label);
                hBox.getChildren().add(region);
                hBox.getChildren().add(textField);
                setGraphic(hBox);
            }
        }
        //SubClass for the reaction energy.
        static class TreeItemEnergy extends TreeItem<String> {
            public TreeItemEnergy(Reaction reaction) {
                setValue("");
                //Text field for the energy.
                TextField textField = new TextField();
                // The energy field reports into reaction.boolEnergy, one of the three inputs of
                // the reaction's boolTotal.
                VTLUtilsDataValidators.attachNumericalValidator(textField,
                        UIConfigDataValidators.PARTICLE_REACTION_ENERGY, reaction.boolEnergy);
                VTLUtilsDataValidators.bindPropertyAndTextField(reaction.energy, textField);
                textField.setMinWidth(50);
                textField.setMaxWidth(50);
                textField.setPrefWidth(50);
                //Initialize the label.
                Label label = new Label("Reaction energy[J/mol]");
                //Spacer between the label and the text field.
                Region region = new Region();
                HBox.setHgrow(region, Priority.ALWAYS);
                //Lay out the items in a hbox.
                HBox hBox = new HBox();
                hBox.getChildren().add(label);
                hBox.getChildren().add(region);
                hBox.getChildren().add(textField);
                setGraphic(hBox);
            }
        }
        //SubClass for a stoichiometric coefficient.
        static class TreeItemStoichiometry extends TreeItem<String> {
            public TreeItemStoichiometry(Reaction.Stoichiometry stoichiometry) {
                setValue("");
                //Label with the particle name.
                Label label = new Label();
                // The label follows renames of the particle type, for example "Oxygen Gas
                // (stoichiometry): ".
                label.textProperty().bind(stoichiometry.particleType.name.concat(" (stoichiometry): "));
                // The fixed 200px label keeps the coefficient fields of all rows lined up.
                label.setMinWidth(200);
                label.setMaxWidth(200);
                label.setPrefWidth(200);
                TextField textField = new TextField();
                // Its flag is boolStoichiometry, whose listener runs checkStoichiometry on every
                // change.
                VTLUtilsDataValidators.attachNumericalValidator(textField,
                        UIConfigDataValidators.PARTICLES_REACTION_STOICHIOMETRY,
                        stoichiometry.boolStoichiometry);
                VTLUtilsDataValidators.bindPropertyAndTextField(stoichiometry.stoichiometricCoefficient, textField);
                textField.setMinWidth(50);
                textField.setMaxWidth(50);
                textField.setPrefWidth(50);
                //Spacer between the label and the text field.
                Region region = new Region();
                HBox.setHgrow(region, Priority.ALWAYS);
                //Lay out the items in a hbox.
                HBox hBox = new HBox();
                hBox.getChildren().add(label);
                hBox.getChildren().add(region);
                hBox.getChildren().add(textField);
                setGraphic(hBox);
            }
        }
    }
}
