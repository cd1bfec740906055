package vtl2.backend.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import model.physics.Constants;

import vtl2.backend.math.MathParticle;
import vtl2.backend.math.MathRandom;

public class PhysicsSubroutines {
    /**
     * Length of the ring buffer each ReporterSmoother allocates; this is the window its average
     * covers.
     */
    public static int BUFFER_SIZE = 1000; // necessary for smoothed outputs

    /**
     * Running total of every value registered, never reset.
     */
    static public class ReporterCumulative{
        double quantity = 0;
        public ReporterCumulative(){}

        public void registerValue(double val){
            quantity += val;
        }

        public double getValue(){
            return quantity;
        }
    }

    /**
     * Keeps the most recent BUFFER_SIZE values and reports either the last one or their mean; both
     * return 0 before any value arrives.
     */
    static public class ReporterSmoother{
        /**
         * The buffer size is read when the object is created, so changing BUFFER_SIZE later
         * affects only smoothers built afterwards.
         */
        private double[] values = new double[BUFFER_SIZE];
        private int index = 0;
        public ReporterSmoother(){}

        public void registerValue(double val){
            // Ring buffer: once BUFFER_SIZE values are stored, each new value overwrites the
            // oldest slot. index keeps counting past the buffer length.
            values[index % values.length] = val;
            index++;
        }

        public double getLastValue(){
            if (index == 0) return 0;
            return values[((index - 1) % values.length)];
        }

        /**
         * Averages only filled slots: before the buffer wraps, the divisor is index, not
         * BUFFER_SIZE. Example: after 3 values 2, 4, 6 the result is 4; after wrapping it is the
         * mean of the last BUFFER_SIZE values.
         */
        public double getValue(){
            if (index == 0) return 0;

            double output = 0;
            for (int n = 0; n < Math.min(index, values.length); n++){
                output += values[n];
            }

            return output / Math.min(index, values.length);

        }
    }

    /**
     * Piecewise property schedule: entry n applies from simulationSteps[n] on, and each stage
     * either jumps to its value or eases in from the previous stage's value.
     */
    static public class PropertySmoother{
        private ArrayList<Integer> simulationSteps;
        private ArrayList<Double> propertyValues;
        public static final int TRANSITION_SMOOTH = 0;
        public static final int TRANSITION_STEP   = 1;
        private int[] transitionType ;

        public PropertySmoother(ArrayList<Integer> simulationSteps, ArrayList<Double> propertyValues, int transitionType){
            this.simulationSteps = simulationSteps;
            this.propertyValues = propertyValues;
            // Every stage gets the same transition type.
            this.transitionType = new int[simulationSteps.size()];
            Arrays.fill(this.transitionType, transitionType);
        }


        public PropertySmoother(ArrayList<Integer> simulationSteps, ArrayList<Double> propertyValues, List<Double> transitionType){
            this.simulationSteps = simulationSteps;
            this.propertyValues = propertyValues;
            // Transition types arrive as doubles and are truncated to int, one per stage; the list
            // should be at least as long as the step list.
            this.transitionType = new int[transitionType.size()];
            for (int n = 0; n < transitionType.size(); n++) this.transitionType[n] = transitionType.get(n).intValue() ;
        }

        public double propertyTransition(double initialValue, double targetValue, int stepStageStarted, int stepStageEnds, int t){
            int t_rel = t - stepStageStarted;
            // The ramp finishes after 75% of the stage length and holds the target afterwards.
            // Example: start 100, end 200 gives t_tot 75, and at t=130 the value is target -
            // (target-initial)*0.6*0.6.
            double t_tot = 0.75 * (double)(stepStageEnds - stepStageStarted);
            if(t_rel < t_tot){
                // Quadratic ease-out: slope is steepest at the stage start and reaches zero at
                // t_tot, so there is no jump when the value clamps to the target.
                return targetValue - (targetValue - initialValue) * (1 - t_rel/t_tot) * (1 - t_rel/t_tot);
            } else{
                return targetValue;
            }
        }

        public void setValue(int stage, double value){
            propertyValues.set(stage, value);
        }
        public double getValue(int simStep){
            // Defaults to the last stage when no start step exceeds simStep. If the first start
            // step is already greater than simStep, stage becomes -1 and the lookup below fails,
            // so simulationSteps[0] should not exceed the first queried step.
            int stage = propertyValues.size() - 1;
            for (int n = 0; n < simulationSteps.size(); n++){
                if(simulationSteps.get(n) > simStep){
                    stage = n - 1;
                    break;
                }
            }

            // Stage 0 never blends: it has no earlier value to start from. stage+1 must exist, so
            // a smooth stage that is the last entry, or a step count of or past the last start
            // step, reads past the end of simulationSteps.
            if (stage > 0 && transitionType[stage] == TRANSITION_SMOOTH)
                return propertyTransition(
                        propertyValues.get(Math.max(0, stage - 1)),
                        propertyValues.get(          stage),
                        simulationSteps.get(Math.max(0, stage)),
                        simulationSteps.get(         stage+1),
                        simStep
                );
            else
                return propertyValues.get(stage);

        }
    }

    /**
     * Test on a particle data array, laid out as [x, y, z, vx, vy, vz].
     */
    public interface ParticleSelector{
        boolean op(double[] data);
    }


