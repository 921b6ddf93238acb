/*
 * Holds one shared MTModule reference in an eagerly created singleton, so callers set it once and
 * read it through getInstance.
 */
package com.melrelix.mtmoduledemo;

import com.melrelix.modulekit.MTModule;

public class MTOperate {

    private static final MTOperate ourInstance = new MTOperate();

    public static MTOperate getInstance() {
        return ourInstance;
    }

    private MTModule mtModule;

    private MTOperate() {
    }

    /**
     * Returns null until setMtModule is called.
     */
    public MTModule getMtModule() {
        return mtModule;
    }

    public void setMtModule(MTModule mtModule) {
        this.mtModule = mtModule;
    }
}
