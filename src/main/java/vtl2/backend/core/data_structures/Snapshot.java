package vtl2.backend.core.data_structures;

/**
 * Bundles a particle array with its simulation DataStorage; both references are stored as given,
 * so later changes to either show through the snapshot.
 */
public class Snapshot {

    private final double[][] particleArray;
    private final DataStorage dataStorage;


    // Snapshot holds information on particleArray and information on simulation
    // dataStorage holds general information and information about simulation, so Snapshot can wrap it too.
    public Snapshot(DataStorage dataStorage, double[][] particleArray) {
        this.dataStorage = dataStorage;
        this.particleArray = particleArray;
    }

    public double[][] getParticleArray() {
        return particleArray;
    }

    public DataStorage getDataStorage() {
        return dataStorage;
    }

}