    /**
     * Returns the change in kinetic energy of the selected chamber particles. Positions for the
     * virtual bath partner are drawn uniformly inside chamberGeometry, laid out as (x1, y1, z1,
     * x2, y2, z2).
     */
    public static double particleHeatExchangeWithBath(ArrayList<Particle> particleList,
                                             ArrayList<Particle> bathParticles,
                                             double bathTargetTemperature,
                                             Predicate<double[]> particleListSelector,
                                             double[] chamberGeometry){
        /*
        Attempts to heat particles inside a certain chamber.
        The temperature of the bath is determined by constructing a new bath from a user-defined biased particle pool,
        which can mimic a boltzmann distribution at a different temperature, or two boltzmann distributions at different
        temperatures
        **/

        ArrayList<Particle> bathParticlePool = bathParticles; // bath is implemented via a generative model
        ArrayList<Particle> chamberParticles = new ArrayList<>();
        int mode = 1;

        // determine which particles go in which chamber
        for(Particle p:particleList)
            if (particleListSelector.test(p.data))
                chamberParticles.add(p);

        // extract initial measured energy
        double e_kin_ch1 = MathParticle.getTotalKineticEnergy(chamberParticles)[1];

        for(Particle particle1:chamberParticles){
            double[] p1 = particle1.data;


            // select target particle (bath particles are not removed from the pool)
            int target_id = MathRandom.nextInt(bathParticlePool.size());
            Particle particle2 = bathParticlePool.get(target_id);
            // Velocity scales with the square root of temperature, so pool velocities are taken as
            // sampled at 300 and rescaled. Example: 1200 gives a factor of 2.
            double tempScaling = Math.sqrt(bathTargetTemperature/300);
            double[] p2 = {
                    chamberGeometry[0] + (chamberGeometry[3] - chamberGeometry[0]) * MathRandom.nextUni(), // x
                    chamberGeometry[1] + (chamberGeometry[4] - chamberGeometry[1]) * MathRandom.nextUni(), // y
                    chamberGeometry[2] + (chamberGeometry[5] - chamberGeometry[2]) * MathRandom.nextUni(), // z
                    particle2.data[3] * tempScaling,
                    particle2.data[4] * tempScaling,
                    particle2.data[5] * tempScaling
            };



            // Only the selected particle is reassigned; the bath partner's energy sets the pair
            // budget but the partner is built fresh each pass, so the bath acts as an unlimited
            // reservoir.
            if(mode == 1){
                // Compute velocities from Gaussian directions and exponential energies
                // Extract terms for theta_i
                double g_i0 = MathRandom.nextNorm();
                double g_i1 = MathRandom.nextNorm();
                double g_i2 = MathRandom.nextNorm();
                double g_k0 = MathRandom.nextNorm();
                double g_k1 = MathRandom.nextNorm();
                double g_k2 = MathRandom.nextNorm();
                double g_i = g_i0 * g_i0 + g_i1 * g_i1 + g_i2 * g_i2;
                double g_k = g_k0 * g_k0 + g_k1 * g_k1 + g_k2 * g_k2;

                // initialize velocities
                double u_i = Math.log(MathRandom.nextUni());
                double u_k = Math.log(MathRandom.nextUni());

                // compute velocities
                double v_i0 = Math.sqrt(-u_i/ (particle1.mAtomic * g_i)) * g_i0;
                double v_i1 = Math.sqrt(-u_i/ (particle1.mAtomic * g_i)) * g_i1;
                double v_i2 = Math.sqrt(-u_i/ (particle1.mAtomic * g_i)) * g_i2;
                double v_i = v_i0 * v_i0 + v_i1 * v_i1 + v_i2 * v_i2;
                double v_k0 = Math.sqrt(-u_k/ (particle2.mAtomic * g_k)) * g_k0;
                double v_k1 = Math.sqrt(-u_k/ (particle2.mAtomic * g_k)) * g_k1;
                double v_k2 = Math.sqrt(-u_k/ (particle2.mAtomic * g_k)) * g_k2;
                double v_k = v_k0 * v_k0 + v_k1 * v_k1 + v_k2 * v_k2;

                // compute energies to scale
                double p_vi = p1[3] *  p1[3] + p1[4] *  p1[4] + p1[5] *  p1[5];
                double p_vk = p2[3] *  p2[3] + p2[4] *  p2[4] + p2[5] *  p2[5];

                // heat particle1
                double scaling_const = Math.sqrt((particle1.mAtomic * p_vi + particle2.mAtomic * p_vk)/
                        (particle1.mAtomic * v_i + particle2.mAtomic * v_k));

                // assign new speed
                p1[3] = scaling_const * v_i0;
                p1[4] = scaling_const * v_i1;
                p1[5] = scaling_const * v_i2;


            } else if(mode == 2){
                // Perform elastic collisions along the line of centers
                double n_0 = p1[0] - p2[0];
                double n_1 = p1[1] - p2[1];
                double n_2 = p1[2] - p2[2];

                double norm = Math.sqrt(n_0 * n_0 + n_1 * n_1 + n_2 * n_2);

                // normalize collision direction
                n_0 /= norm;
                n_1 /= norm;
                n_2 /= norm;


                // Impulse of an elastic collision of unequal masses along unit normal n. It
                // conserves momentum and kinetic energy of the pair.
                double t = 2 / (particle1.mAtomic + particle2.mAtomic) *
                        (n_0 * (p1[3] - p2[3]) + n_1 * (p1[4] - p2[4]) + n_2 * (p1[5] - p2[5]));

                // add velocities along the line of collision
                double t1 = t * particle2.mAtomic;
                double t2 = t * particle1.mAtomic;

                // change trajectory of particle 1
                p1[3] -= t1 * n_0;
                p1[4] -= t1 * n_1;
                p1[5] -= t1 * n_2;

                // change trajectory of particle 2
                p2[3] += t2 * n_0;
                p2[4] += t2 * n_1;
                p2[5] += t2 * n_2;
            }
        }

        // double check conservation of energy in chamber
        double e_kin_ch1_final = MathParticle.getTotalKineticEnergy(chamberParticles)[1];

        // return heat exchange in chamber
        return e_kin_ch1_final - e_kin_ch1;

    }

