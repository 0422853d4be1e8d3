/*
 * Posted when a package sync finishes; it carries only the package id.
 */
package com.dralatec.dlc.events;

public class DLCPackageSyncFinishedEvent extends BaseDLCPackageSyncEvent {
    public DLCPackageSyncFinishedEvent(String packageId) {
        super(packageId);
    }
}
