package com.dralatec.highway.components;

import com.dralatec.highway.HighwayComponent;

public class PrimaryModuleComponent extends HighwayComponent {
    public PrimaryModuleComponent() {
        super("store");
    }
}
