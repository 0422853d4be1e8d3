/*
 * Reports the state of the packages: whether updates are available, plus the ids of updated and
 * deleted packages. The lists are kept as the references given, not copied.
 */
package com.dralatec.dlc.events;

import java.util.List;

public class DLCPackagesStatusUpdateEvent {
    public final boolean UpdatesAvailable;
    public final List<String> UpdatedPackages;
    public final List<String> DeletedPackages;

    public DLCPackagesStatusUpdateEvent(boolean updatesAvailable, List<String> updatedPackages,
                                        List<String> deletedPackages) {
        this.UpdatesAvailable = updatesAvailable;
        this.UpdatedPackages = updatedPackages;
        this.DeletedPackages = deletedPackages;
    }
}
