/*
 * Mutable record of one QRS entry: Position, RR and HR, all zero initially.
 */
package com.cydadex.electrosmart.data;

public class QRSInfo  {
    public int Position;
    public int RR;
    public int HR;

    public QRSInfo()
    {
        this.Position = 0;
        this.RR = 0;
        this.HR = 0;
    }
}
