/*
 * HighwayComponent that passes the fixed string "sync" to its superclass.
 */
package com.dralatec.highway.components;

import com.dralatec.highway.HighwayComponent;

public class SyncComponent extends HighwayComponent {
    public SyncComponent() {
        super("sync");
    }
}
