/*
 * Snaps a value to the nearest of an ascending list of points, with ties going to the lower point,
 * and throws for an empty list or a descending pair.
 */
package com.belvonex.controlcenter.util;

public abstract class SnapPoints {

    public static int snapToPoint(int delta, int... snapPoints) {
        if (snapPoints.length == 0) {
            throw new IllegalArgumentException("snapPoints must have at least 1 value");
        }

        // A single point, or a delta below the first point, always yields the first point.
        if (snapPoints.length == 1 || delta < snapPoints[0]) {
            return snapPoints[0];
        }

        for (int i = 1; i < snapPoints.length; i++) {
            // Ordering is checked only for pairs visited before the bracketing pair is found.
            if (snapPoints[i] < snapPoints[i - 1]) {
                throw new IllegalArgumentException("snapPoints not properly sorted");
            }
            if (delta < snapPoints[i]) {
                final int leftDist = delta - snapPoints[i - 1];
                final int rightDist = snapPoints[i] - delta;
                // Ties go to the lower point. With points 0 and 100, a delta of 50 gives 0 (both
                // distances are 50) and a delta of 60 gives 100.
                return (leftDist > rightDist) ? snapPoints[i] : snapPoints[i - 1];
            }
        }
        // A delta at or above the last point returns the last point.
        return snapPoints[snapPoints.length - 1];
    }
}
