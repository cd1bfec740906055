/*
 * Wraps one DataStorage of initial properties and answers questions about the experiment by
 * reading its keys. Stage namespaces come from DataStorage.getNamespaceStage(n) and hold per-stage
 * component properties, while "namespace_properties" holds particle types, reactions and global
 * simulation settings. Presence checks test whether a component has one telling property in stage
 * 0. Counts come from matching substrings in namespace or key names. Per-stage helpers loop over
 * indices 0 to getNumberOfStages()-1. Time and step conversions scale by total_simulation_time and
 * total_simulation_steps.
 */
package vtl2.backend.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.paint.Color;

import vtl2.backend.core.data_structures.DataStorage;

/**
 * Class representing an experiment definition, in particular:
 *  <ul>
 *      <li> initial state of properties : {@link #initialState} </li>
 *      <li> stages : {@link #getNumberOfStages()}  </li>
 *      <li> particle species : {@link #getNumberOfReactants()} </li>
 *      <li> reactions : {@link #getNumberOfReactions()} </li>
 *  </ul>
 */
public class ExperimentDefinition
{
    /**
     * The field is private and has no setter, and loadFromXML always throws, so this class is
     * filled only through the reference returned by getInitialState.
     */
    private DataStorage initialState = new DataStorage();

    /**
     * Load the properties from an XML file. Currently unsupported.
     * @param xmlFilePath The filepath to the XML file encoding all information about the experiment.
     */
    public void loadFromXML(String xmlFilePath)
    {
        throw new UnsupportedOperationException("Unsupported method");
    }

    /**
     * Return the initial state of properties.
     * @return the stored {@link DataStorage} storing properties in all namespaces.
     */
    public DataStorage getInitialState()
    {
        return(initialState);
    }


    /**
     * Returns the raw stored Object, and the caller casts it; the per-stage helpers below cast to
     * Double, Boolean or String.
     */
    public Object get(String namespace, String name, String property)
    {
        return(initialState.getProperty(namespace,name,property));
    }

    /**
     * Presence is inferred from one property in stage 0: x for the chambers and the connector,
     * pistonPosition for the pistons, mass for the middle piston, permeability_on for the membrane
     * and conductivity_on for the heat conductor.
     */
    public boolean hasTopChamber()
    {
        return(initialState.hasProperty(DataStorage.getNamespaceStage(0),"chamber_top","x"));
    }

    public boolean hasBottomChamber()
    {
        return(initialState.hasProperty(DataStorage.getNamespaceStage(0),"chamber_bottom","x"));
    }

    public boolean hasConnector()
    {
        return(initialState.hasProperty(DataStorage.getNamespaceStage(0),"connector","x"));
    }

    public boolean hasTopPiston()
    {
        return(initialState.hasProperty(DataStorage.getNamespaceStage(0),"chamber_top","pistonPosition"));
    }

    public boolean hasBottomPiston()
    {
        return(initialState.hasProperty(DataStorage.getNamespaceStage(0),"chamber_bottom","pistonPosition"));
    }

    public boolean hasMiddlePiston()
    {
        return(initialState.hasProperty(DataStorage.getNamespaceStage(0),"connector","mass"));
    }

    public boolean isPhaseTransitionEnabled()
    {
        return(false);
    }

    public boolean hasMembrane()
    {
        return(initialState.hasProperty(DataStorage.getNamespaceStage(0),"connector","permeability_on"));
    }

    public boolean hasHeatConductor()
    {
        return(initialState.hasProperty(DataStorage.getNamespaceStage(0),"connector","conductivity_on"));
    }

    public int getNumberOfStages()
    {
        // Counts namespaces whose name contains namespace_stage, and callers then address them as
        // getNamespaceStage(0) up to count-1.
        return((int)(initialState.getNamespaces().stream().filter(x -> x.contains("namespace_stage")).count()));
    }

    public int getNumberOfEmitters()
    {
        // Matches substrings in the keys of stage 0, so any two component keys containing
        // "emitter" give 2.
        return((int)(initialState.getNamespace(DataStorage.getNamespaceStage(0)).keySet().stream().filter(x -> x.contains("emitter")).count()));
    }

    /**
     * Return the number of different species (particle types).
     * @return the number of different species.
     */
    public int getNumberOfReactants()
    {
        return((int)(initialState.getNamespace("namespace_properties").keySet().stream().filter(x -> x.contains("particle_type")).count()));
    }

    /**
     * Return the number of different reactions.
     * @return the number of different reactions.
     */
    public int getNumberOfReactions()
    {
        return((int)(initialState.getNamespace("namespace_properties").keySet().stream().filter(x -> x.contains("reaction")).count()));
    }

    public int getStageIDAtTime(double time)
    {
        // Clamps time into [0, duration]: with a duration of 10, -3 becomes 0 and 15 becomes 10.
        // It then returns the first stage whose time_end is at or after that time. With time_end
        // values 4 and 10, time 4 gives stage 0 and 4.5 gives stage 1. A NaN time stays NaN
        // through the clamp, fails every comparison and returns -1.
        time = Math.max(0,Math.min(time,this.getDuration()));
        for(int n=0;n<getNumberOfStages();n++)
        {
            double time_end = (double)(getInitialState().getProperty(DataStorage.getNamespaceStage(n),"stage","time_end"));
            if(time<=time_end) return(n);
        }
        return(-1);
    }

