package com.cydadex.electrosmart.graphics;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.ECGPacketGroup;
import com.cydadex.electrosmart.graphics.views.CanvasHolderListener;
import com.cydadex.electrosmart.graphics.views.ECGSurfaceView;

/**
 * Fragment that shows the ECG graphs of a set of channels.
 */
public class ECGGraphFragment extends Fragment {
    /**
     * These keys are shared by the arguments Bundle and the saved-instance Bundle.
     */
    public static final String KEY_PAGE_NUMBER = "pageNumber";
    public static final String KEY_CHANNELS = "channels";

    protected ECGSurfaceView mCurrentGraph = null;
    protected ECGPacket.Channels[] mCurrentGraphsChannels;
    protected int mPageNumber = 0;

    /**
     * Empty constructor is required for Fragment subclasses
     */
    public ECGGraphFragment() {
        super();
    }

    /**
     * Get an instance of ECGGraphFragment
     *
     * @param position          Position of this fragment in the list of fragments
     * @param currentChannels   List of channels to be drawn
     * @return An instance of ECGGraphFragment with given parameters
     */
    public static ECGGraphFragment getInstance(int position, ECGPacket.Channels[] currentChannels) {
        // Arguments go through a Bundle so the framework can restore them when it recreates the
        // fragment.
        ECGGraphFragment fragment = new ECGGraphFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_PAGE_NUMBER, position);
        // Channels are stored as Serializable and read back with a cast to ECGPacket.Channels[].
        args.putSerializable(KEY_CHANNELS, currentChannels);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the page stays 0 and channels stay null, so no graph is built.
        if (args != null) {
            mPageNumber = args.getInt(KEY_PAGE_NUMBER);
            mCurrentGraphsChannels = (ECGPacket.Channels[]) args.getSerializable(KEY_CHANNELS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecggraph, container, false);

        // Restore state
        if( savedInstanceState != null ) {
            // Saved state overrides whatever onCreate read from the arguments.
            mCurrentGraphsChannels = (ECGPacket.Channels[]) savedInstanceState.getSerializable(KEY_CHANNELS);
            mPageNumber = savedInstanceState.getInt(KEY_PAGE_NUMBER);
        }

        FrameLayout mainLayout = ((FrameLayout) view.findViewById(R.id.graphLayout));
        // With null channels mCurrentGraph stays null and every later call here becomes a no-op.
        if( mCurrentGraphsChannels!=null ) {
            ECGSurfaceView graph;
            // More than three channels pass 2 for this argument, three or fewer pass 1; 65463 is
            // the same in both.
            if (mCurrentGraphsChannels.length > 3) {
                // The hosting activity must implement CanvasHolderListener, otherwise this cast
                // throws ClassCastException.
                graph = new ECGSurfaceView(mainLayout.getContext(), mainLayout, (CanvasHolderListener) getActivity(), mCurrentGraphsChannels,
                        true, 2, 65463);
            } else {
                graph = new ECGSurfaceView(mainLayout.getContext(), mainLayout, (CanvasHolderListener) getActivity(), mCurrentGraphsChannels,
                        true, 1, 65463);
            }
            mCurrentGraph = graph;
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the arguments, so onCreateView reads either source the same way.
        outState.putSerializable(KEY_CHANNELS, mCurrentGraphsChannels);
        outState.putInt(KEY_PAGE_NUMBER, mPageNumber);
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends the samples of a single packet to the graphics view.
     *
     * @param packet ECG packet to be shown.
     */
    public void updateGraphs(ECGPacket packet) {
        // Defaults flush to false, so samples are appended without forcing a redraw.
        updateGraphs(packet, false);
    }

    /**
     * Appends the samples of a single packet to the graphics view.
     *
     * @param packet ECG packet to be shown
     * @param flush Whether the current screen graph should be redrawn.
     */
    public void updateGraphs(ECGPacket packet, boolean flush) {
        if( mCurrentGraph!=null ) {
            // A single packet is wrapped in a new group so one append path serves both overloads.
            ECGPacketGroup packetGroup = new ECGPacketGroup(1);
            packetGroup.appendPacket(packet);
            mCurrentGraph.appendDataFromPackets(packetGroup, flush);
        }
    }

    /**
     * Appends the samples of a group of packets to the graphics view.
     * @param packets ECG packets group to be shown.
     */
    public void updateGraphs(ECGPacketGroup packets) {
        updateGraphs(packets, false);
    }

    /**
     * Appends the samples of a group of packets to the graphics view.
     * @param packets ECG packets group to be shown.
     * @param flush whether the current screen graph should be redrawn.
     */
    public void updateGraphs(ECGPacketGroup packets, boolean flush) {
        if( mCurrentGraph!=null ) {
            mCurrentGraph.appendDataFromPackets(packets, flush);
        }
    }

    /**
     * Builds and prepares packet curves to be drawn in graphics view.
     * @param packets ECG packet group to be shown.
     */
    public void resetGraphs(ECGPacketGroup packets) {
        // Both shorter overloads start plotting at offset 0.
        resetGraphs(packets, 0, false);
    }

    /**
     * Builds and prepares packet curves to be drawn in graphics view.
     * @param packets ECG packet group to be shown.
     * @param flush whether the current screen graph should be redrawn.
     */
    public void resetGraphs(ECGPacketGroup packets, boolean flush) {
        resetGraphs(packets, 0, flush);
    }

    /**
     * Builds and prepares packet curves to be drawn in graphics view.
     * @param packets ECG packet group to be shown.
     * @param offset where should the curve line begin to be plotted.
     * @param flush whether the current screen graph should be redrawn.
     */
    public void resetGraphs(ECGPacketGroup packets, int offset, boolean flush) {
        if( mCurrentGraph!=null ) {
            mCurrentGraph.resetDataFromPackets(packets, offset, flush);
        }
    }

    /**
     * Scales the signal to a desired level
     * @param newScale zoom value or scale to be applied
     * @param flush whether the current screen graph should be redrawn.
     */
    public void scaleGraphs(float newScale, boolean flush) {
        if( mCurrentGraph!=null ) {
            // The scale is always applied; the view is cleared only when flush is true.
            mCurrentGraph.setScale(newScale);
            if(flush) {
                mCurrentGraph.clear();
            }
        }
    }

    /**
     * Clean up all views.
     */
    public void clearGraphs() {
        if( mCurrentGraph!=null ) {
            mCurrentGraph.clear();
        }
    }

    /**
     * Enable the mechanism that allows the signal to be plotted
     * and shifted at same time, simulating a monitor behavior.
     * @param enabled whether scan lines is enabled
     */
    public void enableScanLines(boolean enabled) {
        if( mCurrentGraph!=null ) {
            mCurrentGraph.enableScanLines(enabled);
            // Alignment is set to RIGHT on every call, whether scan lines are being enabled or
            // disabled.
            mCurrentGraph.setQrsAlignment(Paint.Align.RIGHT);
        }
    }

    /**
     * Update sampling frequency for the curves of the current view.
     *
     * @param samplingFrequency in Hz format.
     */
    public void setSamplingFrequency(int samplingFrequency) {
        if( mCurrentGraph!=null ) {
            mCurrentGraph.setSamplingFrequency(samplingFrequency);
        }
    }

    /**
     * Scale relation on X axis.
     *
     * @return returns the value of X unit related to a certain number of pixels.
     */
    public float getXValuesPerPixel() {
        // Returns 0 with no graph view; callers dividing by this must check first.
        return (mCurrentGraph != null)? mCurrentGraph.getXValuesPerPixel() : 0;
    }

    /**
     * Scale relation on Y axis.
     *
     * @return returns the value of Y unit related to a certain number of pixels.
     */
    public float getYValuesPerPixel() {
        return (mCurrentGraph != null)? mCurrentGraph.getYValuesPerPixel() : 0;
    }

    /**
     * Retrieves the amount of packets that fit in the graph width.
     *
     * @param isFixedChannelMode whether the number of columns is taken into account
     * @return amount of packets on screen.
     */
    public int getGraphWidthInPackets(final boolean isFixedChannelMode) {
        return (mCurrentGraph != null)? mCurrentGraph.getWidthInPackets(isFixedChannelMode) : 0;
    }

    /**
     * Update the filter information of the current ECG graphic view.
     *
     * @param filterInfo information to be written.
     */
    public void updateFiltersInfo(String filterInfo) {
        if( mCurrentGraph!=null ) {
            mCurrentGraph.updateFiltersInfo(filterInfo);
        }
    }

    /**
     * Update the patient's name on the current ECG graphic view.
     *
     * @param pacientName information to be written.
     */
    public void updatePatientName(String pacientName) {
        if( mCurrentGraph!=null ) {
            mCurrentGraph.updatePatientName(pacientName);
        }
    }

    /**
     * Get the number of columns of the current ECG graphic view.
     *
     * @return number of columns, or 0 if there is no graphic view.
     */
    public int getNumberOfColumns() {
        return (mCurrentGraph!=null)? mCurrentGraph.getNumberOfColumns() : 0;
    }
}
