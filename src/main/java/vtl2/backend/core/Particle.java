/*
 * Holds one simulated particle as a mutable record: its data and boundaries arrays, its masses,
 * its emitter and type indices, and a state code. The constructor stores the array references as
 * given, so the caller and the particle share those arrays.
 */
package vtl2.backend.core;

public class Particle
{
    public static final int GAS = 0;
    public static final int LIQUID = 1;

    public double[] data;
    public double[] boundaries;

    public double mParticle;  // particle mass
    public double mAtomic;    // atomic mass
    public int emitterID;
    public int typeID;
    public double permeability_factor;
    /**
     * Holds GAS (0) or LIQUID (1), but nothing here checks the value.
     */
    public int state;

    public double density;
    public double particle_enthalpy;

    public Particle(double[] data, double[] boundaries, double mParticle, double mAtomic,
                    double permeability_factor, int emitterID, int typeID,
                    int state, double density, double particle_enthalpy)
    {
        this.data = data;
        this.boundaries = boundaries;
        this.mParticle = mParticle;
        this.mAtomic = mAtomic;
        this.permeability_factor = permeability_factor;
        this.emitterID = emitterID;
        this.typeID = typeID;
        this.state = state;
        this.density = density;
        this.particle_enthalpy = particle_enthalpy;
    }
}