    /**
     * Both selectors are tested on each particle independently, so a particle matching both lands
     * in both chambers.
     */
    public static double particleHeatExchange(ArrayList<Particle> particleList,
                                             Predicate<double[]> selector1,
                                             Predicate<double[]> selector2){
        /*
        Exchanges kinetic energy between particle pairs of two chambers.
        Returns the change of kinetic energy in the first chamber.
        */

        int mode = 1;

        ArrayList<Particle> chamber1 = new ArrayList<>();
        ArrayList<Particle> chamber2 = new ArrayList<>();

        for (Particle p:particleList){
            if(selector1.test(p.data)) chamber1.add(p);
            if(selector2.test(p.data)) chamber2.add(p);
        }

        // always iterating over smallest list; the target is a copy, so drawing from it leaves
        // chamber1 whole for the final energy sum
        ArrayList<Particle> source = chamber1.size() > chamber2.size() ? chamber2 : chamber1;
        ArrayList<Particle> target = new ArrayList<>(chamber1.size() > chamber2.size() ? chamber1 : chamber2);

        // get initial kin energy
        double e_kin_ch1 = MathParticle.getTotalKineticEnergy(chamber1)[1];




        for(Particle p_s:source){
            // select target particle
            int target_id = MathRandom.nextInt(target.size());
            Particle p_t = target.get(target_id);
            // Removes from the copied target list only; chamber1, chamber2 and particleList keep it.
            target.remove(target_id);

            double[] p1 = p_s.data;
            double[] p2 = p_t.data;

            if(mode == 1){
                // Compute velocities from Gaussian directions and exponential energies
                // Extract terms used to compute theta_i
                double g_i0 = MathRandom.nextNorm();
                double g_i1 = MathRandom.nextNorm();
                double g_i2 = MathRandom.nextNorm();
                double g_k0 = MathRandom.nextNorm();
                double g_k1 = MathRandom.nextNorm();
                double g_k2 = MathRandom.nextNorm();
                double g_i = g_i0 * g_i0 + g_i1 * g_i1 + g_i2 * g_i2;
                double g_k = g_k0 * g_k0 + g_k1 * g_k1 + g_k2 * g_k2;

                // sample velocities
                double v_i0 = Math.sqrt(-Math.log(MathRandom.nextUni())/ (p_s.mAtomic * g_i)) * g_i0;
                double v_i1 = Math.sqrt(-Math.log(MathRandom.nextUni())/ (p_s.mAtomic * g_i)) * g_i1;
                double v_i2 = Math.sqrt(-Math.log(MathRandom.nextUni())/ (p_s.mAtomic * g_i)) * g_i2;
                double v_i = v_i0 * v_i0 + v_i1 * v_i1 + v_i2 * v_i2;
                double v_k0 = Math.sqrt(-Math.log(MathRandom.nextUni())/ (p_t.mAtomic * g_k)) * g_k0;
                double v_k1 = Math.sqrt(-Math.log(MathRandom.nextUni())/ (p_t.mAtomic * g_k)) * g_k1;
                double v_k2 = Math.sqrt(-Math.log(MathRandom.nextUni())/ (p_t.mAtomic * g_k)) * g_k2;
                double v_k = v_k0 * v_k0 + v_k1 * v_k1 + v_k2 * v_k2;

                // compute initial energy
                double p_vi = p1[3] *  p1[3] + p1[4] *  p1[4] + p1[5] *  p1[5];
                double p_vk = p2[3] *  p2[3] + p2[4] *  p2[4] + p2[5] *  p2[5];

                // rescale to conserve the pair's kinetic energy
                double scaling_const = Math.sqrt((p_s.mAtomic * p_vi + p_t.mAtomic * p_vk)/
                        (p_s.mAtomic * v_i + p_t.mAtomic * v_k));

                // assign new velocities to particle 1
                p1[3] = scaling_const * v_i0;
                p1[4] = scaling_const * v_i1;
                p1[5] = scaling_const * v_i2;

                // assign new velocities to particle 2
                p2[3] = scaling_const * v_k0;
                p2[4] = scaling_const * v_k1;
                p2[5] = scaling_const * v_k2;

            } else{
                // Perform elastic collisions along a random direction
                double n_0 = MathRandom.nextUni();
                double n_1 = MathRandom.nextUni();
                double n_2 = MathRandom.nextUni();
                double norm = Math.sqrt(n_0 * n_0 + n_1 * n_1 + n_2 * n_2);

                // normalize collision direction
                n_0 /= norm;
                n_1 /= norm;
                n_2 /= norm;


                double t = 2 / (p_s.mAtomic + p_t.mAtomic) *
                        (n_0 * (p1[3] - p2[3]) + n_1 * (p1[4] - p2[4]) + n_2 * (p1[5] - p2[5]));

                // add velocities along the line of collision
                double t1 = t * p_t.mAtomic;
                double t2 = t * p_s.mAtomic;

                // change trajectory of particle 1
                p1[3] -= t1 * n_0;
                p1[4] -= t1 * n_1;
                p1[5] -= t1 * n_2;
            }
        }

        // double check conservation of energy in chamber
        double e_kin_ch1_final = MathParticle.getTotalKineticEnergy(chamber1)[1];

        // determine heat exchange in chamber
        return e_kin_ch1_final - e_kin_ch1;

    }

