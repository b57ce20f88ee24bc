/*
 * Checks that the low-pass stage of FiltersCascadeType1, at each of four levels and four rates,
 * settles to an output of 1 when fed a constant input of 1.
 */
package com.cydadex.electrosmart.data.filters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FiltersCascadeTest {

    @Test
    public void lowPassPassesAConstantWithGainOneAtEveryRate() {
        for (int frequency : new int[]{296, 300, 500, 600}) {
            for (int level = 1; level <= 4; level++) {
                FiltersCascadeType1 cascade = new FiltersCascadeType1();
                cascade.setLpFilter(level, frequency);
                float out = 0;
                // The filter is stepped 5000 times so it has settled, and only the last output is
                // checked against 1 within 1e-3.
                for (int i = 0; i < 5000; i++)
                    out = cascade.apply(1.0f, 0);
                assertEquals("LP" + level + " at " + frequency + " Hz", 1.0f, out, 1e-3f);
            }
        }
    }
}
