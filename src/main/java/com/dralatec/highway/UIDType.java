package com.dralatec.highway;

/** The kind of uid the Highway server gave: one of a device, or one of a social profile. */
public enum UIDType {
    DEVICE,
    SOCIAL
}
