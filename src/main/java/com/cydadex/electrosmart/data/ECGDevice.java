/*
 * Holds device readings and production details as decimal strings, which ECGDataHandler fills from
 * status packets and passes to its listener.
 */
package com.cydadex.electrosmart.data;

public class ECGDevice {
    /**
     * Updated from the core-variables packet; BatteryLevel can also be set directly through
     * setBatteryStatus.
     */
    public String BatteryTemp                   = null;
    public String ProcessorTemp                 = null;
    public String FrontendTemp                  = null;
    public String BatteryLevel                  = null;
    public String BatteryVoltage                = null;
    public String BatteryCurrent                = null;
    public String AvailableMemory               = null;
    public String RSSI                          = null;

    /**
     * Updated from the production-variables packet; each is one unsigned byte, except UID, which
     * is built from two bytes.
     */
    public String FirmwareVersion               = null;
    public String CompilerVersion               = null;
    public String HardwareVersion               = null;
    public String ProgrammingDate               = null;
    public String ProductionDate                = null;
    public String CalibrationDate               = null;
    public String UID                           = null;
}
