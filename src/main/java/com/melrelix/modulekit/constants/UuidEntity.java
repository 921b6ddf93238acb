/*
 * Holds the three UUIDs of a module's link. MTModule.writeHead reads the service and write UUIDs
 * for every frame it sends, so a module needs its UuidEntity set before writeData is called while
 * connected.
 */
package com.melrelix.modulekit.constants;

import java.util.UUID;

/**
 * The service of a module's link and its notify and write characteristics.
 */
public class UuidEntity {
    private UUID serviceUUID;
    private UUID notifyUUID;
    private UUID writeUUID;

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public UUID getNotifyUUID() {
        return notifyUUID;
    }

    public void setNotifyUUID(UUID notifyUUID) {
        this.notifyUUID = notifyUUID;
    }

    public UUID getWriteUUID() {
        return writeUUID;
    }

    public void setWriteUUID(UUID writeUUID) {
        this.writeUUID = writeUUID;
    }
}
