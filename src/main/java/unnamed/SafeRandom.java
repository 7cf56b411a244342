/*
 * Adds a bounded draw to Random, built on its protected next(31).
 */
package unnamed;

import java.util.Random;

/**
 * Random with a uniform integer draw in the range [0, n).
 */
public final class SafeRandom extends Random {

    public final int nextBounded(int i)
    {
        if (i <= 0)
            throw new IllegalArgumentException("n must be positive");

        // Powers of two scale the 31 random bits: a bound of 8 returns the top 3 bits.
        if ((i & -i) == i)
            return (int)((long)i * (long)next(31) >> 31);
         int j;
         int k;
         do
         {
           k = next(31);
           j = k % i;
         }
         while ((k - j + (i - 1)) < 0);
         return j;
    }
}
