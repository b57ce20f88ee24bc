package com.cydadex.electrosmart.tools;

public class Miscellaneous {

    /**
     * 8-bit sum of length bytes from offset, as the device's frames carry it in their last byte.
     */
    public static int checksum(byte[] buffer, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++)
            sum += buffer[i] & 0xFF;
        return sum & 0xFF;
    }
}