    public double getDuration()
    {
        // The duration is the last stage's time_end; with zero stages the stage index requested is
        // -1.
        return((double)(initialState.getProperty(DataStorage.getNamespaceStage(getNumberOfStages()-1),"stage","time_end")));
    }

    public boolean containsKeyset(String[] keyset)
    {
        // The keyset must hold namespace, component and property in that order; entries after the
        // third are ignored.
        return(initialState.hasProperty(keyset[0],keyset[1],keyset[2]));
    }

    public Color[] getColorScheme()
    {
        Color[] colorArray = new Color[this.getNumberOfReactants()];
        for(int n=0;n<getNumberOfReactants();n++)
        {
            // Particle type n is looked up under the name getParticleTypeName(n), so types must be
            // numbered 0 to count-1.
            HashMap<String,Object> particleProperties = getInitialState().getComponentProperties("namespace_properties", DataStorage.getParticleTypeName(n));
            String colorString = (String)particleProperties.get("particle_color");
            // particle_color must hold red, green, blue and opacity separated by semicolons, each
            // in 0 to 1, or parsing or Color.color throws. For example "1;0.5;0;1" gives opaque
            // orange.
            double r = Double.parseDouble(colorString.split(";")[0]);
            double g = Double.parseDouble(colorString.split(";")[1]);
            double b = Double.parseDouble(colorString.split(";")[2]);
            double o = Double.parseDouble(colorString.split(";")[3]);
            Color color = Color.color(r,g,b,o);
            colorArray[n] = color;
        }
        return(colorArray);
    }

    public ArrayList<Double> getPropertyEachStage(String name, String property)
    {
        ArrayList<Double> res = new ArrayList<Double>();
        int numStages = this.getNumberOfStages();
        for(int n=0;n<numStages;n++)
        {
            // Each stage's value is cast to Double, so the property must be stored as a Double in
            // every stage.
            res.add((Double)(get(DataStorage.getNamespaceStage(n),name,property)));
        }
        return(res);
    }

    public ArrayList<Double> getBooleanPropertyEachStage(String name, String property)
    {
        ArrayList<Double> res = new ArrayList<Double>();
        int numStages = this.getNumberOfStages();
        for(int n=0;n<numStages;n++)
        {
            // Maps true to 1.0 and false to 0.0, giving the same list shape as
            // getPropertyEachStage.
            res.add((((Boolean)(get(DataStorage.getNamespaceStage(n),name,property))) ? 1.0 : 0.0));
        }
        return(res);
    }

    public ArrayList<Integer> getString2IntegerPropertyEachStage(String name, String property, List<String> options)
    {
        ArrayList<Integer> res = new ArrayList<Integer>();
        int numStages = this.getNumberOfStages();
        for(int n=0;n<numStages;n++)
        {
            // Replaces each stage's string with its index in options. With options [Sharp,
            // Smooth], the value Smooth gives 1, and a value not listed gives -1.
            res.add(options.indexOf((String)(get(DataStorage.getNamespaceStage(n),name,property))));
        }
        return(res);
    }

    public ArrayList<Double> getStringPropertyEachStage(String name, String property, List<String> options)
    {
        ArrayList<Double> res = new ArrayList<Double>();
        int numStages = this.getNumberOfStages();
        for(int n=0;n<numStages;n++)
        {
            // Uses the same index lookup as above, multiplied by 1.0 to yield doubles; an
            // unmatched value gives -1.0.
            res.add(1.0*options.indexOf((String)(get(DataStorage.getNamespaceStage(n),name,property))));
        }
        return(res);
    }

    public ArrayList<Integer> getStageTransitions()
    {
        ArrayList<Integer> res = new ArrayList<Integer>();
        // The result has numStages+1 entries: 0, the step at which each later stage starts, then
        // total_simulation_steps. With a total time of 10, 1000 steps and stage 1 starting at 4,
        // it gives [0, 400, 1000].
        res.add(0);
        int numStages = this.getNumberOfStages();
        for(int n=0;n<numStages-1;n++)
        {
            res.add(time2simulationStep((double)(initialState.getProperty(DataStorage.getNamespaceStage(n+1),"stage","time_start"))));
        }
        res.add((int)(initialState.getProperty("namespace_properties","properties_global","total_simulation_steps")));
        return(res);
    }

    public int time2simulationStep(double t)
    {
        double totalTime = (double)(initialState.getProperty("namespace_properties","properties_global","total_simulation_time"));
        int totalSteps = (int)(initialState.getProperty("namespace_properties","properties_global","total_simulation_steps"));

        // The int cast truncates toward zero: with a total time of 10 and 1000 steps, t=2.345
        // gives 234.5, which becomes step 234.
        return((int)((t/totalTime)*totalSteps));
    }

    public double simulationStep2Time(int s)
    {
        double totalTime = (double)(initialState.getProperty("namespace_properties","properties_global","total_simulation_time"));
        int totalSteps = (int)(initialState.getProperty("namespace_properties","properties_global","total_simulation_steps"));
        // This reverses time2simulationStep without rounding: step 234 gives 2.34, so a round trip
        // can lose up to one step's worth of time.
        return(((double)s/totalSteps)*totalTime);
    }

    public boolean is1D()
    {
        // Dimensionality is decided only by an exact string match on the top chamber's class_path
        // in stage 0.
        return(initialState.getProperty(DataStorage.getNamespaceStage(0),"chamber_top","class_path").equals("vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber1D"));
    }
}