    /**
     * Splits the region into a 10x10x10 grid. A cell reacts only when it holds exactly the reagent
     * counts; any one particle belongs to at most one cell's reaction.
     */
    public static void chemicalReaction2(ArrayList<Particle> particleList,
                                         double[] gridBoundaries,
                                         ArrayList<HashMap<String, Object>> particleTypes,
                                         HashMap<String, Double> chemicalReaction,
                                         int numParticlesPerMole){

        int[] stoichiometryCoeffs = new int[particleTypes.size()];
        double reactionEnergy      = chemicalReaction.get("reaction_energy");
        double reactionProbability = chemicalReaction.get("reaction_rate");

        // extract indices of reagents and target molecular weight
        for(int n = 0; n < particleTypes.size(); n++){
            String particleTypeName = (String) particleTypes.get(n).get("particle_name");
            if(chemicalReaction.containsKey(particleTypeName)){
                // negative for reagents, positive for products, zero if not involved
                stoichiometryCoeffs[n] = chemicalReaction.get(particleTypeName).intValue();
            }
        }

        // Map stores, for each location, what is the number of each particle type
        // Makes each reactant a unique molecule, that will later be merged into a product molecule
        // Contains also that specific molecule
        // EX: H2 + O2
        // particleGridStats = {0: [2, 1, 0, 0], ...} (grid 0 has two H and one O)
        // particleGrid = {0: [H1, 02, H2], ...} (grid 0 has three molecules)
        int[][] particleGridStats = new int[1000][particleTypes.size()];
        HashMap<Integer, ArrayList<Particle>> particleGrid = new HashMap<>();

        // build list of particles per designated centered area
        double dx = (gridBoundaries[3] - gridBoundaries[0] + 0.000001)/10.;
        double dy = (gridBoundaries[4] - gridBoundaries[1] + 0.000001)/10.;
        double dz = (gridBoundaries[5] - gridBoundaries[2] + 0.000001)/10.;

        for(Particle p:particleList){

            // find cell in which particle is located
            int cx = (int) Math.min(9, (p.data[0] - gridBoundaries[0]) / dx);
            int cy = (int) Math.min(9, (p.data[1] - gridBoundaries[1]) / dy);
            int cz = (int) Math.min(9, (p.data[2] - gridBoundaries[2]) / dz);

            // determine the cell array index of the particle
            int cell_id = cx*100 + cy*10 + cz;

            if (cell_id >= 0 && cell_id <= 999) {

                if (stoichiometryCoeffs[p.typeID] < 0) {
                    // Collects at most the needed number of each reagent per cell; extra particles
                    // of that type are not used.
                    if (particleGridStats[cell_id][p.typeID] < -stoichiometryCoeffs[p.typeID]) {

                        // only applicable for reactants, one particle of a type is added to the map
                        particleGridStats[cell_id][p.typeID]++;

                        if (particleGrid.containsKey(cell_id)) {
                            // add reacted particles to the grid if the grid already exist
                            particleGrid.get(cell_id).add(p);
                        } else {
                            // add reacted particles to the grid if the grid does not exist
                            ArrayList<Particle> tmp = new ArrayList<>();
                            tmp.add(p);
                            particleGrid.put(cell_id, tmp);
                        }
                    }
                }
            }
        }

        // loop over particle grid
        for(int cell_id = 0; cell_id < 1000; cell_id ++){

            // perform only perfect stoichiometric reactions
            boolean failed = false;
            // A cell reacts only when every reagent type reaches its coefficient. Types with no
            // reagents, and cells that were never filled, are skipped by this check.
            for (int n = 0; n < stoichiometryCoeffs.length; n ++){
                if (stoichiometryCoeffs[n] < 0){
                    if (particleGridStats[cell_id][n] < -stoichiometryCoeffs[n]){
                        failed = true;
                        break;
                    }
                }
            }

            // Perform ONLY perfect stoichiometric reactions
            if(!failed) {

                // Reaction randomly starts even if this grid has a suitable number of reactants, to avoid bias reactions
                if (!(MathRandom.nextUni() > reactionProbability)) {

                    ArrayList<Particle> products = new ArrayList<>();
                    ArrayList<Particle> reagents = particleGrid.get(cell_id);
                    int reagentPointer = 0;

                    // add product molecules to the reaction map
                    for (int product_type_id = 0; product_type_id < stoichiometryCoeffs.length; product_type_id++) {

                        // Identify form positive coeff from the stoichiometry list which one is a product
                        if (stoichiometryCoeffs[product_type_id] > 0){

                            // REAGENT TEMPLATE:
                            // Each product molecule contain template data of a certain reactant molecule.
                            // Reactants are allocated sequentially if more than one is available in the map.
                            Particle reagentTemplate = reagents.get(reagentPointer % reagents.size());

                            HashMap<String, Object> particleType = particleTypes.get(product_type_id);
                            double mass = (Double) particleType.get("mass");
                            double density = (Double) particleType.get("density");

                            // Based on number of particles of a product type we need a certain number of molecule
                            for (int n = 0; n < stoichiometryCoeffs[product_type_id]; n++) {

                                // Create a product molecule from reactant coordinates and velocities.
                                // Velocities are then assigned a-posteriori
                                products.add(new Particle(reagentTemplate.data.clone(),
                                        reagentTemplate.boundaries,               // particle boundaries
                                        0.001*mass/numParticlesPerMole,           // mParticle
                                        mass * Constants.atomicUnit,              // mAtomic
                                        ((Double)particleType.get("permeability_factor")).doubleValue(),
                                        reagentTemplate.emitterID,                // from which reactant the product derives
                                        product_type_id,                          // product molecule
                                        reagentTemplate.state,                    // reagent state
                                        density,
                                        ((Double)particleType.get("molar_enthalpy")).doubleValue() / numParticlesPerMole
                                ));

                                // fill products with a different template if numerous reagents are involved
                                reagentPointer++;

                            }
                        }
                    }

/*      EX:
            H2 + O2, H2
          /   |   \
         H1   O2  H2

            |
            v

     products(2): [H2(x_H1, vxyz_H1), H2(x_O2, vxyz_O2)]
   */


                    // extract energy from reactants
                    double[] initEnergy = MathParticle.getTotalKineticEnergy(reagents);

                    // only generate products if enough energy can be extracted
                    if (!(initEnergy[1] + reactionEnergy / numParticlesPerMole < 0.)) {
                        for (Particle p:products){

                            // For each product molecules:
                            // add momentum with Gaussian method
                            double g_l0 = MathRandom.nextNorm();
                            double g_l1 = MathRandom.nextNorm();
                            double g_l2 = MathRandom.nextNorm();
                            double g_l = g_l0 * g_l0 + g_l1 * g_l1 + g_l2 * g_l2;
                            double log_u_l = Math.log(MathRandom.nextUni());
                            // Sampling uses mParticle while the rescale below uses the kinetic
                            // energy returned for the products; only the final total is fixed.
                            p.data[3] = Math.sqrt(-log_u_l/ (p.mParticle * g_l)) * g_l0;
                            p.data[4] = Math.sqrt(-log_u_l/ (p.mParticle * g_l)) * g_l1;
                            p.data[5] = Math.sqrt(-log_u_l/ (p.mParticle * g_l)) * g_l2;
                        }

                        // enforce energy conservation
                        double[] kinEAfterScaling = MathParticle.getTotalKineticEnergy(products);
                        // Sets the products' total kinetic energy, at the same index as
                        // initEnergy, to the reagent energy plus the reaction energy share.
                        double scalingFactor = Math.sqrt((initEnergy[1] + reactionEnergy/numParticlesPerMole)/kinEAfterScaling[1]);
                        for (Particle p:products){
                            // scale velocities
                            p.data[3] *= scalingFactor;
                            p.data[4] *= scalingFactor;
                            p.data[5] *= scalingFactor;
                        }

                        // Remove reactants and add products
                        particleList.removeAll(reagents);
                        particleList.addAll(products);
                    }
                }
            }
        }
    }

