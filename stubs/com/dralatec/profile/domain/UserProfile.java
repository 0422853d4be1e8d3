/* Part of the profile module stand-in: a player's profile with one provider. */
package com.dralatec.profile.domain;

public class UserProfile {
    private final String profileId;

    public UserProfile(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileId() {
        return profileId;
    }
}
