/*
 * Holds one trace state at a point in time: time, offset, coordinate arrays, bounds and weights.
 * Each field has a matching flag that records whether it has been assigned. The array constructors
 * and setters store clones of the arrays passed in, so later changes to the caller's arrays do not
 * reach the snapshot. The no-argument constructor leaves everything unset and serves as the "no
 * match" value returned by `SnapshotCache`.
 */
package edu.pritadex.sonoview.cache;

import edu.pritadex.commons.util.SpectrumUtils;

public class TraceSnapshot {
    private final SpectrumUtils buffer;
    public double time;
    private double offset;
    public float[] lowerBounds;
    public float[] upperBounds;
    public float[] xCoords;
    public float[] yCoords;
    public float[] weights;
    /**
     * Each flag turns true once its field is assigned through a constructor or setter, even when
     * the setter received null, so it means "assigned" rather than "present".
     */
    public boolean timeSet;
    public boolean offsetSet;
    public boolean yCoordsSet;
    public boolean xCoordsSet;
    public boolean upperBoundsSet;
    public boolean lowerBoundsSet;
    public boolean weightsSet;
    /**
     * True only when both coordinate arrays are non-null; recomputed wherever the coordinates are
     * assigned.
     */
    private boolean coordsValid;

    /**
     * Arrays stay null, time stays 0.0, and every flag is false.
     */
    public TraceSnapshot() {
        this.buffer = new SpectrumUtils();
        this.weightsSet = false;
        this.lowerBoundsSet = false;
        this.upperBoundsSet = false;
        this.xCoordsSet = false;
        this.yCoordsSet = false;
        this.offsetSet = false;
        this.timeSet = false;
    }

    /**
     * Each of the source's five arrays must be non-null, since cloning a null array throws
     * `NullPointerException`; the result shares no array with the source.
     */
    public TraceSnapshot(final TraceSnapshot copy) {
        this.buffer = new SpectrumUtils();
        this.time = copy.time;
        this.offset = copy.offset;
        this.xCoords = copy.xCoords.clone();
        this.yCoords = copy.yCoords.clone();
        this.lowerBounds = copy.lowerBounds.clone();
        this.upperBounds = copy.upperBounds.clone();
        this.weights = copy.weights.clone();
        this.weightsSet = true;
        this.lowerBoundsSet = true;
        this.upperBoundsSet = true;
        this.xCoordsSet = true;
        this.yCoordsSet = true;
        this.offsetSet = true;
        this.timeSet = true;
        this.coordsValid = (this.xCoords != null && this.yCoords != null);
    }

    /**
     * Same rule as the copy constructor: each stored array must be non-null, and each is cloned.
     */
    public TraceSnapshot(final double time, final double offset, final float[] xCoords, final float[] yCoords, final float[] lowerBounds, final float[] upperBounds, final float[] weights, final float[] xWeights, final float[] yWeights) {
        this.buffer = new SpectrumUtils();
        this.time = time;
        this.offset = offset;
        this.xCoords = xCoords.clone();
        this.yCoords = yCoords.clone();
        this.lowerBounds = lowerBounds.clone();
        this.upperBounds = upperBounds.clone();
        this.weights = weights.clone();
        this.weightsSet = true;
        this.lowerBoundsSet = true;
        this.upperBoundsSet = true;
        this.xCoordsSet = true;
        this.yCoordsSet = true;
        this.offsetSet = true;
        this.timeSet = true;
        this.coordsValid = (this.xCoords != null && this.yCoords != null);
    }

    public final void setTimeOffset(final double time, final double offset) {
        this.time = time;
        this.offset = offset;
        this.offsetSet = true;
        this.timeSet = true;
    }

    /**
     * Null is kept as null, but both flags still become true.
     */
    public final void setLowerUpperBounds(final float[] lowerBounds, final float[] upperBounds) {
        this.lowerBounds = ((lowerBounds == null) ? null : lowerBounds.clone());
        this.upperBounds = ((upperBounds == null) ? null : upperBounds.clone());
        this.lowerBoundsSet = true;
        this.upperBoundsSet = true;
    }

    /**
     * `SnapshotCache.addSnapshot` uses this to refresh an entry whose time is within one unit of a
     * newer snapshot.
     */
    public final void setCoords(final float[] xCoords, final float[] yCoords) {
        this.xCoords = ((xCoords == null) ? null : xCoords.clone());
        this.yCoords = ((yCoords == null) ? null : yCoords.clone());
        this.xCoordsSet = true;
        this.yCoordsSet = true;
        this.coordsValid = (this.xCoords != null && this.yCoords != null);
    }

    public final void setWeights(final float[] weights) {
        this.weights = ((weights == null) ? null : weights.clone());
        this.weightsSet = true;
    }
}
