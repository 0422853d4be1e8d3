package com.dralatec.dlc;

/** The KeyValueStorage keys kept for each package. */
final class PackageKeys {

    private PackageKeys() {}

    static String lastUpdateKey(String packageId) {
        return "dlc_package_" + packageId + "_last_update";
    }
}
