package vtl2.backend.math;

import java.util.Arrays;

public class MathArrays {

    // Calculates a copy of source array in destination array
    public static double[][] copy(double[][] src, int numParticles) {
        // Rows at or beyond numParticles are left null, so callers must not read past numParticles
        // in the copy.
        double[][] dst = new double[src.length][];
        for(int i = 0; i < Math.min(numParticles, src.length); i++)
            dst[i] = Arrays.copyOf(src[i], src[i].length);
        return dst;
    }


    // Insertion sort for 1D arrays
    public static double[][] insertionSortWithSign(double[] array){

        // We need to sort it, but we need to know sign and values(arrays in program that uses this should have same length)
        // Idea: we read array in series of 2, as (number)(sign). This is okay, because number after sorting just gives sign(arr+2(i) - arr(i)). Sign is multiplied by another sign.

        int n = array.length;
        // Each row holds a sorted value in column 0 and a sign in column 1, every sign starting at
        // +1.
        double[][] output = new double[n][2];
        for(int i=0; i<n; i++){
            output[i][1] = 1;
        }

        // Sorts the input array in place, so the caller's array is reordered too.
        for(int i = 1; i < n; i++){
            double key = array[i];
            int j = i-1;

            // Move elements of arr[0..i-1], that are greated than key, to position ahead of their current position.
            while (j >= 0 && array[j] > key){
                array[j+1] = array[j];
                // Each shift flips the sign at both swapped positions; for {3,1} one shift gives
                // {1,3} with signs {-1,-1}.
                output[j][1] = - output[j][1];
                output[j+1][1] = - output[j+1][1];
                j = j-1;

            }
            array[j+1] = key;

        }

        for(int i=0; i<n; i++){
            output[i][0] = array[i];
        }

        return output;


    }



}
