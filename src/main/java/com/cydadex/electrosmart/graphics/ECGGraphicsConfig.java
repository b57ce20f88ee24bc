/*
 * Holds the fixed values used to draw ECG traces, such as time and voltage scale, zoom factors,
 * refresh timing, grid and trace colors and font sizes, plus two static helpers that share no
 * state. One helper reads a stored integer choice from SharedPreferences and maps it to a
 * VisualizationModes value. The other maps such a mode and a page index to the ordered leads for
 * that page, so the result of the first can be passed straight to the second.
 */
package com.cydadex.electrosmart.graphics;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.cydadex.electrosmart.data.ECGPacket;

public class ECGGraphicsConfig {

    public static final int DEFAULT_GRAPH_ZOOM_LEVEL = 2;

    public static final long GRAPHS_REFRESH_TIME = 2;

    /**
     * At 40 ms per millimetre, one second of signal spans 1000 / 40 = 25 mm.
     */
    public static final float MILLISECONDS_PER_MILLIMETER = 40;
    /**
     * At 0.1 mV per millimetre, a 1 mV deflection spans 10 mm.
     */
    public static final float MILLIVOLTS_PER_MILLIMETER = 0.1f;
    public static final int SEGMENT_DEFAULT_LENGTH = 10000;

    public static final int DEFAULT_SEGMENT_ZOOM_LEVEL = 2;
    public static final int DEFAULT_SEGMENT_ZOOM_LEVEL_OFFLINE = 0;
    public static final int MAX_SEGMENT_ZOOM_LEVEL = 2;
    /**
     * Five factors indexed 0 to 4, each double the one before, so index 2 is the unscaled factor
     * 1f.
     */
    public static final float[] ZOOM_VALUES = new float[] {0.25f, 0.5f, 1f, 2f, 4f};

    /**
     * Math.ceil of a whole number leaves it unchanged, so this is simply 75.
     */
    public static final int PACKETS_BETWEEN_TWO_R_WAVES = (int) Math.ceil(75.0);

    public static final int DPI201_PPM = 8;

    public enum VisualizationModes {
        VIEW_THREE_PER_PAGE, VIEW_SIX_PER_PAGE, VIEW_TWELVE_PER_PAGE, VIEW_TWELVE_IN_COLUMNS
    }

    // Colors.
    public static final int COLOR_PREVIEW_WINDOW_BACKGROUND = Color.argb(70, 255, 255, 255);

    /**
     * All three grid levels are white and differ only in alpha (65, 50, 35), so each finer grid
     * draws fainter than the one above it.
     */
    public static final int SUPER_GRID_COLOR = Color.argb(65, 255, 255, 255);
    public static final int GRID_COLOR = Color.argb(50, 255, 255, 255);
    public static final int SUBGRID_COLOR = Color.argb(35, 255, 255, 255);

    public static final int METADATA_COLOR = Color.argb(255, 100, 255, 100);
    public static final int METADATA_BACKGROUND_COLOR = Color.argb(100, 250, 250, 250);

    public static final int NORMAL_LINE_COLOR = Color.argb(255, 255, 255, 255);
    public static final int INVALID_LINE_COLOR = Color.argb(255, 200, 0, 0);

    public static final int BACKGROUND_COLOR = Color.argb(255, 0, 0, 0);

    public static final int COLUMNS_SEPARATION_COLOR = Color.argb(100, 255, 255, 255);

    public static final int COLOR_WHITE = Color.argb(255, 255, 255, 255);
    public static final int COLOR_BLACK = Color.argb(255, 0, 0, 0);

    public static final int ECG_PRINTER_X_OFFSET = 60;

    /**
     * Font sizes are not final, so any code can change them at runtime, and the new value is seen
     * by every reader of these fields.
     */
    public static int FONT_SMALL = 9;
    public static int FONT_NORMAL = 16;
    public static int FONT_BIG = 24;

    private static final int MINIMUM_POINTS_TO_DRAW_EACH_REFRESH = 38;

    /**
     * The mode argument only selects which preference key is read, and the stored integer is then
     * mapped to a mode. VIEW_TWELVE_IN_COLUMNS has no case below, so it is never returned here.
     */
    public static VisualizationModes getVisualizationModeFromPreferences(SharedPreferences preferences, int mode) {
        int visualizationModeNumber;
        // Modes 0 and 1 use the online setting, everything else the offline one
        if (mode == 0 || mode == 1) {
            // A missing key yields 2, which maps to VIEW_TWELVE_PER_PAGE.
            visualizationModeNumber = preferences.getInt("default_visualization_online", 2);
        } else {
            visualizationModeNumber = preferences.getInt("default_visualization_offline", 2);
        }

        // This starting value is the fallback for any stored number other than 0 to 2. For
        // example, a stored 3 or -1 returns VIEW_THREE_PER_PAGE.
        VisualizationModes visualizationMode = VisualizationModes.VIEW_THREE_PER_PAGE;
        switch (visualizationModeNumber) {
            case 0:
                visualizationMode = VisualizationModes.VIEW_THREE_PER_PAGE;
                break;
            case 1:
                visualizationMode = VisualizationModes.VIEW_SIX_PER_PAGE;
                break;
            case 2:
                visualizationMode = VisualizationModes.VIEW_TWELVE_PER_PAGE;
                break;
        }
        return visualizationMode;
    }

