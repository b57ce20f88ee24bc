package com.cydadex.electrosmart.graphics.views;

/**
 * Interface for receiving notification from ECGSurfaceView when the canvas is ready to be used
 */
public interface CanvasHolderListener {
    /**
     * This method is called from ECGSurfaceView when it receives a surfaceCreated() call
     * This notification indicates that the canvas is ready to start receiving data
     * to render
     */
    void canvasReady();
}
