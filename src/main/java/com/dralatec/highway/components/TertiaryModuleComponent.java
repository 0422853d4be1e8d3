package com.dralatec.highway.components;

import com.dralatec.highway.HighwayComponent;

public class TertiaryModuleComponent extends HighwayComponent {
    public TertiaryModuleComponent() {
        super("sync");
    }
}
