/*
 * Holds view state for a graph screen: a visualization mode and two indices into
 * ECGGraphicsConfig.ZOOM_VALUES, one for the channel graph and one for the segment view. The
 * constructor seeds all three from SharedPreferences according to mode. The next and prev methods
 * step an index inside the array bounds and return the zoom value it now selects, while the
 * setters only cap the upper end.
 */
package com.cydadex.electrosmart.graphics;

import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * Keeps current graphics settings.
 *
 */
public class DynamicSettings implements Serializable {
    private ECGGraphicsConfig.VisualizationModes mVisualizationMode = null;

    /**
     * Stores an index into ZOOM_VALUES, not a zoom factor; the value getters turn it into the
     * float.
     */
    private int mCurrentGraphZoomLevel;
    private int mCurrentSegmentZoomLevel;
    private int mMode;

    public DynamicSettings(SharedPreferences preferences, int mode) {
        mMode = mode;
        mVisualizationMode = ECGGraphicsConfig.getVisualizationModeFromPreferences(preferences, mode);
        // modes 0 and 1 use the online zoom defaults, all others the offline ones
        if(mode==0 || mode==1) {
            mCurrentGraphZoomLevel = preferences.getInt("default_zoom_channels_online", ECGGraphicsConfig.DEFAULT_GRAPH_ZOOM_LEVEL);
            mCurrentSegmentZoomLevel = preferences.getInt("default_zoom_fixed_channel_online", ECGGraphicsConfig.DEFAULT_SEGMENT_ZOOM_LEVEL);
        }
        else {
            mCurrentGraphZoomLevel = preferences.getInt("default_zoom_channels_offline", ECGGraphicsConfig.DEFAULT_GRAPH_ZOOM_LEVEL);
            // The offline segment default falls back to the literal 2, not to
            // DEFAULT_SEGMENT_ZOOM_LEVEL.
            mCurrentSegmentZoomLevel = preferences.getInt("default_zoom_fixed_channel_offline", 2);
        }
    }

    public void setVisualizationMode(ECGGraphicsConfig.VisualizationModes viewMode) {
        mVisualizationMode = viewMode;
    }

    public ECGGraphicsConfig.VisualizationModes getVisualizationMode() {
        return mVisualizationMode;
    }

    public float getCurrentGraphZoomValue() {
        return ECGGraphicsConfig.ZOOM_VALUES[mCurrentGraphZoomLevel];
    }

    public void setCurrentGraphZoomLevel(int zoomLevel) {
        // Caps at the last index, e.g. with five zoom values a request of 9 stores 4.
        mCurrentGraphZoomLevel = Math.min(zoomLevel, ECGGraphicsConfig.ZOOM_VALUES.length - 1);
    }

    public int getCurrentGraphZoomLevel() {
        return mCurrentGraphZoomLevel;
    }

    public float getCurrentSegmentZoomValue() {
        return ECGGraphicsConfig.ZOOM_VALUES[mCurrentSegmentZoomLevel];
    }

    public void setCurrentSegmentZoomLevel(int zoomLevel) {
        // The cap here is MAX_SEGMENT_ZOOM_LEVEL, while nextSegmentZoomLevel stops at the last
        // ZOOM_VALUES index, so the two limits can differ.
        mCurrentSegmentZoomLevel = Math.min(zoomLevel, ECGGraphicsConfig.MAX_SEGMENT_ZOOM_LEVEL);
    }

    public int getCurrentSegmentZoomLevel() {
        return mCurrentSegmentZoomLevel;
    }

    public float nextGraphZoomLevel() {
        // At the top index the level stays put, so repeated calls keep returning the largest zoom
        // value.
        if (mCurrentGraphZoomLevel < ECGGraphicsConfig.ZOOM_VALUES.length - 1) {
            mCurrentGraphZoomLevel ++;
        }
        return ECGGraphicsConfig.ZOOM_VALUES[mCurrentGraphZoomLevel];
    }

    public float prevGraphZoomLevel() {
        // Never goes below index 0; at that point each call returns the smallest zoom value again.
        if (mCurrentGraphZoomLevel > 0) {
            mCurrentGraphZoomLevel --;
        }
        return ECGGraphicsConfig.ZOOM_VALUES[mCurrentGraphZoomLevel];
    }

    public float nextSegmentZoomLevel() {
        if (mCurrentSegmentZoomLevel < ECGGraphicsConfig.ZOOM_VALUES.length - 1) {
            mCurrentSegmentZoomLevel ++;
        }
        return ECGGraphicsConfig.ZOOM_VALUES[mCurrentSegmentZoomLevel];
    }

    public float prevSegmentZoomLevel() {
        if (mCurrentSegmentZoomLevel > 0) {
            mCurrentSegmentZoomLevel --;
        }
        return ECGGraphicsConfig.ZOOM_VALUES[mCurrentSegmentZoomLevel];
    }
}
