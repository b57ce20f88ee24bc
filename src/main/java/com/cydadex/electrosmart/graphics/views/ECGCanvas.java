package com.cydadex.electrosmart.graphics.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.ECGPacketGroup;
import com.cydadex.electrosmart.data.QRSInfo;
import com.cydadex.electrosmart.graphics.ECGGraphicsConfig;

public class ECGCanvas {

    public static final int QRS_INFO_WIDTH = 50;

    public static final int META_CHANNEL_NAME = 1 << 0;
    public static final int META_PATIENT = 1 << 1;
    public static final int META_QRS_INFO = 1 << 2;
    public static final int META_ALL = 0xFFFF;

    /**
     * Text size for metadata (items in a bottom row of graph)
     */
    protected int FONT_SMALL_SIZE = ECGGraphicsConfig.FONT_SMALL;
    /**
     * Text size for metadata (items in a bottom row of graph)
     */
    protected int FONT_NORMAL_SIZE = ECGGraphicsConfig.FONT_NORMAL;
    /**
     * Text size for metaLabels (items in a center of graph)
     */
    protected int FONT_BIG_SIZE = ECGGraphicsConfig.FONT_BIG;

    /**
     * Array of selected channels for the graph
     */
    protected ECGPacket.Channels[] mChannels = null;

    /**
     * Number of columns in which graph will be shown
     */
    protected int mColumns = 1;

    /**
     * Paint object that will be used to paint the graph or any of the labels
     */
    protected Paint mGraphPaint = null;

    /**
     * Bitmap backing graphCanvas, holding the grid plus the drawn signal and labels
     */
    private Bitmap mGraphBitmap = null;

    /**
     * This canvas is drawing area to draw ECG lines, dates and other labels
     */
    protected Canvas mGraphCanvas = null;

    /**
     * Paint object that will be used to paint the grid
     */
    private Paint mGridPaint = null;

    /**
     * This bitmap serves as background for graphCanvas and will be either plain color or millimeters paper
     */
    private Bitmap mGridBitmap = null;

    /**
     * This canvas is drawing area to draw millimeters paper
     */
    private Canvas mGridCanvas = null;

    /**
     * Number of pixels per millimeter.
     * This will be used to draw millimeters paper, taking into account resolution of the screen.
     */
    protected float mPixelsPerMillimeters = 0;

    /**
     * Holds number of pixels to be used as offset between channels in the same column
     */
    protected int mChannelOffsetX = 0;

    /**
     * Number of pixels of padding of each column, to give them a little horizontal space
     */
    protected int mColPaddingX = 0;

    /**
     * Position X (within a column) of the last value appended
     */
    private float mCurrentPositionX = 0;

    /**
     * Distance between the center of each row (channel)
     */
    protected int mOffsetBetweenChannels = 0;

    /**
     * The last 'positionY' (row) of the last appended value for each channel.
     */
    private float[] mLastYs = null;

    /**
     * Flag indicating if a scan line must be drawn where the signal is going to continue
     */
    private boolean mShowScanLine = false;

    /**
     * Scale for the graph, 1 means 1cm = 1mV
     */
    private float mGraphScale = 1f;

    /**
     * Flag indicating if millimeters paper background must be drawn
     */
    protected boolean mDrawGrid = true;

    /**
     * Indicates if this canvas is ready (properly initialized) to draw
     */
    private boolean mCanvasIsReady = false;

    /**
     * Flags indicating which metadata is enabled
     */
    private int mMetadataCode = 0;

    /**
     * Flag indicating if QRS information is enabled
     */
    private boolean mMetaQrsInfoEnabled;

    private Paint.Align mQrsAlignment = Paint.Align.LEFT;
    private Context mContext;
    private int mDrawingAreaStart;
    private int mDrawingAreaEnd;

    /**
     * Number of samples represented by each horizontal pixel
     */
    private float mXValuesPerPixel;
    /**
     * Number of millivolts represented by each vertical pixel
     */
    private float mYValuesPerPixel;

    /**
     * Horizontal offset of the scan line
     */
    private int mScanLineOffset = 0;

    protected int mBackgroundColor;
    protected int mLinesColor;
    protected int mTextColor;
    protected int mSubGridColor;
    protected int mGridColor;
    protected int mSuperGridColor;
    protected float mWiderLineWidth;
    protected int mFontSize;
    protected int mCanvasOffsetX = 0;

    protected float mSamplingPeriod = 2f;
    private int mSteps = 5;