    /**
     * Runs up to numReactions reactions over the whole list without spatial grouping, and stops at
     * the first reaction that lacks enough reagents.
     */
    public static void chemicalReaction(ArrayList<Particle> particleList,
                                        ArrayList<HashMap<String, Object>> particleTypes,
                                        HashMap<String, Double> chemicalReaction,
                                        int numReactions,
                                        int numParticlesPerMole){

        int[] stoichiometryCoeffs = new int[particleTypes.size()];
        double reactionEnergy = chemicalReaction.get("_E");
        int numReagents = 0;

        // extract indices of reagents and target molecular weight
        for(int n = 0; n < particleTypes.size(); n++){
            String particleTypeName = (String) particleTypes.get(n).get("particle_name");
            if(chemicalReaction.containsKey(particleTypeName)){
                // negative for reagents, positive for products, zero if not involved
                stoichiometryCoeffs[n] = chemicalReaction.get(particleTypeName).intValue();

                // numReagents is the total number of reagent particles one reaction needs.
                if (stoichiometryCoeffs[n] < 0)
                    numReagents -= stoichiometryCoeffs[n]; // tells us how many molecule are involved
            }
        }

        // perform reactions
        for(int reaction_id = 0; reaction_id < numReactions; reaction_id++){

            ArrayList<Particle> reagents = new ArrayList<>();

            // Identify reagents from scratch
            for (int reagent_type_id = 0; reagent_type_id < stoichiometryCoeffs.length; reagent_type_id++) {
                if (stoichiometryCoeffs[reagent_type_id] < 0) {

                    // Start a search at a random position in the whole list and cycles through all molecules
                    int idx_start = MathRandom.nextInt(particleList.size());

                    // Counts how many atoms has taken
                    int atom_counter = 0;

                    // Get positions of reagents
                    for (int n = 0; n < particleList.size(); n++) {

                        int particleID = (idx_start + n) % particleList.size();
                        Particle particle = particleList.get(particleID);

                        // since search starts from a random position, it allow a better statistics and no bias
                        if (particle.typeID == reagent_type_id) {

                            // Skip molecule that was already found
                            if (!reagents.contains(particle)) {

                                // Add each particle found until you get all of it
                                reagents.add(particle);
                                atom_counter++;

                            }

                        }

                        // Stop searching
                        if (atom_counter == -stoichiometryCoeffs[reagent_type_id]) {
                            break;
                        }
                    }
                }
            }
            // stop if not enough reagents are present
            if(reagents.size() < numReagents)
                break;


            ArrayList<Particle> products = new ArrayList<>();
            int reagentPointer = 0;

            // add product molecules to the reaction map
            for (int product_type_id = 0; product_type_id < stoichiometryCoeffs.length; product_type_id++) {

                // Identify form positive coeff from the stoichiometry list which one is a product
                if (stoichiometryCoeffs[product_type_id] > 0){

                    // REAGENT TEMPLATE:
                    // Each product molecule contain template data of a certain reactant molecule.
                    // Reactants are allocated sequentially if more than one is available in the map.
                    Particle reagentTemplate = reagents.get(reagentPointer % reagents.size());

                    HashMap<String, Object> particleType = particleTypes.get(product_type_id);
                    double mass = (Double) particleType.get("mass");
                    double density = (Double) particleType.get("density");

                    for (int n = 0; n < stoichiometryCoeffs[product_type_id]; n++) {
                        // Each product gets its own copy of the template's data, so setting its
                        // velocities below leaves the reagent and the other products untouched.
                        products.add(new Particle(reagentTemplate.data.clone(), // data
                                reagentTemplate.boundaries,               // particle boundaries
                                0.001*mass/numParticlesPerMole,           // mParticle
                                mass * Constants.atomicUnit,              // mAtomic
                                ((Double)particleType.get("permeability_factor")).doubleValue(),
                                reagentTemplate.emitterID,                // from which reactant the product derives
                                product_type_id,                          // product molecule
                                reagentTemplate.state,                    // reagent state
                                density,
                                ((Double)particleType.get("molar_enthalpy")).doubleValue() / numParticlesPerMole
                        ));

                        // fill products with a different template if numerous reagents are involved
                        reagentPointer++;
                    }

                }
            }


            double kinEAfterScaling = 0;

            // sample product velocities
            for (Particle p: products){
                // add momentum with Gaussian method
                double g_l0 = MathRandom.nextNorm();
                double g_l1 = MathRandom.nextNorm();
                double g_l2 = MathRandom.nextNorm();
                double g_l = g_l0 * g_l0 + g_l1 * g_l1 + g_l2 * g_l2;
                p.data[3] = Math.sqrt(-Math.log(MathRandom.nextUni()) / (p.mParticle * g_l)) * g_l0;
                p.data[4] = Math.sqrt(-Math.log(MathRandom.nextUni()) / (p.mParticle * g_l)) * g_l1;
                p.data[5] = Math.sqrt(-Math.log(MathRandom.nextUni()) / (p.mParticle * g_l)) * g_l2;
                // kinetic energy 1/2 mAtomic v^2, on the same scale as initEnergy[0] below
                kinEAfterScaling += 0.5 * p.mAtomic * (p.data[3] * p.data[3] + p.data[4] * p.data[4] + p.data[5] * p.data[5]);
            }



            double[] initEnergy = MathParticle.getTotalKineticEnergy(reagents);

            // enforce conservation of energy
            double scalingFactor = Math.sqrt((initEnergy[0] + reactionEnergy/Constants.Na) / kinEAfterScaling);

            for (Particle p: products){
                p.data[3] *= scalingFactor;
                p.data[4] *= scalingFactor;
                p.data[5] *= scalingFactor;
            }

            // insert new particles
            particleList.removeAll(reagents);
            particleList.addAll(products);
        }
    }

    /**
     * Performs numExchanges valid pair exchanges; rejected draws do not count.
     */
    public static void particleEnergyExchange(ArrayList<Particle> particleList,
                                              BiPredicate<double[], double[]> validator,
                                              double numExchanges) {
        /*
        Modifies speeds of particles subjected to a potential energy drop
        Uniformly distributes the energy among particles.

        Arguments:
            validator --> returns true if the data of the two particles are collision-eligible
        */

        int mode = 1;
        int numParticles = particleList.size();

        for (int n = 0; n < numExchanges; n++) {

            int idx1 = MathRandom.nextInt(numParticles);
            int idx2 = MathRandom.nextInt(numParticles);

            Particle particle1 = particleList.get(idx1);
            Particle particle2 = particleList.get(idx2);

            double[] p1 = particle1.data;
            double[] p2 = particle2.data;

            // Drawing the same index twice, or a pair the validator rejects, is retried. If no
            // pair is ever valid the loop never ends.
            if (validator.test(p1, p2) && idx1 != idx2) {

                if (mode == 1) {
                    // Compute velocities from Gaussian directions and exponential energies
                    // Extract terms used to compute theta_i
                    double g_i0 = MathRandom.nextNorm();
                    double g_i1 = MathRandom.nextNorm();
                    double g_i2 = MathRandom.nextNorm();
                    double g_k0 = MathRandom.nextNorm();
                    double g_k1 = MathRandom.nextNorm();
                    double g_k2 = MathRandom.nextNorm();
                    double g_i = g_i0 * g_i0 + g_i1 * g_i1 + g_i2 * g_i2;
                    double g_k = g_k0 * g_k0 + g_k1 * g_k1 + g_k2 * g_k2;

                    // sample velocities
                    double u_i = Math.log(MathRandom.nextUni());
                    double u_k = Math.log(MathRandom.nextUni());
                    double v_i0 = Math.sqrt(-u_i / (particle1.mAtomic * g_i)) * g_i0;
                    double v_i1 = Math.sqrt(-u_i / (particle1.mAtomic * g_i)) * g_i1;
                    double v_i2 = Math.sqrt(-u_i / (particle1.mAtomic * g_i)) * g_i2;
                    double v_i = v_i0 * v_i0 + v_i1 * v_i1 + v_i2 * v_i2;
                    double v_k0 = Math.sqrt(-u_k / (particle2.mAtomic * g_k)) * g_k0;
                    double v_k1 = Math.sqrt(-u_k / (particle2.mAtomic * g_k)) * g_k1;
                    double v_k2 = Math.sqrt(-u_k / (particle2.mAtomic * g_k)) * g_k2;
                    double v_k = v_k0 * v_k0 + v_k1 * v_k1 + v_k2 * v_k2;

                    // compute initial energy
                    double p_vi = p1[3] * p1[3] + p1[4] * p1[4] + p1[5] * p1[5];
                    double p_vk = p2[3] * p2[3] + p2[4] * p2[4] + p2[5] * p2[5];

                    // rescale to conserve the pair's kinetic energy
                    double scaling_const = Math.sqrt((particle1.mAtomic * p_vi + particle2.mAtomic * p_vk) /
                            (particle1.mAtomic * v_i + particle2.mAtomic * v_k));

                    // assign new velocities to particle 1
                    p1[3] = scaling_const * v_i0;
                    p1[4] = scaling_const * v_i1;
                    p1[5] = scaling_const * v_i2;

                    // assign new velocities to particle 2
                    p2[3] = scaling_const * v_k0;
                    p2[4] = scaling_const * v_k1;
                    p2[5] = scaling_const * v_k2;

                } else if (mode == 2) {
                    // Perform elastic collisions along the line of centers
                    double n_0 = p1[0] - p2[0];
                    double n_1 = p1[1] - p2[1];
                    double n_2 = p1[2] - p2[2];
                    double norm = Math.sqrt(n_0 * n_0 + n_1 * n_1 + n_2 * n_2);

                    // normalize collision direction
                    n_0 /= norm;
                    n_1 /= norm;
                    n_2 /= norm;

                    double t = 2 / (particle1.mAtomic + particle2.mAtomic) *
                            (n_0 * (p1[3] - p2[3]) + n_1 * (p1[4] - p2[4]) + n_2 * (p1[5] - p2[5]));

                    // add velocities along the line of collision
                    double t1 = t * particle2.mAtomic;
                    double t2 = t * particle1.mAtomic;

                    // change trajectory of particle 1
                    p1[3] -= t1 * n_0;
                    p1[4] -= t1 * n_1;
                    p1[5] -= t1 * n_2;

                    // change trajectory of particle 2
                    p2[3] += t2 * n_0;
                    p2[4] += t2 * n_1;
                    p2[5] += t2 * n_2;
                }
            } else{
                // trick to keep all exchanges eligible
                numExchanges += 1;
            }

        }
    }

