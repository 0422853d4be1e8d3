/*
 * HighwayComponent that passes the fixed string "store" to its superclass.
 */
package com.dralatec.highway.components;

import com.dralatec.highway.HighwayComponent;

public class StoreComponent extends HighwayComponent {
    public StoreComponent() {
        super("store");
    }
}
