package model.physics;

/**
 * This class contains all the used constants.
 * */

public class Constants {
    /**
     * Rounded physical constants in SI units; kB in J/K, R in J/(mol K), atomicUnit in kg.
     */
    public static final double pi = 3.141593;
    public static final double kB = 1.380649E-23;
    public static final double R = 8.314463;
    public static final double atomicUnit = 1.660539E-27;
    public static final double Na = 6.022141E23;
    public static final double eV = 1.6021766E-19; // e*V
}
