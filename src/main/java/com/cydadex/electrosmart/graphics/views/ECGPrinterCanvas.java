package com.cydadex.electrosmart.graphics.views;

import android.content.Context;
import android.graphics.Paint;

import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.ECGPacketGroup;
import com.cydadex.electrosmart.graphics.ECGGraphicsConfig;

/**
 * Class for rendering ecg data for printing.
 * This implementation always renders black lines and text on a white background, without grid.
 */
public class ECGPrinterCanvas extends ECGCanvas{
    private int mChannelNamePadding = 10;

    /**
     * Initialize the printer canvas
     * @param context Context of observing activity
     * @param channels set of channels used to render column
     * @param columns number of columns in graph view that are synchronized
     * @param height height of canvas
     * @param width width of canvas
     * @param metadataCode code for enable metadata in canvas
     */
    public ECGPrinterCanvas(Context context, ECGPacket.Channels[] channels, int columns, int height,
                            int width, int metadataCode){
        super(context, channels, columns, height, width, metadataCode, false, false );
        // Java runs this class's field initializers only after super() returns, so from this line
        // on mChannelNamePadding holds 10 and showMetadata sees this subclass fully built.
        showMetadata(metadataCode); //Applied again once the parent constructor has finished
    }

    @Override
    protected void setGraphicConfiguration(Context context, boolean drawGrid, boolean isForExport){
        mDrawGrid = false;
        mBackgroundColor = ECGGraphicsConfig.COLOR_WHITE;
        mLinesColor = ECGGraphicsConfig.COLOR_BLACK;
        mTextColor = ECGGraphicsConfig.COLOR_BLACK;
        mPixelsPerMillimeters = ECGGraphicsConfig.DPI201_PPM;
        mFontSize = FONT_BIG_SIZE;
        mCanvasOffsetX = 0;
        mColPaddingX = ECGGraphicsConfig.ECG_PRINTER_X_OFFSET;
    }

    /**
     * Append data into canvas
     * @param data group of packets to add into canvas
     * @param startIndex starting index  of packets that will be appended
     */
    @Override
    public synchronized void appendDataFromPackets(ECGPacketGroup data, int startIndex){
        mGraphPaint.setStrokeWidth(2); //Bold lines for printing
        super.appendDataFromPackets(data, startIndex);
    }

     /**
     * Draws channel name into canvas
     */
    @Override
    public void updateChannelNames() {
        mGraphPaint.setTextSize(mFontSize);
        mGraphPaint.setColor(mTextColor);
        // With RIGHT alignment the x passed to drawText is where the text ends, so each name ends
        // mChannelNamePadding pixels left of its column start.
        mGraphPaint.setTextAlign(Paint.Align.RIGHT);

        // Names fill one row across all columns before moving down; rows step by 2 so names sit at
        // odd multiples of mOffsetBetweenChannels. With 2 columns and 4 channels the y values are
        // offset, offset, 3*offset, 3*offset. mColumns of 0 throws ArithmeticException in the
        // modulo.
        int currentColumn =0, currentRow = 1;
        for (ECGPacket.Channels ch: mChannels){
            mGraphCanvas.drawText(ch.toString(), getColumnXPosition(currentColumn) - mChannelNamePadding,
                    mOffsetBetweenChannels * currentRow , mGraphPaint);
            currentColumn = (currentColumn +1) % mColumns;
            if (currentColumn == 0){
                currentRow += 2;
            }
        }
    }
}
