package vtl2.backend.math;

import java.util.SplittableRandom;

public class MathRandom {

    private static final SplittableRandom splittableRandom = new SplittableRandom();

    private static final double PI2 = 2 * Math.PI;
    /**
     * 1e6 marks that no cached normal value is held; a real normal draw never gets near it.
     */
    private static double tmpGaussRNV = 1.0e6;

    /** Stores next norm random value. If next random value is 1e6, generate a new one.
     */
    public static double nextNorm(){
        if( tmpGaussRNV < 1.0e6){
            double tmp = tmpGaussRNV;
            tmpGaussRNV = 1.0e6;
            return tmp;
        }
        else {
            // This random generator returns a normal distribution with sigma = 1.
            double R = Math.sqrt(-2 * Math.log(1 - splittableRandom.nextDouble()));
            double theta = PI2 * splittableRandom.nextDouble();
            tmpGaussRNV = R * Math.sin(theta);
            return R * Math.cos(theta);
        }
    }


    // 1 - rand() generates values from [0, 1) interval. We want to eliminate 0.
    public static double nextUni(){
        return ( 1. - splittableRandom.nextDouble() );
    }

    // choose from one of "max" elements of array.
    public static int nextInt(int max) {
        // Returns 0..max-1; max must be positive.
        return splittableRandom.nextInt(max);
    }

}
