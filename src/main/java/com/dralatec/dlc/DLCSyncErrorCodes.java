package com.dralatec.dlc;

/** Why a package sync failed; the value goes with the dlc_sync_failed event. */
public enum DLCSyncErrorCodes {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    DOWNLOAD_ERROR(2),
    DELETE_ERROR(3);

    private final int value;

    DLCSyncErrorCodes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
