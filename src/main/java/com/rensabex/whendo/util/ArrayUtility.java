package com.rensabex.whendo.util;

/**
 * ArrayUtility class has static methods which can operate on arrays.
 */

public abstract class ArrayUtility {

    /**
     * Method to convert Integer array to primitive int array.
     * */
    public static int[] convertIntegerToInt(Integer[] intArray) {
        int[] converted = new int[intArray.length];
        int index = 0;
        // Unboxing throws NullPointerException on a null element. A null array already throws at
        // the length read.
        for(int i : intArray) {
            converted[index] = i;
            index++;
        }
        return converted;
    }
}
