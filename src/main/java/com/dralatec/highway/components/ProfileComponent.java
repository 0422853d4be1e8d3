/*
 * HighwayComponent that passes the fixed string "profile" to its superclass.
 */
package com.dralatec.highway.components;

import com.dralatec.highway.HighwayComponent;

public class ProfileComponent extends HighwayComponent {
    public ProfileComponent() {
        super("profile");
    }
}