    /**
     * @param context
     * @param channels          channels that will appear in the graph
     * @param numberOfColumns   in which graph will be split
     * @param canvasHeight      of the final bitmap
     * @param canvasWidth       of the final bitmap
     * @param metadataCode      flags indicating metadata enabled for initial canvas (see META_[1..n] constants)
     * @param showCuadricula    true to draw a background with 1mm cuadricula
     * @param forExport         true to use configuration for saving canvas to file
     */
    public ECGCanvas(Context context, ECGPacket.Channels[] channels, int numberOfColumns, int canvasHeight, int canvasWidth,
                     int metadataCode, boolean showCuadricula, boolean forExport) {
        this.mContext = context;

        this.mChannels = channels;
        this.mColumns = numberOfColumns;

        this.mMetadataCode = metadataCode;

        setGraphicConfiguration(context, showCuadricula, forExport);

        // Must run after setGraphicConfiguration, which sets mPixelsPerMillimeters. It uses
        // mSamplingPeriod as it is at this call, and setSamplingFrequency only takes effect at
        // the next calculateScaleValues, e.g. through setScale.
        calculateScaleValues();

        mGraphPaint = new Paint();
        mGraphPaint.setColor(mLinesColor);
        mGraphPaint.setAntiAlias(true);

        mGridPaint = new Paint();

        mGridBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
        mGridCanvas = new Canvas(mGridBitmap);

        mGraphBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
        mGraphCanvas = new Canvas(mGraphBitmap);

        // Set before drawing the background, because drawBackground returns without drawing while
        // the canvas is not ready.
        mCanvasIsReady = true;

        // Needs mGraphCanvas to exist to size the rows, so it follows the bitmap creation.
        setupChannels();

        mDrawingAreaStart = 0;
        mDrawingAreaEnd = canvasWidth;

        // Integer division: 1000 px in 3 columns gives 333 px per column, leaving 1 px unused.
        // drawBackground reads this value for the column separators, so it must be set before the
        // grid is drawn.
        mChannelOffsetX = getDrawingAreaWidth() / mColumns;

        mGridPaint.setColor(ECGGraphicsConfig.GRID_COLOR);

        if (this.mDrawGrid) {
            drawBackground(mGridCanvas);
        } else {
            mGridCanvas.drawColor(mBackgroundColor);
        }

        // Copies the finished grid into the graph bitmap, so the first frame shows the background
        // before any data arrives.
        this.mGraphCanvas.drawBitmap(mGridBitmap, 0, 0, mGraphPaint);
    }

    protected void setGraphicConfiguration(Context context, boolean showCuadricula, boolean forExport) {
        this.mDrawGrid = showCuadricula;

        if (forExport) {
            this.mBackgroundColor = ECGGraphicsConfig.COLOR_WHITE;
            this.mLinesColor = ECGGraphicsConfig.COLOR_BLACK;
            this.mTextColor = ECGGraphicsConfig.COLOR_BLACK;

            this.mSubGridColor = Color.argb(255, 192, 192, 192);
            this.mGridColor = Color.argb(255, 103, 103, 103);
            this.mSuperGridColor = ECGGraphicsConfig.COLOR_BLACK;

            this.mPixelsPerMillimeters = 3f;
            this.mWiderLineWidth = 0.25f;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.mFontSize = 7;
            } else {
                this.mFontSize = FONT_SMALL_SIZE;
            }

            // Export leaves a 5 px left margin for the trace and the channel names.
            this.mCurrentPositionX = 5;
            this.mCanvasOffsetX = 5;
        } else {
            this.mBackgroundColor = ECGGraphicsConfig.BACKGROUND_COLOR;
            this.mLinesColor = ECGGraphicsConfig.NORMAL_LINE_COLOR;
            this.mTextColor = ECGGraphicsConfig.METADATA_COLOR;

            this.mSubGridColor = ECGGraphicsConfig.SUBGRID_COLOR;
            this.mGridColor = ECGGraphicsConfig.GRID_COLOR;
            this.mSuperGridColor = ECGGraphicsConfig.SUPER_GRID_COLOR;

            this.mPixelsPerMillimeters = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, context.getResources().getDisplayMetrics());
            // Chosen so the large-grid stroke comes out at 2 dp once the canvas is scaled by
            // mPixelsPerMillimeters.
            this.mWiderLineWidth = (1f / this.mPixelsPerMillimeters) * context.getResources().getDisplayMetrics().density * 2f;