    /**
     * Gives each selected particle a fresh energy drawn from an exponential distribution with mean
     * 1.5kT, keeping its direction. Returns the energy change scaled to mParticle.
     */
    public static double exchangeHeat(ArrayList<Particle> particleList,
                                      Predicate<double[]> selector,
                                      double T) {
        /*
        Generate thermal energy for particles inside a chamber.

        Arguments:
            particleList
            selector
            T - temperature
        */

        // Cycling through all the tray particles starting from random cell
        // to redistribute heat in particles
        int idx_first = MathRandom.nextInt(particleList.size());
        double heatExchange = 0;

        for (int i = 0; i < particleList.size(); i++) {

            Particle p = particleList.get((idx_first + i) % particleList.size());

            double[] p_data = p.data;
            if (selector.test(p_data)) {
                // The coefficient is 1.5 times Boltzmann's constant. Example: at T=300 the mean
                // new energy is about 6.2e-21 J.
                double e_kin_new = -2.0709735e-23 * T * Math.log(MathRandom.nextUni()); // 3k/2
                double e_kin_old = 0.5 * p.mAtomic * (p_data[3] * p_data[3] + p_data[4] * p_data[4] + p_data[5] * p_data[5]);

                // Scaling factor to obtain scaled speed from changing energy
                double ratio = Math.sqrt(e_kin_new / e_kin_old);
                p_data[3] *= ratio;
                p_data[4] *= ratio;
                p_data[5] *= ratio;

                // Converts the per-molecule energy change to the mass represented by one simulated
                // particle.
                heatExchange += (e_kin_new - e_kin_old) * p.mParticle / p.mAtomic;
            }
        }
        return heatExchange;
    }

    public static double[][] initializeParticles(int numParticles, double[] area, double particleTemp, double particleMAtomic){
        /* Initialize numParticles in a prismatic area with random positions and
        speeds according to a Boltzmann distribution.

        area is a list of coordinates to determine a prismatic volume, in the form (x1, y1, z1, x2, y2, z2)
        returns a array of double arrays in following form: [[x0, y0, z0, vx0, vy0, vz0], [x1,...],...]
        */

        // generate Gaussian distributed speeds
        Random rand = new Random();
        double[][] randN = new double[numParticles][3];
        double G = 0;
        for (int i = 0; i < numParticles; i++){
            for (int j = 0; j < 3; j++){
                randN[i][j] = rand.nextGaussian();
                G += randN[i][j] * randN[i][j];
            }
        }

        // Scales the whole set so the total energy is exactly (3/2)NkT. Example: particleMAtomic
        // times the average v^2 equals 3kT.
        double scalingConst = Math.sqrt(3 * numParticles * Constants.kB * particleTemp / (G * particleMAtomic));

        double[][] particleArray = new double[numParticles][6];
        for (int n = 0; n < numParticles; n++){
            particleArray[n][0] = area[0] + MathRandom.nextUni() * (area[3] - area[0]); // x
            particleArray[n][1] = area[1] + MathRandom.nextUni() * (area[4] - area[1]); // y
            particleArray[n][2] = area[2] + MathRandom.nextUni() * (area[5] - area[2]); // z
            particleArray[n][3] = randN[n][0] * scalingConst; // vx
            particleArray[n][4] = randN[n][1] * scalingConst; // vy
            particleArray[n][5] = randN[n][2] * scalingConst; // vz
        }

        return particleArray;
    }

    /**
     * Cell sizes come from the whole system, but along y the cells cut by the local top and bottom
     * count only their inside fraction. Divisions by a zero fraction are avoided by the 0.001
     * threshold.
     */
    public static double entropySpatialCalculator(ArrayList<Particle> particleList,
                                                  double[] boundariesWholeSystem,
                                                  double[] boundariesLocal,
                                                  int particlesPerMole){
        /*  Calculates spatial entropy for a set of particles.
        Splits domain into 3D cells and calculates entropy as:
            S = -R \sum_i p_i * ln(p_i / cellFractionSize_i), with p_i = N_i / particlesPerMole
        deals with cuts along the vertical axis (y) relative to local boundaries of particles

        boundaries = [x_min, y_min, z_min, x_max, y_max, z_max]*/

        int numParticles = particleList.size();

        // number of cells per side to perform entropy calculations
        // each element refers to: [x, y, z]
        int[] cellsPerSide = {10, 10, 10};

        double[] cellsLengthSide = {(boundariesWholeSystem[3] - boundariesWholeSystem[0]) / (double) cellsPerSide[0],
                                    (boundariesWholeSystem[4] - boundariesWholeSystem[1]) / (double) cellsPerSide[1],
                                    (boundariesWholeSystem[5] - boundariesWholeSystem[2]) / (double) cellsPerSide[2]};

        double cellVolume = cellsLengthSide[0] * cellsLengthSide[1] * cellsLengthSide[2];

        // determine whether any particular cell is intersected by top or bottom boundary of particles
        // note that this only works for cells truncated by the top or bottom
        double[] cellFractionSizes = new double[cellsPerSide[1]];
        Arrays.fill(cellFractionSizes, 1);

        // find breaking collum and ratio
        int borderIndexTop = (int)((boundariesLocal[1] - boundariesWholeSystem[1]) / cellsLengthSide[1]);
        int borderIndexBottom = (int)((boundariesLocal[4] - boundariesWholeSystem[1]) / cellsLengthSide[1]);
        // Fraction of the cell containing y_min that lies above it. Example: cell length 2, offset
        // 3 gives (2-1)/2 = 0.5.
        double borderTopFraction = (cellsLengthSide[1] - (boundariesLocal[1] - boundariesWholeSystem[1]) % cellsLengthSide[1]) / cellsLengthSide[1];
        double borderBottomFraction = ((boundariesLocal[4] - boundariesWholeSystem[1]) % cellsLengthSide[1]) / cellsLengthSide[1];

        // Only a negative index is guarded; an index of 10 or more would fall outside the array,
        // as would a negative index for the other bound.
        if(borderIndexTop >= 0)
            cellFractionSizes[borderIndexTop] = borderTopFraction;
        if(borderIndexBottom < cellsPerSide[1])
            cellFractionSizes[borderIndexBottom] = borderBottomFraction;

        int[][][] occupancies = new int[cellsPerSide[0]][cellsPerSide[1]][cellsPerSide[2]];

        // Compute probabilities
        for (Particle p:particleList){

            int i = (int)Math.floor((p.data[0] - boundariesWholeSystem[0]) / (cellsLengthSide[0]));
            int j = (int)Math.floor((p.data[1] - boundariesWholeSystem[1]) / (cellsLengthSide[1]));
            int k = (int)Math.floor((p.data[2] - boundariesWholeSystem[2]) / (cellsLengthSide[2]));

            // enforce roof-and-floor condition
            i = Math.max(0, Math.min(i, cellsPerSide[0]-1));
            j = Math.max(0, Math.min(j, cellsPerSide[1]-1));
            k = Math.max(0, Math.min(k, cellsPerSide[2]-1));

            occupancies[i][j][k] ++;
        }

        double entropy = 0;
        for (int i = 0; i < cellsPerSide[0]; i++){
            for (int j = 0; j < cellsPerSide[1]; j++){
                for (int k = 0; k < cellsPerSide[2]; k++){
                    if (occupancies[i][j][k] != 0
                            && cellFractionSizes[j] >= 0.001){
                        // compute probability
                        double probability = (double)occupancies[i][j][k] / ((double)particlesPerMole);
                        // normalize probabilities to obtain fractional specific molar entropy
                        entropy += probability * Math.log(probability / cellFractionSizes[j]);
                    }
                }
            }
        }


        return - Constants.R * entropy;
    }

