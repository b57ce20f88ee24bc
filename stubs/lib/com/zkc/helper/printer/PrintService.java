// Stand-in for PrintService of the ZKC Bluetooth thermal printer library (com.zkc.helper.printer),
// which no registry serves: only the member that the app uses.
package com.zkc.helper.printer;

public class PrintService {

    /** Bytes in one printed line, eight dots a byte: 72 bytes are 576 dots. */
    public static int imageWidth = 48;
}
