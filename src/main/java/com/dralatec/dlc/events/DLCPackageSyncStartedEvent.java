/*
 * Posted when a package sync starts; it carries only the package id.
 */
package com.dralatec.dlc.events;

public class DLCPackageSyncStartedEvent extends BaseDLCPackageSyncEvent {
    public DLCPackageSyncStartedEvent(String packageId) {
        super(packageId);
    }
}
