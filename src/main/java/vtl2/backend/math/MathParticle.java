/*
 * Static helpers that act in place on each particle's data array: in the 3D layout indices 0 to 2
 * hold position and 3 to 5 hold velocity, while the 1D helpers read index 0 as position and index
 * 1 as velocity. The two phase-change methods rescale velocity so kinetic energy drops or rises by
 * the particle's enthalpy, and swap in the new boundaries array. The energy sums return an
 * atomic-mass total and a particle-mass total side by side.
 */
package vtl2.backend.math;

import java.util.ArrayList;

import vtl2.backend.core.Particle;

public class MathParticle {

    /**
     * Only a liquid particle whose kinetic energy exceeds its enthalpy is converted; otherwise
     * velocity and boundaries stay as they were.
     */
    public static void toGas(Particle p, double[] newBoundaries) {
        if (p.state == Particle.LIQUID) {
            double[] p_data = p.data;
            double kinE = 0.5 * p.mParticle * getSpeed2(p_data);
            if (kinE > p.particle_enthalpy) {
                // Scaling every velocity component by sqrt(1 - H/E) multiplies speed squared by 1
                // - H/E, so kinetic energy becomes E - H; for example, E = 10 and H = 6 give a
                // factor of about 0.632 and a new energy of 4.
                double scalingConst = Math.sqrt(1 - p.particle_enthalpy / kinE);
                p_data[3] *= scalingConst;
                p_data[4] *= scalingConst;
                p_data[5] *= scalingConst;
                p.boundaries = newBoundaries;
            }
        }
        else
            System.out.println("Warning: Gas particle moved to liquid.");
    }

    /**
     * Mirrors toGas with no energy threshold: a gas particle gains its enthalpy as kinetic energy.
     */
    public static void toLiquid(Particle p, double[] newBoundaries) {
        if (p.state == Particle.GAS) {
            double[] p_data = p.data;
            double kinE = 0.5 * p.mParticle * getSpeed2(p_data);
            // A factor of sqrt(1 + H/E) gives kinetic energy E + H; for example, E = 4 and H = 6
            // give a factor of about 1.58 and a new energy of 10.
            double scalingConst = Math.sqrt(1 + p.particle_enthalpy / kinE);
            p_data[3] *= scalingConst;
            p_data[4] *= scalingConst;
            p_data[5] *= scalingConst;
            p.boundaries = newBoundaries;
        }
        else
            System.out.println("Warning: Liquid particle moved to liquid.");
    }

    /**
     * One explicit Euler step: each position advances by its current velocity times dt, and
     * velocities are left unchanged.
     */
    public static void move(ArrayList<Particle> particleArray, double dt) {
        for (Particle p : particleArray) {
            double[] data = p.data;
            data[0] += data[3] * dt;
            data[1] += data[4] * dt;
            data[2] += data[5] * dt;
        }
    }


    /**
     * Same step for the 1D layout, where velocity sits at index 1.
     */
    public static void move1D(ArrayList<Particle> particleArray, double dt) {
        for (Particle p : particleArray) {
            double[] data = p.data;
            data[0] += data[1] * dt;
        }
    }

    public static double getSpeed2(double[] particle) {
        return particle[3] * particle[3] +  particle[4] * particle[4] +  particle[5] * particle[5];
    }

    public static double getSpeed(double[] particle) {
        return Math.sqrt(getSpeed2(particle));
    }

    /**
     * Square root of a square, so this is the absolute value of the 1D velocity.
     */
    public static double getSpeed1D(double[] particle) {
        return Math.sqrt(particle[1] * particle[1]);
    }

    // returns array with energies, first element is atomic, second is particle.
    public static double[] getTotalKineticEnergy(ArrayList<Particle> particleArray) {
        // Index 0 sums atomic mass times speed squared and index 1 sums particle mass times speed
        // squared; an empty list returns both as zero.
        double[] energy = {0d,0d};
        for (Particle p : particleArray) {
            double[] tmp = p.data;
            double speed2 = tmp[3] * tmp[3] +  tmp[4] * tmp[4] +  tmp[5] * tmp[5];
            energy[0] += p.mAtomic * speed2;
            energy[1] += p.mParticle * speed2;
        }
        // The factor one half is applied once, after the loop, rather than once per particle.
        energy[0] *= 0.5;
        energy[1] *= 0.5;
        return energy;
    }

    // Array with information about X particle, Y and Z.
    public static double[][] getTotalKineticEnergyDirectional(ArrayList<Particle> particleArray) {
        // The first index is the axis (0 = x, 1 = y, 2 = z) and the second picks the atomic (0) or
        // particle (1) mass, matching the pair layout of getTotalKineticEnergy.
        double[][] energy = new double[3][2];
        for (Particle p : particleArray) {
            double[] tmp = p.data;
            double[] speed2 = {tmp[3] * tmp[3], tmp[4] * tmp[4], tmp[5] * tmp[5] };
            energy[0][0] += p.mAtomic * speed2[0];
            energy[0][1] += p.mParticle * speed2[0];
            energy[1][0] += p.mAtomic * speed2[1];
            energy[1][1] += p.mParticle * speed2[1];
            energy[2][0] += p.mAtomic * speed2[2];
            energy[2][1] += p.mParticle * speed2[2];
        }
        energy[0][0] *= 0.5;
        energy[0][1] *= 0.5;
        energy[1][0] *= 0.5;
        energy[1][1] *= 0.5;
        energy[2][0] *= 0.5;
        energy[2][1] *= 0.5;
        return energy;
    }


    /**
     * 1D counterpart of getTotalKineticEnergy, using index 1 as the only velocity component.
     */
    public static double[] getTotalKineticEnergy1D(ArrayList<Particle> particleArray) {
        double[] energy = {0d,0d};
        for (Particle p : particleArray) {
            double[] tmp = p.data;
            double speed2 = tmp[1] * tmp[1];
            energy[0] += p.mAtomic * speed2;
            energy[1] += p.mParticle * speed2;
        }
        energy[0] *= 0.5;
        energy[1] *= 0.5;
        return energy;
    }




}
