package com.melrelix.mtmoduledemo;

/**
 * The serial number from the board's 0x92 reply.
 */
public class SNInfo {
    /**
     * Set from the 0x92 reply and held as text.
     */
    private String str_SN;

    public void setStr_SN(String str_SN) {
        this.str_SN = str_SN;
    }
}
