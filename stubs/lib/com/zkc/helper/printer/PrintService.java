// Stand-in for com.zkc.helper.printer.PrintService (a thermal printer SDK), signatures only, written from this project's callers; the printing issue fills it.
package com.zkc.helper.printer;

public class PrintService {

    /**
     * The printed image's width in bytes of 8 dots.
     */
    public static int imageWidth;
}
