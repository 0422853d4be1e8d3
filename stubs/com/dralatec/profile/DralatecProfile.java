/*
 * Stand-in for the profile module, which this project uses but does not hold: the social
 * profiles the player logged in with, kept in memory. Only the calls that gifting makes, plus
 * initialize, the one set-up call a game makes, and login, which a game makes for its player.
 */
package com.dralatec.profile;

import com.dralatec.BusProvider;
import com.dralatec.highway.GrowHighway;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DralatecProfile {

    private static DralatecProfile instance;

    private final Map<IProvider.Provider, UserProfile> storedProfiles =
            new EnumMap<IProvider.Provider, UserProfile>(IProvider.Provider.class);

    public static synchronized DralatecProfile getInstance() {
        if (instance == null) {
            instance = new DralatecProfile();
        }
        return instance;
    }

    public void initialize() {
        BusProvider.getInstance().post(new ProfileInitializedEvent());
    }

    /** Stores the profile and reports the login to Highway. */
    public void login(IProvider.Provider provider, String profileId) throws JSONException {
        synchronized (storedProfiles) {
            storedProfiles.put(provider, new UserProfile(profileId));
        }

        JSONObject extra = new JSONObject();
        extra.put("provider", provider.getValue());
        extra.put("profileId", profileId);
        GrowHighway.getInstance().sendEvent("pr_login_finished", extra);
    }

    /** @return the profile logged in with the provider, or null */
    public UserProfile getStoredUserProfile(IProvider.Provider provider) {
        synchronized (storedProfiles) {
            return storedProfiles.get(provider);
        }
    }
}
