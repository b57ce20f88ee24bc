// Stand-in for com.zkc.helper.printer.bt.BtService (a thermal printer SDK's Bluetooth link), signatures only, written from this project's callers; the printing issue fills it.
package com.zkc.helper.printer.bt;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

public class BtService {

    public BtService(Context context, Handler stateHandler, Handler dataHandler) {
    }

    public void connect(String address) {
    }

    public void disconnect() {
    }

    public int getState() {
        return 0;
    }

    public void printImage(Bitmap bitmap) {
    }
}