    /**
     * numberOfCells is not used; the grid size comes from pmax and a fixed spacing.
     */
    public static double entropyMomentumCalculator(ArrayList<Particle> particleList,
                                                   int numberOfCells,
                                                   int particlesPerMole){
        // project distribution into momentum cells

        double entropy = 0;
        int numParticles = particleList.size();

        if(numParticles == 0)
            return entropy;

        // pmax = 5*\bar(|p_i|) / 3

        // compute maximum momentum
        double pmax = 0;
        for (Particle p:particleList){
            // using collision pmax
            pmax += (Math.abs(p.data[3]) + Math.abs(p.data[4]) + Math.abs(p.data[5])) * Math.sqrt(p.mAtomic/2);
        }
        pmax = 5 * pmax / (3 * numParticles);

        // width of each cell
        double spacing =  Math.sqrt( 3.4516225000000003e-22 );
        // A cubic grid spanning [-pmax, pmax] on each axis; particles beyond it are counted as
        // lost.
        int cellsPerSide = (int)(2.*pmax/spacing) + 1;
        int[][][] occupancies = new int[cellsPerSide][cellsPerSide][cellsPerSide];
        int lost = 0;

        // Compute probabilities
        for (Particle p:particleList){

            // collision transformation
            double t = Math.sqrt(p.mAtomic/2);

            // find cell in which particle is located
            int i = (int)Math.floor((p.data[3] * t + pmax) / spacing);
            int j = (int)Math.floor((p.data[4] * t + pmax) / spacing);
            int k = (int)Math.floor((p.data[5] * t + pmax) / spacing);

            if (i >= 0 && i < cellsPerSide &&
                j >= 0 && j < cellsPerSide &&
                k >= 0 && k < cellsPerSide){
                occupancies[i][j][k] ++;
            }
            else{
                lost += 1;
            }
        }

        int n = numParticles - lost;
        int nempty = 0;
        for (int i = 0; i < cellsPerSide; i++){
            for (int j = 0; j < cellsPerSide; j++){
                for (int k = 0; k < cellsPerSide; k++){
                    if (occupancies[i][j][k] != 0){
                        // compute probability
                        double probability = ((double)occupancies[i][j][k]) / (double)n;
                        // normalize probabilities to obtain fractional specific molar entropy
                        entropy += probability * Math.log(probability);
                    }
                }
            }
        }

        return - numParticles * Constants.R * entropy / particlesPerMole;
    }

    public static double entropyEnergyCalculator(ArrayList<Particle> particleList,
                                                 int numberOfCells,
                                                 int particlesPerMole) {
        // project distribution into numberOfCells buckets

        double entropy = 0;
        // maximum kinetic energy considered
        double maxEnergy =  2.0709735000000001e-19;
        int numParticles = particleList.size();

        if (numParticles == 0)
            return entropy;

        int[] occupancies = new int[numberOfCells];

        // Compute probabilities
        for (Particle p : particleList) {

            double energy = ( (p.data[3]*p.data[3] + p.data[4]*p.data[4] + p.data[5]*p.data[5]) * p.mAtomic * 0.5);

            // find cell in which particle is located
            int i = (int) (numberOfCells * energy / maxEnergy);
            // Clamps both ends; an energy at or above the maximum goes to the last bucket.
            i = Math.max(Math.min(i, numberOfCells - 1), 0);

            occupancies[i] ++;
        }

        for(int m = 0; m < numberOfCells; m++){
            if (occupancies[m] != 0){
                // compute probability
                double probability = ((double)occupancies[m]) / (double)numParticles;
                // normalize probabilities to obtain fractional specific molar entropy
                entropy += probability * Math.log(probability);
            }
        }

        return -numParticles * Constants.R * entropy / particlesPerMole;
    }

    public static double entropyEnergyCalculatorLogarithmic(ArrayList<Particle> particleList,
                                                             int numberOfCells,
                                                             int particlesPerMole){
        // project distribution into numberOfCells buckets

        double entropy = 0;

        // minimum and maximum kinetic energy considered
        double minEnergyLog =  Math.log(2.0709735000000002e-26);
        double maxEnergyLog =  Math.log(2.0709735000000001e-19);
        int numParticles = particleList.size();

        if (numParticles == 0)
            return entropy;

        int[] occupancies = new int[numberOfCells];

        // Compute probabilities
        for (Particle p:particleList){

            // A particle at rest gives log(0) = -infinity; the clamp below moves it to bucket 0.
            double logenergy = Math.log((p.data[3] * p.data[3] + p.data[4] * p.data[4] + p.data[5] * p.data[5]) * p.mAtomic * 0.5);

            // find cell in which particle is located
            int i = (int)(numberOfCells * Math.min(maxEnergyLog - minEnergyLog, Math.max(0., logenergy - minEnergyLog))/(maxEnergyLog - minEnergyLog));
            i = Math.max(Math.min(i, numberOfCells - 1), 0);

            occupancies[i] ++;
        }

        for(int m = 0; m < numberOfCells; m++){
            if (occupancies[m] != 0){
                // compute probability
                double probability = ((double)occupancies[m]) / (double)numParticles;
                // normalize probabilities to obtain fractional specific molar entropy
                entropy += probability * Math.log(probability);
            }
        }

        return -numParticles * Constants.R * entropy / particlesPerMole;
    }

