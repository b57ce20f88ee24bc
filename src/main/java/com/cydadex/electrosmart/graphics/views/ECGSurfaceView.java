package com.cydadex.electrosmart.graphics.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.ECGPacketGroup;
import com.cydadex.electrosmart.graphics.ECGGraphicsConfig;

/**
 * Class for display graph channels into ecg view. The view holds a ECGCanvas internal graphics
 * and display metadata if was specified. The graphs can be arranged in one or more columns.
 */
public class ECGSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    //Scale values in mm
    public static final float ZOOM_X = 25; //Scale value in horizontal axis, 1 mm = 0.04 sec
    public static final float ZOOM_Y = 10; // Scale value in vertical axis, 1 mm = 0.1 mV

    /**
     * These hold the unscaled ZOOM values until calculateScaleValues runs in surfaceCreated.
     */
    private float mGraphScaleValueX = ZOOM_X;
    private float mGraphScaleValueY = ZOOM_Y;

    /**
     * Code to indicate to display the patient name into canvas
     */
    public static final int META_PATIENT = 0x00000002;
    /**
     * Code to indicate to display the name of channels into canvas
     */
    public static final int META_CHANNEL_NAME = 0x00000001;
    /**
     * Code to indicate to display the scale metadata into canvas
     */
    public static final int META_SCALE = 0x00000010;
    /**
     * Code to indicate to display the QRS info in canvas
     */
    public static final int META_QRS_INFO = 0x00000004;
    /**
     * Code to indicate to display the bpm info in canvas
     */
    public static final int META_BPM = 0x00000008;
    /**
     * Code to indicate to display the filters info in canvas
     */
    public static final int META_FILTERS_INFO = 0x00000020;

    /**
     * Code to indicate to display the segment date info in canvas
     */
    public static final int META_SEGMENT_DATE = 0x00000080;

    /**
     * Code to indicate to display a message when receiving corrupted data
     */
    public static final int META_CORRUPTED_DATA_INFO = 0x00000040;

    /**
     * Code to indicate to display the battery status info in canvas
     */
    public static final int META_BATTERY_STATUS = 0x00000100;

    /**
     * Sets all 16 low bits, which covers every META_ flag above (the highest is 0x100).
     */
    public static final int META_ALL = 0x0000FFFF;

    /**
     * Size of QRS info box
     */
    public static final int QRS_INFO_WIDTH = 50;

    private boolean mDrawGrid;

    private Context mContext;

    /**
     * Code of the metadata to display
     */
    private int mMetadataCode = 0;

    private ECGCanvas mEcgCanvas;

    private CanvasHolderListener mListener;

    /**
     * These views are always created, but they only appear on screen when a containerLayout was
     * given; otherwise their text is set on views that are never attached.
     */
    private final TextView mMetaScaleTextView, mMetaFiltersTextView, mMetaBpmTextView;
    private final TextView mMetaSegmentDateTextView, mMetaCorruptedDataView, mMetaBatteryStatusView;
    private FrameLayout mMetaParentLayout;
    private FrameLayout.LayoutParams mMetaParentLayoutParams;


    private boolean mMetaCorruptedDataInfoEnabled;

    private int mColumns;

    private ECGPacket.Channels[] mChannels;

    /**
     * mEcgCanvas stays null until surfaceCreated. appendDataFromPackets, updateChannelNames,
     * updatePatientName, updateBpm and showMetadata use it without a check, so they must only be
     * called after canvasReady().
     */
    public ECGSurfaceView(Context context, FrameLayout containerLayout, CanvasHolderListener listener,
                          ECGPacket.Channels[] channels, boolean drawGrid, int columns){
        super(context, null, 0 );
        mContext = context;
        mChannels = channels;
        mDrawGrid = drawGrid;
        mListener = listener;
        mColumns = columns;
        getHolder().addCallback(this);
        mMetaScaleTextView = new TextView(context);
        mMetaScaleTextView.setTextColor(ECGGraphicsConfig.METADATA_COLOR);
        mMetaScaleTextView.setVisibility(View.INVISIBLE);
        mMetaFiltersTextView = new TextView(context);
        mMetaFiltersTextView.setTextColor(ECGGraphicsConfig.METADATA_COLOR);
        mMetaFiltersTextView.setVisibility(View.INVISIBLE);
        mMetaBpmTextView = new TextView(context);
        mMetaBpmTextView.setTextColor(ECGGraphicsConfig.METADATA_COLOR);
        mMetaBpmTextView.setVisibility(View.INVISIBLE);
        mMetaSegmentDateTextView = new TextView(context);
        mMetaSegmentDateTextView.setTextColor(ECGGraphicsConfig.METADATA_COLOR);
        mMetaSegmentDateTextView.setVisibility(View.INVISIBLE);
        mMetaCorruptedDataView = new TextView(context);
        mMetaCorruptedDataView.setTextColor(ECGGraphicsConfig.METADATA_COLOR);
        mMetaCorruptedDataView.setVisibility(View.INVISIBLE);
        mMetaBatteryStatusView = new TextView(context);
        mMetaBatteryStatusView.setTextColor(ECGGraphicsConfig.METADATA_COLOR);
        mMetaBatteryStatusView.setVisibility(View.INVISIBLE);

        if (containerLayout != null){
            // This surface is added before the metadata layout, so the FrameLayout draws the
            // metadata views on top of it.
            containerLayout.addView(this);
            mMetaParentLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    Gravity.RIGHT);
            mMetaParentLayout = new FrameLayout(getContext());
            // mMetaParentLayout and its params exist only when there is a container.
            // surfaceChanged moves them down when META_QRS_INFO is set.
            containerLayout.addView(mMetaParentLayout, mMetaParentLayoutParams);

            mMetaBpmTextView.setGravity(Gravity.RIGHT);
            mMetaParentLayout.addView(mMetaBpmTextView);

            mMetaScaleTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            mMetaParentLayout.addView(mMetaScaleTextView);
            mMetaFiltersTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            mMetaParentLayout.addView(mMetaFiltersTextView);
            mMetaSegmentDateTextView.setGravity(Gravity.TOP | Gravity.LEFT);
            mMetaParentLayout.addView(mMetaSegmentDateTextView);

            mMetaCorruptedDataView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            mMetaParentLayout.addView(mMetaCorruptedDataView);

            mMetaBatteryStatusView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            mMetaParentLayout.addView(mMetaBatteryStatusView) ;
        }
    }

    public ECGSurfaceView(Context context, FrameLayout containerLayout, CanvasHolderListener listener,
                          ECGPacket.Channels[] channels, boolean drawGrid){
        this(context, containerLayout, listener, channels, drawGrid, 1);
    }

    public ECGSurfaceView(Context context, FrameLayout containerLayout, CanvasHolderListener listener,
                          ECGPacket.Channels[] channels, boolean drawGrid, int columns, int metaCode) {
        this(context, containerLayout, listener, channels, drawGrid, columns);
        // Assigned after the delegated constructor; it takes effect when surfaceCreated builds the
        // canvas.
        mMetadataCode = metaCode;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The canvas is sized once from the measured size here; surfaceChanged does not rebuild it
        // for a new width or height.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        mEcgCanvas = new ECGCanvas(mContext, mChannels, mColumns, height, width, mMetadataCode, mDrawGrid, false);
        // Must follow canvas creation, because it reads getScale(), and precede showMetadata,
        // which writes the scale text from the computed values.
        calculateScaleValues();
        //TextViews of metadata are related to canvas text size
        mEcgCanvas.setNormalFontSize((int) mMetaScaleTextView.getTextSize());
        // The big font is twice the normal one, for example 30 px gives 60 px.
        mEcgCanvas.setBigFontSize(mEcgCanvas.getNormalFontSize() * 2);
        // Code 0 means no metadata, so no overlay view is made visible.
        if (mMetadataCode != 0 ){
            showMetadata(mMetadataCode);
        }
        // Runs last so the listener receives a fully configured canvas; the listener must not be
        // null.
        mListener.canvasReady();
    }

    /**
     * At this time, the graphs shape are drawn into the canvas
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // If QRS_INFO is enabled, the metadata views are moved down below the QRS info line
        if (mMetaParentLayout != null && (mMetadataCode & META_QRS_INFO) == META_QRS_INFO ){
            // Shifts the overlays down by the canvas font height plus 2 px, for example 30 gives
            // 32 px.
            mMetaParentLayoutParams.topMargin = (mEcgCanvas.getNormalFontSize() + 2);
            mMetaParentLayout.setLayoutParams(mMetaParentLayoutParams);
        }
        // lockCanvas returns null when the surface is not available; that frame is then skipped.
        // save/restore keep drawGraphIntoCanvas's transforms off the surface canvas.
        Canvas c = getHolder().lockCanvas();
        if (c != null) {
            c.save();
            mEcgCanvas.drawGraphIntoCanvas(c);
            c.restore();
            getHolder().unlockCanvasAndPost(c);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Marks the canvas unready so repaintGraphs stops locking the destroyed surface; appended
        // data still goes into the canvas.
        mEcgCanvas.setUnready();
    }

    private void calculateScaleValues() {
        /* In both axis, 1 mm is equals to default value */
        mGraphScaleValueX = ZOOM_X * mEcgCanvas.getScale();
        mGraphScaleValueY = ZOOM_Y * mEcgCanvas.getScale();
    }

    /**
     * Redraws the graphs of the canvas into the surface, if the canvas is ready.
     */
    private void repaintGraphs() {
        // Before surfaceCreated mEcgCanvas is null here and this call throws.
        if (mEcgCanvas.isReady()){
            Canvas c = getHolder().lockCanvas();
            if (c != null){
                c.save();
                mEcgCanvas.drawGraphIntoCanvas(c);
                c.restore();
                getHolder().unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * Updates the plot data of graph with given data and redraw the graph if requested
     * @param data Plot data to use
     * @param startIndex starting index of packets that will be appended
     * @param refreshView flag indicating if the view must be updated after append sample data
     */
    public synchronized void appendDataFromPackets(ECGPacketGroup data, int startIndex, boolean refreshView) {
        mEcgCanvas.appendDataFromPackets(data, startIndex);
        if (refreshView) {
            repaintGraphs();
        }
    }

    /**
     * Append the specified data into canvas starting at the first packet
     * @param data Plot data to use
     * @param refreshView flag indicating if the view must be updated after append sample data
     */
    public synchronized void appendDataFromPackets(ECGPacketGroup data, boolean refreshView) {
        appendDataFromPackets(data, 0, refreshView);
    }

    /**
     * Clears the canvas graphic and then inserts a set of samples values, refreshing the
     * surface view if requested.
     * @param data samples values to append to canvas
     * @param startIndex starting index of packets that will be appended
     * @param reDraw flag indicating if the view must be redraw
     */
    public void resetDataFromPackets(ECGPacketGroup data, int startIndex, boolean reDraw){
        mEcgCanvas.clear();
        appendDataFromPackets(data, startIndex, reDraw);
    }

    /**
     * Draws the channel names into canvas
     */
    public void updateChannelNames(){
        mEcgCanvas.updateChannelNames();
    }

    /**
     * Update the patient name in canvas
     * @param patientName patient name
     */
    public void updatePatientName(String patientName){
        mEcgCanvas.updatePatientName(patientName);
    }

    /**
     * Update bpm value in Canvas
     * @param bpmInfo value to display next to the name of the first channel
     */
    public void updateBpm(String bpmInfo){
        ECGPacket.Channels[] channels = mEcgCanvas.getChannels();
        // Uses the first channel, so an empty channel array throws. The text reads "<first
        // channel> - <bpmInfo> <bpm string>".
        mMetaBpmTextView.setText(channels[0].toString() + " - " + bpmInfo + " " +
                                 getResources().getString(R.string.bpm));
    }

    /**
     * Update segment date value in Canvas
     * @param segmentDate String containing segment date
     */
    public void updateSegmentDate(String segmentDate){
        mMetaSegmentDateTextView.setText(segmentDate);
    }

    /**
     * Update scale info textView in canvas
     * @param scaleInfo String containing scale metadata to display
     */
    public void updateScaleData(String scaleInfo){
        mMetaScaleTextView.setText(scaleInfo);
    }

    /**
     * Update filters info textView in canvas
     * @param filterInfo String contain metadata of filters to display
     */
    public void updateFiltersInfo(String filterInfo){
        mMetaFiltersTextView.setText(filterInfo);
    }

    /***
     * Update status of battery and make it visible
     * @param status battery level in percent
     */
    public void updateBatteryStatus(String status) {
        // status should come without a percent sign, since one is appended. The view becomes
        // visible even when META_BATTERY_STATUS is not set.
        mMetaBatteryStatusView.setText(getResources().getString(R.string.battery) + ": " + status + "%");
        mMetaBatteryStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Method for update the corrupted data message in canvas
     * @param message message to display
     */
    public synchronized void updateCorruptedDataMsg(String message){
        // Visibility of this view is handled only by showMetadata; here the text changes only
        // while the flag is on.
        if (mMetaCorruptedDataInfoEnabled){
            mMetaCorruptedDataView.setText(message);
        }
    }

    /**
     * Shows the metadata into canvas
     */
    public void showMetadata(int metadataCode){
        // Only turns views on, never hides one whose flag is absent. META_PATIENT,
        // META_CHANNEL_NAME and META_QRS_INFO are handled by the canvas alone. mMetadataCode is
        // not updated.
        mEcgCanvas.showMetadata(metadataCode);
        if ((metadataCode & META_BPM) == META_BPM){
            mMetaBpmTextView.setVisibility(View.VISIBLE);
        }
        if ((metadataCode & META_SCALE) == META_SCALE) {
            mMetaScaleTextView.setVisibility(View.VISIBLE);
            updateScaleData(mGraphScaleValueY + "mm/mV - " + mGraphScaleValueX + "mm/sec");
        }
        if ((metadataCode & META_FILTERS_INFO) == META_FILTERS_INFO){
            mMetaFiltersTextView.setVisibility(View.VISIBLE);
        }
        if ((metadataCode & META_SEGMENT_DATE) == META_SEGMENT_DATE){
            mMetaSegmentDateTextView.setVisibility(View.VISIBLE);
        }
        if ((metadataCode & META_CORRUPTED_DATA_INFO) == META_CORRUPTED_DATA_INFO){
            mMetaCorruptedDataView.setVisibility(View.VISIBLE);
        }
        if ((metadataCode & META_BATTERY_STATUS) == META_BATTERY_STATUS){
            mMetaBatteryStatusView.setVisibility(View.VISIBLE);
        }

        // Unlike visibility, this flag is overwritten on every call, so a later call without
        // META_CORRUPTED_DATA_INFO stops message updates but leaves the view shown.
        mMetaCorruptedDataInfoEnabled =
                (metadataCode & META_CORRUPTED_DATA_INFO) == META_CORRUPTED_DATA_INFO;
    }

    /**
     * Change the scale of canvas and updates the scale info when needed
     * @param scale value for changing the scale of canvas
     */
    public void setScale(float scale){
        if (mEcgCanvas != null){
            mEcgCanvas.setScale(scale);
            calculateScaleValues();
            // Checks the code given at construction, not codes later passed to showMetadata.
            if ((mMetadataCode & META_SCALE) == META_SCALE){
                updateScaleData(mGraphScaleValueX + " mm/s - "
                        + mGraphScaleValueY + " mm/mV");
            }
        }
    }

    /**
     * Set the channels to display in surface
     * @param channels the new channels to use
     */
    public void setChannels(ECGPacket.Channels[] channels){
        // Kept for the canvas that surfaceCreated builds when the surface comes back.
        mChannels = channels;
        if (mEcgCanvas != null){
            mEcgCanvas.setChannels(channels);
            if ((mMetadataCode & META_BPM) == META_BPM){
                // Resets the bpm text with an empty value so the label shows the new first
                // channel.
                updateBpm("");
            }
        }
    }

    /**
     * Set the sampling frequency of the canvas
     * @param samplingFrequency the new sampling frequency value
     */
    public void setSamplingFrequency(int samplingFrequency){
        if (mEcgCanvas != null){
            mEcgCanvas.setSamplingFrequency(samplingFrequency);
        }
    }

    /**
     * Clears the canvas onto fresh canvas without marks
     */
    public void clear(){
        if (mEcgCanvas != null){
            mEcgCanvas.clear();
        }
    }

    /**
     * Utility method to enable or disable drawing the scan line in ecg view
     * @param enabled flag indicating if the scan lines should be displayed
     */
    public void enableScanLines(boolean enabled){
        if (mEcgCanvas != null){
            mEcgCanvas.enableScanLines(enabled);
        }
    }

    /**
     * Returns the number of columns that has this canvas
     * @return number of columns, or -1 if the canvas is not created
     */
    public int getNumberOfColumns(){
        // -1 means surfaceCreated has not yet run.
        return mEcgCanvas == null? -1: mEcgCanvas.getNumberOfColumns();
    }

    /**
     * Returns the number of horizontal values contained in a pixel
     * @return the number of values per pixel, or -1 if the canvas is not created
     */
    public float getXValuesPerPixel(){
        return mEcgCanvas == null? -1: mEcgCanvas.getXValuesPerPixel();
    }

    /**
     * Returns the number of vertical values contained in a pixel
     * @return the number of values per pixel, or -1 if the canvas is not created
     */
    public float getYValuesPerPixel(){
        return mEcgCanvas == null? -1: mEcgCanvas.getYValuesPerPixel();
    }

    /**
     * Utility method to obtain the width in packets contained in a canvas
     * @param considerColumns true if having into account the number of columns in canvas
     * @return the number of packets, or -1 if the canvas is not created
     */
    public int getWidthInPackets(boolean considerColumns){
        return mEcgCanvas == null? -1: mEcgCanvas.getWidthInPackets(considerColumns);
    }

    /**
     * Sets start x coordinate of drawing area
     * @param start x coordinate in pixels
     */
    public void setDrawingAreaStart(int start){
        if (mEcgCanvas != null){
            mEcgCanvas.setDrawingAreaStart(start);
        }
    }

    /**
     * Sets end x coordinate of drawing area
     * @param end x coordinate in pixels
     */
    public void setDrawingAreaEnd(int end){
        if (mEcgCanvas != null){
            mEcgCanvas.setDrawingAreaEnd(end);
        }
    }

    /**
     * Sets the scan line offset of the canvas
     * @param scanLineOffset offset in pixels
     */
    public void setScanLineOffset(int scanLineOffset) {
        if (mEcgCanvas != null){
            mEcgCanvas.setScanLineOffset(scanLineOffset);
        }
    }

    /**
     * Sets the alignment of the QRS info
     * @param pos the alignment of qrs info
     */
    public void setQrsAlignment(Paint.Align pos){
        if (mEcgCanvas != null){
            mEcgCanvas.setQrsAlignment(pos);
        }
    }
}
