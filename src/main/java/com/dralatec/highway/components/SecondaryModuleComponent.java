package com.dralatec.highway.components;

import com.dralatec.highway.HighwayComponent;

public class SecondaryModuleComponent extends HighwayComponent {
    public SecondaryModuleComponent() {
        super("profile");
    }
}
