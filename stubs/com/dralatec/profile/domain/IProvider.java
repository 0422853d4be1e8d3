/* Part of the profile module stand-in: the social providers a player can log in with. */
package com.dralatec.profile.domain;

public interface IProvider {

    enum Provider {
        FACEBOOK(0),
        TWITTER(1),
        GOOGLE(2);

        private final int value;

        Provider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
