/*
 * HighwayComponent that passes the fixed string "core" to its superclass.
 */
package com.dralatec.highway.components;

import com.dralatec.highway.HighwayComponent;

public class CoreComponent extends HighwayComponent {
    public CoreComponent() {
        super("core");
    }
}