    /**
     * Uses the x coordinate over [boundariesLocal[0], boundariesLocal[1]] with 1000 cells; the
     * result depends on the units of length.
     */
    public static double entropySpatialCalculator1D(ArrayList<Particle> particleList,
                                                  double[] boundariesLocal){

        int numParticles = particleList.size();

        // number of cells to perform entropy calculations
        int cellsPerSide = 1000;

        double cellsLengthSide = (boundariesLocal[1] - boundariesLocal[0]) / (double) cellsPerSide;

        int[] occupancies = new int[cellsPerSide];

        // Compute probabilities
        for (Particle p:particleList){

            // A zero-width range gives a zero cell length, infinite or NaN indices, and the clamp
            // puts every particle in an edge cell.
            int i = (int)Math.floor((p.data[0] - boundariesLocal[0]) / (cellsLengthSide));

            // enforce roof-and-floor condition
            i = Math.max(0, Math.min(i, cellsPerSide-1));

            occupancies[i] ++;
        }

        double entropy = 0;
        for (int i = 0; i < cellsPerSide; i++){
            if (occupancies[i] != 0){
                // compute probability
                double probability = (double)occupancies[i] / (double)numParticles;
                // normalize probabilities to obtain fractional specific molar entropy
                entropy += probability * Math.log(probability / cellsLengthSide);
            }
        }

        return - numParticles * Constants.R * entropy;
    }

    /**
     * Works on data[1], the velocity slot of the [x, v] layout produced by initializeParticles1D,
     * and keeps the pair's v^2 sum with no masses. An index may be paired with itself.
     */
    public static void particleEnergyExchange1D(ArrayList<Particle> particleList,
                                              double numExchanges) {
        /*
        Modifies speeds of particles according to their potential when only vY is allowed
        Resets kinetic energy and redistributes among particles in normally distribution
        */
        int numParticles = particleList.size();

        for (int n = 0; n < numExchanges; n++) {

            int idx1 = MathRandom.nextInt(numParticles);
            int idx2 = MathRandom.nextInt(numParticles);
            double[] p1 = particleList.get(idx1).data;
            double[] p2 = particleList.get(idx2).data;

            // Compute velocities from Gaussian directions and exponential energies
            double g_i0 = MathRandom.nextNorm();
            double g_k0 = MathRandom.nextNorm();
            double g_i = g_i0 * g_i0;
            double g_k = g_k0 * g_k0;
            // Dividing by g_i^2 and multiplying by g_i0 keeps only the sign of the Gaussian; the
            // magnitude is sqrt(-log u).
            double v_i0 = Math.sqrt(-Math.log(MathRandom.nextUni())/ (g_i)) * g_i0;
            double v_i = v_i0 * v_i0;
            double v_k0 = Math.sqrt(-Math.log(MathRandom.nextUni())/ (g_k)) * g_k0;
            double v_k = v_k0 * v_k0;

            // compute initial energy
            double p_vi =  p1[1] * p1[1];
            double p_vk =  p2[1] * p2[1];

            // rescale to conserve the pair's kinetic energy
            double scaling_const = Math.sqrt((p_vi + p_vk)/(v_i + v_k));

            // assign new velocities
            p1[1] = scaling_const * v_i0;
            p2[1] = scaling_const * v_k0;
        }
    }


    /**
     * Works on data[1], the velocity slot of the [x, v] layout produced by initializeParticles1D:
     * the old energy is taken from it and it is scaled to the new one.
     */
    public static double exchangeHeat1D(ArrayList<Particle> particleList,
                                      Predicate<double[]> selector,
                                      double T){
        /*
        Generate energy for particles in the Y direction given a certain temperature
        */

        // Cycling through all the tray particles starting from random cell
        // to redistribute heat in particles
        int idx_first = MathRandom.nextInt(particleList.size());
        double heatExchange = 0;

        for(int i = 0; i < particleList.size(); i++){

            Particle p = particleList.get((idx_first + i) % particleList.size());

            double[] p_data = p.data;
            if (selector.test(p_data)){

                // generate new kinetic energy
                double e_kin_new = - 6.903245E-24 * T * Math.log(MathRandom.nextUni()); // k/2
                double e_kin_old = 0.5 * p.mAtomic * p_data[1] * p_data[1];

                // Scaling factor to obtain scaled speed from changing energy
                double ratio = Math.sqrt(e_kin_new/e_kin_old);
                p_data[1] *= ratio;

                heatExchange += (e_kin_new - e_kin_old) * p.mParticle / p.mAtomic;
            }
        }
        return heatExchange;
    }

    public static double[][] initializeParticles1D(int numParticles,
                                                 double[] area,
                                                 double particleTemp,
                                                 double particleMAtomic,
                                                 boolean deterministicPositions,
                                                 boolean deterministicSpeeds){
        /* Initialize numParticles in a 1D area with deterministic or random positions and
        speeds according to a 1D Boltzmann distribution or of constant magnitude
        returns [[x0, v0], [x1, v1],...]
        */

        double[][] particleArray = new double[numParticles][2];
        Random rand = new Random();

        if (deterministicPositions) {
            for (int n = 0; n < numParticles; n++) {
                // Evenly spaced cell centres. Example: 4 particles on [0,8] sit at 1, 3, 5, 7.
                particleArray[n][0] = area[0] + (n + 0.5) / (double) (numParticles) * (area[1] - area[0]); // x
            }
        } else{
            for (int n = 0; n < numParticles; n++)
                particleArray[n][0] = area[0] + MathRandom.nextUni() * (area[1] - area[0]); // x
        }

        // alternating signs keep total momentum near zero
        // speeds are constant instead of gaussian
        if (deterministicSpeeds){

            // Every speed equals sqrt(kT/m), so the average v^2 matches kT/m exactly for one
            // dimension.
            double scalingConst = Math.sqrt((Constants.kB * particleTemp)/particleMAtomic);

            for (int n = 0; n < numParticles; n++){
                // Equal and opposite pairs cancel; an odd count leaves one extra +v.
                particleArray[n][1] = (n % 2 == 0? 1 : -1) * scalingConst; // vx
            }
        } else{
            // generate Gaussian distributed speeds
            double[] randN = new double[numParticles];
            double G = 0;
            for (int i = 0; i < numParticles; i++) {
                randN[i] = rand.nextGaussian();
                G += randN[i] * randN[i];
            }

             // Rescales so the sum of m*v^2 is exactly NkT, the 1D equipartition value.
             double scalingConst = Math.sqrt((1*numParticles*Constants.kB*particleTemp)/(G * particleMAtomic));
            for (int n = 0; n < numParticles; n++){
                particleArray[n][1] = randN[n] * scalingConst; // vx
            }
        }

        return particleArray;
    }
}