            this.mFontSize = FONT_NORMAL_SIZE;
        }
    }

    /**
     * Appends the received values in the graph, starting at the current position.
     * @param packets      with data to be drawn
     * @param startPacket  first packet to be appended to the graph
     */
    public synchronized void appendDataFromPackets(ECGPacketGroup packets, int startPacket) {
        // synchronized only guards against concurrent appends; the other drawing methods are not
        // synchronized.
        if (startPacket < 0 || !this.mCanvasIsReady || packets == null || packets.getPackets().length == 0) {
            return;
        }

        final float HALF_PIXEL = 0;

        int canvasHeight = mGraphCanvas.getHeight();

        float xDiffPerPoint = 1 / this.mXValuesPerPixel;

        ECGPacket[] ecgPackets = packets.getPackets();
        SparseArray<QRSInfo> qrsInfo = packets.getQrsInfo();

        // Maximum number of values to be rendered without causing an overlap (limited to screen width)
        int numberOfPointsToDraw = ecgPackets.length - startPacket;
        int maxNumberOfPointsToDraw = getWidthInPackets(true);
        int maximo = Math.min(numberOfPointsToDraw, maxNumberOfPointsToDraw);

        draw_erase_overlay:
        {
            // The end of the region to erase is the current x plus the pixels this batch advances
            // (maximo / mXValuesPerPixel), wrapped to the column width. For example, with a 300 px
            // column, x 290 and 20 px of new data, it is 310 % 300 = 10, which is smaller than the
            // start and selects the wrap-around branch below.
            final int endErasing = (int) Math.ceil(((int) Math.ceil(mCurrentPositionX) + (maximo / this.mXValuesPerPixel) + mScanLineOffset) % mChannelOffsetX);
            // Only mScanLineOffset is reduced modulo the column width here. mCurrentPositionX is
            // already kept below mChannelOffsetX by the wrap at the end of each sample.
            final float startErasing = this.mCurrentPositionX + mScanLineOffset % mChannelOffsetX;

            // If new area to be drawn is greater than the area to be erased, then erase both areas
            if (endErasing > startErasing) {
                // Erase from current position to the end of the value (erasing area)
                for (int i = 0; i < mColumns; i++) {
                    int colPadding = getColumnXPosition(i);
                    Rect region = new Rect((int) Math.ceil(startErasing) + colPadding, 0, endErasing + colPadding, canvasHeight);
                    mGraphCanvas.drawBitmap(mGridBitmap, region, region, mGraphPaint);
                }
            } else if (endErasing < startErasing) { // Delete both, the current position to the end of the drawable space plus the beginning of the first column plus size of erasing area
                for (int i = 0; i < mColumns; i++) {
                    int colPadding = getColumnXPosition(i);
                    int nextColPadding = getColumnXPosition(i + 1);
                    Rect region = new Rect((int) Math.ceil(startErasing) + colPadding, 0, nextColPadding, canvasHeight);
                    mGraphCanvas.drawBitmap(mGridBitmap, region, region, mGraphPaint);

                    region = new Rect(colPadding, 0, endErasing + colPadding, canvasHeight);
                    mGraphCanvas.drawBitmap(mGridBitmap, region, region, mGraphPaint);
                }
            }
        }

        // Channels fill columns first: channel 0 goes to column 0 row 1, channel 1 to column 1 row
        // 1, channel 2 to column 0 row 3, and so on. line steps 1, 3, 5, … to hit row centres.
        int line = 1; // 1, 3, 5, 7, 9...
        int col = 0;

        boolean showQrsOnNextConcatPoint = false;

        SparseArray<QRSInfo> qrsToAppend = new SparseArray<QRSInfo>();
        QRSInfo thisQrsInfo = null;
        for (int i = 0; i < maximo; i++) {
            for (int j = 0; j < mChannels.length; j++) {
                ECGPacket.Channels channel = mChannels[j];

                float xPos = (this.mCurrentPositionX) + getColumnXPosition(col);

                float yPos = HALF_PIXEL;

                // Draw flat line if data is invalid
                boolean sampleIsInvalid = false;

                ECGPacket element = ecgPackets[i + startPacket];
                if (element != null && element.isValid()) {
                    float value = element.getDataByChannel(channel);
                    // Float.MAX_VALUE is the per-channel marker for a missing sample.
                    if (value != Float.MAX_VALUE) {
                        yPos += value;
                    } else {
                        sampleIsInvalid = true;
                    }
                } else {
                    sampleIsInvalid = true;
                }

                // QRS data is looked up only while handling the first channel, so each sample
                // produces at most one label.
                if (this.mMetaQrsInfoEnabled && qrsInfo != null && j == 0 && qrsInfo.get(i+startPacket) != null) {
                    thisQrsInfo = qrsInfo.get(i+startPacket);
                    showQrsOnNextConcatPoint = true;
                }

                if (sampleIsInvalid) {
                    // An invalid sample draws from the previous y to the row centre in
                    // INVALID_LINE_COLOR. The paint then goes back to mLinesColor.
                    yPos = (this.mOffsetBetweenChannels * line);
                    mGraphPaint.setColor(ECGGraphicsConfig.INVALID_LINE_COLOR);
                    mGraphCanvas.drawLine(xPos, this.mLastYs[j], xPos + xDiffPerPoint, yPos, mGraphPaint);
                    mGraphPaint.setColor(mLinesColor);
                } else {
                    // Canvas y grows downward, so the value is negated to draw positive millivolts
                    // above the row centre.
                    yPos = -yPos;
                    float compactedValue = yPos / this.mYValuesPerPixel;
                    float scaledValue = compactedValue * this.mGraphScale;
                    yPos = scaledValue + (this.mOffsetBetweenChannels * line);

                    mGraphCanvas.drawLine(xPos, this.mLastYs[j], xPos + xDiffPerPoint, yPos, mGraphPaint);
                }

                if (showQrsOnNextConcatPoint && thisQrsInfo != null) {
                    // QRS entries are keyed by the integer x within a column. Two QRS on the same
                    // pixel keep only the later one. They are drawn after all lines so the text
                    // stays on top.
                    qrsToAppend.put((int) this.mCurrentPositionX, thisQrsInfo);
                    showQrsOnNextConcatPoint = false;
                }

                this.mLastYs[j] = yPos;

                col = (col + 1) % mColumns;

                if (col == 0) {
                    line += 2;
                }
            } // Channels

            line = 1;
            col = 0;

            // All columns advance together: each column shows a different channel at the same x,
            // wrapping to 0 after one column width.
            this.mCurrentPositionX = (this.mCurrentPositionX + xDiffPerPoint) % mChannelOffsetX;

        } // Samples

        if (mShowScanLine) {
            for (int i = 0; i < this.mColumns; i++) {
                float xPos = (float) Math.ceil(this.mCurrentPositionX) + getColumnXPosition(i) + mScanLineOffset;
                // A 2 px bar in the current paint colour. It sits at the start of the next erase
                // region, so the next append removes it.
                mGraphCanvas.drawRect(xPos, 0, xPos + 2, canvasHeight, mGraphPaint);
            }
        }

        if (qrsToAppend.size() > 0) {
            int cc = 0;
            for (; cc < qrsToAppend.size(); cc++) {
                QRSInfo qrsInfoEntry = qrsToAppend.valueAt(cc);
                drawQrs(qrsToAppend.keyAt(cc), qrsInfoEntry.RR, qrsInfoEntry.HR);
            }
        }
    }

    public void drawPulse(ECGPacketGroup packets) {
        this.mCurrentPositionX = 0;
        initializeYValues();

        // These assignments change only the fields. mGraphPaint keeps its colour until drawQrs or
        // an invalid sample sets it, and the new grid colours apply at the next drawBackground.
        this.mBackgroundColor = ECGGraphicsConfig.COLOR_WHITE;
        this.mLinesColor = ECGGraphicsConfig.COLOR_BLACK;
        this.mTextColor = ECGGraphicsConfig.COLOR_BLACK;

        this.mSubGridColor = Color.argb(255, 192, 192, 192);
        this.mGridColor = Color.argb(255, 103, 103, 103);
        this.mSuperGridColor = ECGGraphicsConfig.COLOR_BLACK;

        float xDiffPerPoint = 1 / this.mXValuesPerPixel;

        ECGPacket[] ecgPackets = packets.getPackets();

        // Maximum number of values to be rendered without causing an overlap (limited to screen width)
        int numberOfPointsToDraw = ecgPackets.length;
        int maxNumberOfPointsToDraw = getWidthInPackets(true);
        int maxNumberOfPointsToDrawLimited = Math.min(numberOfPointsToDraw, maxNumberOfPointsToDraw);

        int line = 1; // 1, 3, 5, 7, 9...
        int col = 0;

        Path segmentos[] = new Path[mChannels.length];

        int i = 0;
        for (; i < mChannels.length; i++) {
            segmentos[i] = new Path();
            // Paths start at x = 0 with each channel's stored y, not at mDrawingAreaStart.
            segmentos[i].moveTo(0, this.mLastYs[i]);
        }

        int incremento = 1;

        for (i = 0; i < maxNumberOfPointsToDrawLimited; i += incremento) {
            for (int j = 0; j < mChannels.length; j++) {
                ECGPacket.Channels channel = mChannels[j];

                float xPos = (this.mCurrentPositionX) + (this.mChannelOffsetX * col) + this.mDrawingAreaStart;

                ECGPacket element = ecgPackets[i];
                float value = element.getDataByChannel(channel);

                float compactedValue = -value / this.mYValuesPerPixel;
                float scaledValue = compactedValue * this.mGraphScale;
                float yPos = scaledValue + (this.mOffsetBetweenChannels * line);

                segmentos[j].lineTo(((xPos + xDiffPerPoint) * incremento), yPos);

                this.mLastYs[j] = yPos;

                col = (col + 1) % mColumns;

                if (col == 0) {
                    line += 2;
                }
            } // Channels

            line = 1;
            col = 0;

            this.mCurrentPositionX = (this.mCurrentPositionX + xDiffPerPoint) % mChannelOffsetX;

        } // Samples

        mGraphPaint.setStyle(Paint.Style.STROKE);
        mGraphPaint.setStrokeWidth(0.1f);
        i = 0;
        for (; i < mChannels.length; i++) {
            mGraphCanvas.drawPath(segmentos[i], mGraphPaint);
        }
        // Stroke width 0 restores hairline drawing, and the style is put back for the filled
        // scan-line rectangles.
        mGraphPaint.setStrokeWidth(0);
        mGraphPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public void drawSignal(ECGPacketGroup packets, int startPacket) {
        this.mCurrentPositionX = 0;
        initializeYValues();

        this.mBackgroundColor = ECGGraphicsConfig.COLOR_WHITE;
        this.mLinesColor = ECGGraphicsConfig.COLOR_BLACK;
        this.mTextColor = ECGGraphicsConfig.COLOR_BLACK;

        this.mSubGridColor = Color.argb(255, 192, 192, 192);
        this.mGridColor = Color.argb(255, 103, 103, 103);
        this.mSuperGridColor = ECGGraphicsConfig.COLOR_BLACK;

        float xDiffPerPoint = 1 / this.mXValuesPerPixel;

        ECGPacket[] ecgPackets = packets.getPackets();
        SparseArray<QRSInfo> qrsInfo = packets.getQrsInfo();

        // Maximum number of values to be rendered without causing an overlap (limited to screen width)
        int numberOfPointsToDraw = ecgPackets.length - startPacket;
        int maxNumberOfPointsToDraw = getWidthInPackets(true);
        int maxNumberOfPointsToDrawLimited = Math.min(numberOfPointsToDraw, maxNumberOfPointsToDraw);

        int line = 1; // 1, 3, 5, 7, 9...
        int col = 0;

        boolean showQrsOnNextConcatPoint = false;

        SparseArray<QRSInfo> qrsToAppend = new SparseArray<QRSInfo>();
        QRSInfo thisQrsInfo = null;

        Path segmentos[] = new Path[mChannels.length];

        int i = 0;
        for (; i < mChannels.length; i++) {
            segmentos[i] = new Path();
            // Each path starts at the left edge of its channel's column.
            segmentos[i].moveTo((this.mChannelOffsetX * (i % mColumns)) + this.mDrawingAreaStart, this.mLastYs[i]);
        }

        float[] lastSlopes = new float[mChannels.length];

        // One point per group of mSteps packets
        for (i = startPacket; i + mSteps < startPacket + maxNumberOfPointsToDrawLimited; i += mSteps) {
            for (int j = 0; j < mChannels.length; j++) {
                ECGPacket.Channels channel = mChannels[j];

                float xPos = (this.mCurrentPositionX) + (this.mChannelOffsetX * col) + this.mDrawingAreaStart;

                // Draw flat line if data is invalid
                boolean sampleIsInvalid = false;

                ECGPacket element = ecgPackets[i];
                if (element != null && element.isValid()) {
                    if (element.getDataByChannel(channel) == Float.MAX_VALUE) {
                        sampleIsInvalid = true;
                    }
                } else {
                    sampleIsInvalid = true;
                }

                float yPos;
                if (sampleIsInvalid) {
                    yPos = (this.mOffsetBetweenChannels * line);
                    mGraphPaint.setColor(ECGGraphicsConfig.INVALID_LINE_COLOR);
                    mGraphCanvas.drawLine(xPos, this.mLastYs[j], xPos + xDiffPerPoint, yPos, mGraphPaint);
                    mGraphPaint.setColor(mLinesColor);
                } else {
                    yPos = -calculateYValue(packets, channel, i);

                    float compactedValue = yPos / this.mYValuesPerPixel;
                    float scaledValue = compactedValue * this.mGraphScale;
                    yPos = scaledValue + (this.mOffsetBetweenChannels * line);

                    float slope = this.mLastYs[j] - yPos;

                    // Only the x within the column is multiplied by mSteps. The k-th point
                    // therefore lands (k + 1) * xDiffPerPoint * mSteps right of its column's start;
                    // with xDiffPerPoint 0.15 and mSteps 5, the fourth point sits at 3 px.
                    segmentos[j].lineTo(((this.mCurrentPositionX + xDiffPerPoint) * mSteps) + (this.mChannelOffsetX * col) + this.mDrawingAreaStart, yPos);

                    lastSlopes[j] = slope;
                }

                this.mLastYs[j] = yPos;

                col = (col + 1) % mColumns;

                if (col == 0) {
                    line += 2;
                }
            } // Channels

            line = 1;
            col = 0;

            this.mCurrentPositionX = (this.mCurrentPositionX + xDiffPerPoint) % mChannelOffsetX;

        } // Samples

        mGraphPaint.setStyle(Paint.Style.STROKE);
        mGraphPaint.setStrokeWidth(0.1f);
        i = 0;
        for (; i < mChannels.length; i++) {
            mGraphCanvas.drawPath(segmentos[i], mGraphPaint);
        }
        mGraphPaint.setStrokeWidth(0);
        mGraphPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Draw text for QRS
        this.mCurrentPositionX = 5;

        for (i = startPacket; i < startPacket + maxNumberOfPointsToDrawLimited; i++) {
            for (int j = 0; j < mChannels.length; j++) {
                if (this.mMetaQrsInfoEnabled && qrsInfo != null && j == 0 && qrsInfo.get(i) != null) {
                    thisQrsInfo = qrsInfo.get(i);
                    showQrsOnNextConcatPoint = true;
                }

                if (showQrsOnNextConcatPoint && thisQrsInfo != null) {
                    qrsToAppend.put((int) (this.mCurrentPositionX + (this.mChannelOffsetX * 0) + this.mDrawingAreaStart), thisQrsInfo);
                    showQrsOnNextConcatPoint = false;
                }
            }

            this.mCurrentPositionX = (this.mCurrentPositionX + xDiffPerPoint) % mChannelOffsetX;
        }

        if (qrsToAppend != null && qrsToAppend.size() > 0) {
            int cc = 0;
            for (; cc < qrsToAppend.size(); cc++) {
                QRSInfo qrsInfoEntry = qrsToAppend.valueAt(cc);
                drawQrs(qrsToAppend.keyAt(cc), qrsInfoEntry.RR, qrsInfoEntry.HR);
            }
        }
    }

    /**
     * Collapses mSteps consecutive packets into one value. It keeps the maximum when their sum is
     * positive and the minimum otherwise (a sum of zero keeps the minimum), so peaks survive
     * downsampling. For example, 0.1, 0.5, -0.2, 0.3, 0.1 sums to 0.8 and returns 0.5. The caller
     * must ensure startPos + mSteps does not exceed the packet count, and null packets are not
     * checked here.
     */
    private float calculateYValue(ECGPacketGroup packets, ECGPacket.Channels channel, int startPos) {
        float sum = 0f;
        float maxV = packets.getPackets()[startPos].getDataByChannel(channel);
        float minV = maxV;
        for (int x = 0; x < mSteps; x++) {
            float dato = packets.getPackets()[x+startPos].getDataByChannel(channel);
            sum += dato;
            if (maxV < dato) maxV = dato;
            if (minV > dato) minV = dato;
        }

        float sumSign = sum > 0f ? 1 : -1;

        // Positive sum keeps the maximum, otherwise the minimum
        sum = sumSign > 0 ? maxV : minV;

        return sum;
    }

    /**
     * Updates channel names in the channels row
     */
    public void updateChannelNames() {
        if (this.mCanvasIsReady) {
            int offsetBetweenChannels = this.mOffsetBetweenChannels;

            mGridPaint.setTextSize(this.mFontSize);
            mGridPaint.setColor(this.mTextColor);
            mGridPaint.setStrokeWidth(0);
            mGridPaint.setTextAlign(Paint.Align.LEFT);

            int line = 1; // 1, 3, 5, 7, 9...
            int col = 0;

            for (ECGPacket.Channels channel : mChannels) {
                // Names are drawn into the grid bitmap, so they survive erasing but appear on the
                // graph only after clear() or the next erase. Earlier names are not removed; each
                // call draws again over them.
                mGridCanvas.drawText(channel.toString(), this.mCanvasOffsetX + 2 + (this.mChannelOffsetX * col), (offsetBetweenChannels * line) - 2, mGridPaint);

                col = (col + 1) % mColumns;

                if (col == 0) {
                    line += 2;
                }
            }
        }
    }

    public void updatePatientName(String patientName) {
        if (this.mCanvasIsReady) {
            mGridPaint.setTextSize(this.FONT_NORMAL_SIZE);
            mGridPaint.setColor(ECGGraphicsConfig.METADATA_COLOR);
            mGridPaint.setStrokeWidth(0);
            mGridPaint.setTextAlign(Paint.Align.LEFT);
            if (patientName != null) {
                // Baseline 1 mm above the bottom edge, drawn into the grid bitmap like the channel
                // names.
                mGridCanvas.drawText(patientName, 0, (this.mGraphCanvas.getHeight()) - this.mPixelsPerMillimeters, mGridPaint);
            } else {
                mGridCanvas.drawText(mContext.getResources().getString(R.string.no_patient_selected), 0, (this.mGraphCanvas.getHeight()) - this.mPixelsPerMillimeters, mGridPaint);
            }
        }
    }

    /**
     * Toggle various metadata according to code received. Be sure to update the canvas on upper layers.
     * @param code an int with flags indicating the type of metadata to show. See META_* constants.
     */
    public void showMetadata(int code) {
        if (this.mCanvasIsReady) {
            if ((code & META_CHANNEL_NAME) == META_CHANNEL_NAME) {
                updateChannelNames();
            }

            // mMetaQrsInfoEnabled starts false and the constructor does not call this method, so
            // QRS labels stay off until META_QRS_INFO is passed here. Clearing META_CHANNEL_NAME
            // does not remove names already drawn.
            this.mMetaQrsInfoEnabled = (code & META_QRS_INFO) == META_QRS_INFO;
        }
    }

    public void drawGraphIntoCanvas(Canvas canvas) {
        if (canvas != null) {
            canvas.drawBitmap(this.mGraphBitmap, 0, 0, mGraphPaint);
        }
    }

    public Canvas getGraphCanvas() {
        return mGraphCanvas;
    }

    /**
     * After this call drawing goes to the given canvas. getGraphBitmap and drawGraphIntoCanvas
     * still use the constructor's bitmap, and erasing still copies from mGridBitmap.
     */
    public void setGraphCanvas(Canvas canvas, int width, int height, boolean drawBackground) {
        this.mGraphCanvas = canvas;
        if (drawBackground) {
            drawBackground(canvas, width, height);
        }
    }

    public void clear() {
        if (this.mCanvasIsReady) {
            this.mGraphCanvas.drawBitmap(this.mGridBitmap, 0, 0, mGraphPaint);
            this.mCurrentPositionX = 0;
            initializeYValues();
        }
    }

    public boolean isReady() {
        return this.mCanvasIsReady;
    }

    /**
     * Nothing in this class sets the flag back to true, so appends, QRS text, background and label
     * updates stop for good.
     */
    public void setUnready() {
        this.mCanvasIsReady = false;
    }

    public float getScale() {
        return this.mGraphScale;
    }
    /**
     * Recomputes the values per pixel, which also changes what getWidthInPackets returns.
     */
    public void setScale(float newScale) {
        this.mGraphScale = newScale;
        calculateScaleValues();
    }
    public Bitmap getGraphBitmap() {
        return mGraphBitmap;
    }

    public void enableScanLines(boolean enable) {
        this.mShowScanLine = enable;
    }

    public int getNormalFontSize() {
        return FONT_NORMAL_SIZE;
    }

    public void setNormalFontSize(int fontSize) {
        this.FONT_NORMAL_SIZE = fontSize;
    }

    public int getBigFontSize() {
        return FONT_BIG_SIZE;
    }

    public void setBigFontSize(int fontSize) {
        this.FONT_BIG_SIZE = fontSize;
    }

    public float getXValuesPerPixel() {
        return mXValuesPerPixel;
    }

    public float getYValuesPerPixel() {
        return mYValuesPerPixel;
    }

    /**
     * Determine the number of packets that can fit horizontally in current configured canvas
     * @param showAllColumns true to get the number of packets per column
     * @return number of packets per column, or across the whole drawing area
     */
    public int getWidthInPackets(boolean showAllColumns) {
        float _w = getDrawingAreaWidth() * this.mXValuesPerPixel;
        // The cast applies to _w before the integer division. For example, a 600 px area at 6.67
        // values per pixel gives 4000, or 2000 per column with 2 columns.
        return showAllColumns ? (int) _w / this.mColumns : (int) _w;
    }

    /**
     * Get width that can be used to draw across all columns
     * @return width in pixels
     */
    public int getDrawingAreaWidth() {
        return this.mDrawingAreaEnd - this.mDrawingAreaStart - (this.mColPaddingX * this.mColumns);
    }

    public void setDrawingAreaStart(int pixels) {
        this.mDrawingAreaStart = pixels;
    }

    public void setDrawingAreaEnd(int pixels) {
        this.mDrawingAreaEnd = pixels;
    }

    public int getNumberOfColumns() {
        return this.mColumns;
    }

    public ECGPacket.Channels[] getChannels() {
        return mChannels;
    }

    public void drawQrs(int positionX, int rrValue, int hrValue) {
        if (!this.mCanvasIsReady || !this.mMetaQrsInfoEnabled) return ;

        mGraphPaint.setTextAlign(mQrsAlignment);
        mGraphPaint.setColor(mTextColor);
        mGraphPaint.setTextSize(this.mFontSize);

        for (int i = 0; i < mColumns; i++) {
            int colPadding = getColumnXPosition(i);
            int qrsPosX = positionX + colPadding;
            if (hrValue > 0) {
                // HR is drawn one font size below the top and RR two below, in every column.
                // Values of zero or less are skipped.
                mGraphCanvas.drawText(String.valueOf(hrValue), qrsPosX, this.mFontSize, mGraphPaint);
            }
            if (rrValue > 0) {
                mGraphCanvas.drawText(String.valueOf(rrValue), qrsPosX, this.mFontSize * 2, mGraphPaint);
            }
        }

        mGraphPaint.setColor(ECGGraphicsConfig.NORMAL_LINE_COLOR);
    }

    /**
     * Allow to change displayed channels
     * @param channels
     */
    public void setChannels(ECGPacket.Channels[] channels) {
        this.mChannels = channels;
        setupChannels();
    }

    /**
     * Set horizontal offset of the scan lines in order to fit the incoming data (received packets)
     * @param padding number of horizontal pixels to leave free
     */
    public void setScanLineOffset(int padding) {
        this.mScanLineOffset = padding;
    }

    /**
     *
     * @param _sampleFrequencyHz sampling frequency in Hz
     */
    public void setSamplingFrequency(int _sampleFrequencyHz) {
        // mSamplingPeriod is in milliseconds, e.g. 500 Hz gives 2 ms. A
        // frequency of 0 gives Infinity rather than an exception.
        this.mSamplingPeriod = 1000f / _sampleFrequencyHz;
    }

    public void setQrsAlignment(Paint.Align alignment) {
        this.mQrsAlignment = alignment;
    }

    /**
     * Sets up channels for graphic, this must be called every time channel layout changes
     */
    private void setupChannels() {
        this.mLastYs = new float[mChannels.length];

        if (this.mGraphCanvas != null) {
            // The row count is channels over columns, rounded up, so a last row that is not full
            // (e.g. 3 channels in 2 columns) still gets its own row.
            int numberOfLines = (this.mChannels.length + this.mColumns - 1) / this.mColumns;
            // Each row is two offsets tall, so odd multiples of the offset are row centres. For
            // example, a height of 600 with 6 channels in 2 columns gives 3 rows, an offset of 100
            // and centres at 100, 300 and 500.
            this.mOffsetBetweenChannels = this.mGraphCanvas.getHeight() / (numberOfLines * 2);
            initializeYValues();
        }
    }

    /**
     * Calculates default X and Y ranged based on number of pixels per millimeter
     */
    private void calculateScaleValues() {
        // At scale 1 this is 40 ms per millimetre, and the scale divides it, so setScale stretches
        // time as well as amplitude. Example: 3 px/mm gives 13.33 ms per pixel. Divided by the
        // sampling period in mSamplingPeriod, 2 ms (500 Hz) by default, that is 6.67 values
        // per pixel.
        float millisecondsPerPixel = ECGGraphicsConfig.MILLISECONDS_PER_MILLIMETER / (this.mPixelsPerMillimeters * this.mGraphScale);
        // 0.1 mV per millimetre matches 1 cm = 1 mV. At 3 px/mm one pixel is 0.0333 mV, so 1 mV at
        // scale 1 draws 30 px (10 mm) above the row centre.
        float millivoltsPerPixel = ECGGraphicsConfig.MILLIVOLTS_PER_MILLIMETER / this.mPixelsPerMillimeters;

        // The 0.01 floor keeps xDiffPerPoint = 1 / mXValuesPerPixel at 100 px or less and avoids
        // dividing by zero.
        this.mXValuesPerPixel = Math.max(millisecondsPerPixel / mSamplingPeriod, 0.01f);
        this.mYValuesPerPixel = millivoltsPerPixel;
    }

    /**
     * Sets the initial Y value of each channel to the center of its row
     */
    private void initializeYValues() {
        int line = 1; // 1, 3, 5, 7, 9...
        int col = 0;

        for (int i = 0; i < mChannels.length; i++) {
            this.mLastYs[i] = this.mOffsetBetweenChannels * line;
            col = (col + 1) % mColumns;

            if (col == 0) {
                line += 2;
            }
        }
    }

    /**
     * Draws a grid background with 1mm, 5mm and 25mm squares
     *
     * @param canvas required to draw grid on it
     */
    private void drawBackground(Canvas canvas) {
        drawBackground(canvas, canvas.getWidth(), canvas.getHeight());
    }

    public void drawBackground(Canvas canvas, int widthPixels, int heightPixels) {
        if (!this.mCanvasIsReady) {
            return ;
        }

        int width = widthPixels;
        int height = heightPixels;

        int state = canvas.save();
        try
        {
            // After scaling, one unit is one millimetre. The loops still run to the pixel width
            // and height, so with more than 1 px/mm they go past the edge and the canvas clips
            // them.
            canvas.scale(this.mPixelsPerMillimeters, this.mPixelsPerMillimeters);

            canvas.drawColor(mBackgroundColor);

            int x = 0;
            int y = 0;

            // Subgrid
            mGridPaint.setColor(this.mSubGridColor);

            for (x = 0; x < width; x++) {
                canvas.drawLine(x, 0, x, height, mGridPaint);
            }

            for (y = 0; y < height; y++) {
                canvas.drawLine(0, y, width, y, mGridPaint);
            }

            // Small grid
            mGridPaint.setColor(this.mGridColor);

            for (x = 0; x < width; x += 5) {
                canvas.drawLine(x, 0, x, height, mGridPaint);
            }

            for (y = 0; y < height; y += 5) {
                canvas.drawLine(0, y, width, y, mGridPaint);
            }

            // Large grid
            mGridPaint.setColor(this.mSuperGridColor);
            // Line width is in millimetres here. On screen it is density * 2 px, i.e. 2 dp; for
            // export it is 0.25 mm * 3 = 0.75 px. The paint keeps this width after returning,
            // because save/restore covers only the canvas matrix.
            mGridPaint.setStrokeWidth(this.mWiderLineWidth);

            for (x = 0; x < width; x += 25) {
                canvas.drawLine(x, 0, x, height, mGridPaint);
            }

            for (y = 0; y < height; y += 25) {
                canvas.drawLine(0, y, width, y, mGridPaint);
            }

            mGridPaint.setColor(this.mSubGridColor);
            mGridPaint.setColor(ECGGraphicsConfig.COLUMNS_SEPARATION_COLOR);

            // Column separation
            int colSeparationMillimiters = (int) (this.mChannelOffsetX / this.mPixelsPerMillimeters);
            for (int i = 1; i < mColumns; i++) {
                canvas.drawLine(i * colSeparationMillimiters, 0, i * colSeparationMillimiters, height, mGridPaint);
            }
        }
        finally
        {
            canvas.restoreToCount(state);
        }
    }

    protected int getColumnXPosition(int col) {
        // Example: with 300 px columns, no start offset and no padding, column 1 begins at 300.
        // getColumnXPosition(i + 1) is also used as the right edge of column i.
        return (col * this.mChannelOffsetX) + this.mDrawingAreaStart + (this.mColPaddingX * (col+1));
    }
}