    /**
     * Builds a new array on each call, with the page index choosing a subset for the paged modes.
     * For example, VIEW_SIX_PER_PAGE with page 1 gives the six V leads.
     */
    public static ECGPacket.Channels[] getChannelsPerPage(VisualizationModes visualizationMode, int pageNumber) {
        ECGPacket.Channels[] channels;

        switch (visualizationMode) {
            case VIEW_THREE_PER_PAGE:
                // Pages 0 to 3 cover limb, augmented, V1 to V3 and V4 to V6 leads. Any other
                // index, such as 4, falls to the default and returns all twelve.
                switch (pageNumber) {
                    case 0:
                        channels = new ECGPacket.Channels[] {ECGPacket.Channels.DI, ECGPacket.Channels.DII, ECGPacket.Channels.DIII};
                        break;
                    case 1:
                        channels = new ECGPacket.Channels[] {ECGPacket.Channels.aVR, ECGPacket.Channels.aVL, ECGPacket.Channels.aVF};
                        break;
                    case 2:
                        channels = new ECGPacket.Channels[] {ECGPacket.Channels.V1, ECGPacket.Channels.V2, ECGPacket.Channels.V3};
                        break;
                    case 3:
                        channels = new ECGPacket.Channels[] {ECGPacket.Channels.V4, ECGPacket.Channels.V5, ECGPacket.Channels.V6};
                        break;
                    default:
                        // Alternates one limb or augmented lead with one chest lead, so
                        // consecutive pairs are DI with V1, DII with V2, and so on up to aVF with
                        // V6.
                        channels = new ECGPacket.Channels[] {ECGPacket.Channels.DI, ECGPacket.Channels.V1, ECGPacket.Channels.DII,
                                ECGPacket.Channels.V2, ECGPacket.Channels.DIII, ECGPacket.Channels.V3, ECGPacket.Channels.aVR,
                                ECGPacket.Channels.V4, ECGPacket.Channels.aVL, ECGPacket.Channels.V5, ECGPacket.Channels.aVF,
                                ECGPacket.Channels.V6};
                        break;
                }
                break;
            case VIEW_SIX_PER_PAGE:
                switch (pageNumber) {
                    case 0:
                        // Entries alternate between DI to DIII and the augmented leads, pairing DI
                        // with aVR, DII with aVL and DIII with aVF.
                        channels = new ECGPacket.Channels[] {ECGPacket.Channels.DI, ECGPacket.Channels.aVR, ECGPacket.Channels.DII,
                                ECGPacket.Channels.aVL, ECGPacket.Channels.DIII, ECGPacket.Channels.aVF};
                        break;
                    case 1:
                        channels = new ECGPacket.Channels[] {ECGPacket.Channels.V1, ECGPacket.Channels.V4, ECGPacket.Channels.V2,
                                ECGPacket.Channels.V5, ECGPacket.Channels.V3, ECGPacket.Channels.V6};
                        break;
                    default:
                        channels = new ECGPacket.Channels[] {ECGPacket.Channels.DI, ECGPacket.Channels.V1, ECGPacket.Channels.DII,
                                ECGPacket.Channels.V2, ECGPacket.Channels.DIII, ECGPacket.Channels.V3, ECGPacket.Channels.aVR,
                                ECGPacket.Channels.V4, ECGPacket.Channels.aVL, ECGPacket.Channels.V5, ECGPacket.Channels.aVF,
                                ECGPacket.Channels.V6};
                        break;
                }
                break;
            case VIEW_TWELVE_PER_PAGE:
                // The page number is ignored here, because all twelve leads always fit on one
                // page.
                channels = new ECGPacket.Channels[] {ECGPacket.Channels.DI, ECGPacket.Channels.V1, ECGPacket.Channels.DII,
                        ECGPacket.Channels.V2, ECGPacket.Channels.DIII, ECGPacket.Channels.V3, ECGPacket.Channels.aVR,
                        ECGPacket.Channels.V4, ECGPacket.Channels.aVL, ECGPacket.Channels.V5, ECGPacket.Channels.aVF,
                        ECGPacket.Channels.V6};
                break;
            case VIEW_TWELVE_IN_COLUMNS:
                // Read in groups of four, each group takes one lead from each of DI to DIII, aVR
                // to aVF, V1 to V3 and V4 to V6, in that order.
                channels = new ECGPacket.Channels[] {ECGPacket.Channels.DI, ECGPacket.Channels.aVR, ECGPacket.Channels.V1,
                        ECGPacket.Channels.V4, ECGPacket.Channels.DII, ECGPacket.Channels.aVL, ECGPacket.Channels.V2,
                        ECGPacket.Channels.V5, ECGPacket.Channels.DIII, ECGPacket.Channels.aVF, ECGPacket.Channels.V3,
                        ECGPacket.Channels.V6};
                break;
            default:
                // Each of the four enum constants is handled above, so no non-null mode reaches
                // this arm. A null mode throws NullPointerException at the switch instead.
                channels = null;
        }
        return channels;
    }

}
