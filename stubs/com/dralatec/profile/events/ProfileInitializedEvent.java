/* Part of the profile module stand-in: posted once the profile module is initialized. */
package com.dralatec.profile.events;

public class ProfileInitializedEvent {
}
