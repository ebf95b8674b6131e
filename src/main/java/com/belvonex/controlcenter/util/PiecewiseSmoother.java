package com.belvonex.controlcenter.util;

import android.support.v4.math.MathUtils;

/**
 * Stateful, so use one instance per input stream. The output follows the input along linear
 * segments that restart at each change of direction. In the first state minInput (1) is above
 * maxInput (0), so the first value in range sets both.
 */
public final class PiecewiseSmoother {
    private final float lowerBound = 0.0f;
    private final float upperBound = 1.0f;

    private float current = 0.0f;

    private float maxInput = 0.0f;
    private float minInput = 1.0f;
    private float prevOutput = 0.0f;
    private float prevSlopeOutput = 0.0f;
    private float prevInput = 0.0f;

    /**
     * Change the {@code input} to the {@code output}
     * such that the output moves towards {@code 1} while the input rises
     * and towards {@code 0} while the input falls.
     *
     * @param input the input, in the range {@code [0, 1]}
     * @return the output
     */
    public float smooth(final float input) {
        // Reset the range and clamp the input if out of bounds.
        if (input <= lowerBound || input >= upperBound) {
            // Hitting either end restarts the segments: the next rise is mapped over [input, 1]
            // toward 1, and the next fall is scaled down from 1 toward 0.
            resetRange();
            current = MathUtils.clamp(input, lowerBound, upperBound);
        } else {
            if (input > maxInput) { // Update the max.
                maxInput = input;
            }
            if (input < minInput) { // Update the min.
                minInput = input;
            }
            // Both divisors below stay nonzero. maxInput is at least input, which is above 0, and
            // minInput is at most input, which is below 1, because both were just updated. An
            // input equal to the previous one leaves the output unchanged.
            if (input > prevInput) { // Updating with positive slope only
                // Linearly interpolate between the previous and max.
                current = prevSlopeOutput + (upperBound - prevSlopeOutput)
                        * ((input - minInput) / (upperBound - minInput));
                // Set the max to the current input.
                maxInput = input;
                // Set the first part of the range.
                prevOutput = current;
            } else if (input < prevInput) { // Updating with negative slope only
                // Interpolate from 0 to the previous.
                current = prevOutput * input / maxInput;
                // Set the min to the current input.
                minInput = input;
                // Set the second part of the range
                prevSlopeOutput = current;
            }
        }
        prevInput = input;
        return current;
    }

    private void resetRange() {
        maxInput = upperBound;
        minInput = lowerBound;
        prevOutput = upperBound;
        prevSlopeOutput = lowerBound;
    }

    /**
     * Reset the object for fresh processing.
     */
    public void reset() {
        // Reset all values.
        maxInput = lowerBound;
        minInput = upperBound;
        current = lowerBound;
        prevOutput = lowerBound;
        prevSlopeOutput = lowerBound;
        prevInput = lowerBound;
    }

}
