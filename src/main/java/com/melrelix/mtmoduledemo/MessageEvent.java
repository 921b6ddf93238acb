/*
 * Carries one module name string, posted as a sticky EventBus event.
 */
package com.melrelix.mtmoduledemo;

public class MessageEvent {
    public String prBTADDR_Me;

    public MessageEvent(String mBTADDR) {
        this.prBTADDR_Me = mBTADDR;
    }
}
