/*
 * Posted when a package sync fails. It carries the package id, a DLCSyncErrorCodes reason and a
 * readable message, which the example's failure handler prints.
 */
package com.dralatec.dlc.events;

import com.dralatec.dlc.DLCSyncErrorCodes;

public class DLCPackageSyncFailedEvent extends BaseDLCPackageSyncEvent {
    public final DLCSyncErrorCodes ErrorCode;
    public final String ErrorMessage;

    public DLCPackageSyncFailedEvent(String packageId, DLCSyncErrorCodes errorCode, String errorMessage) {
        super(packageId);
        this.ErrorCode = errorCode;
        this.ErrorMessage = errorMessage;
    }
}
