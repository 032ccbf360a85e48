/*
 * Copies an int array to a new length by truncating or zero-padding it. On API levels above 8 it
 * uses the platform library; otherwise it copies by hand.
 */
package se.galvilor.stoneridge.dds.android.util;

import android.os.Build;

public final class Arrays {

    private Arrays() {}

    public static int[] copyOf(int[] original, int newLength) throws NegativeArraySizeException, NullPointerException {
        int[] result = null;

        if (Build.VERSION.SDK_INT > 8) {

            result = java.util.Arrays.copyOf(original, newLength);

        } else {

            // The manual path checks a negative length before null.
            if (newLength < 0) {
                throw new NegativeArraySizeException();
            }

            if (original == null) {
                throw new NullPointerException();
            }

            result = new int[newLength];
            // Only the shorter of the two lengths is copied: {1,2,3} to length 5 gives
            // {1,2,3,0,0}, and to length 2 gives {1,2}.
            System.arraycopy(original, 0, result, 0, Math.min(original.length, newLength));

        }

        return result;

    }

}
