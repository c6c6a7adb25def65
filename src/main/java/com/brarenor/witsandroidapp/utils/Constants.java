/*
 * Gathers the app's fixed numbers and enums. Several enums carry the exact value the server sends
 * or GeneralUtils returns, so those values must not change.
 */
package com.brarenor.witsandroidapp.utils;

/**
 * Values shared across the app: the server's flags, friend relations, list row types, tournament
 * states and the currency a game needs.
 */
public class Constants {

    // Points a free user needs for a game, and gems a premium user needs.
    public static final int MINIMUM_REQUIRED_CURRENCY_FOR_FREE_GAME = 25;
    /**
     * Compared with a premium user's gems in GeneralUtils.checkCurrencyAvailability; fewer than 10
     * blocks the game.
     */
    public static final int MINIMUM_REQUIRED_CURRENCY_FOR_PREMIUM_GAME = 10;

    /**
     * The server's "flag": 1 is success, 2 asks the user to go premium, anything else failed.
     */
    public enum FLAGS {
        /**
         * This order does not match the server's numbers, and GeneralUtils.returnFlag maps 1 and 2
         * explicitly, so never rely on ordinal() for a flag.
         */
        SUCCESS, FAIL, GO_PREMIUM
    }

    /**
     * A user's relation to another, as the server sends it in "status".
     */
    public enum USER_STATUS {
        /**
         * value is compared as text with a friend's status, as getPendingRequestCount does with
         * "2".
         */
        NO_RELATIONSHIP("0"), ALREADY_FRIENDS("1"), FRIEND_REQUEST_RECEIVED("2"), FRIEND_REQUEST_SENT("3");

        public final String value;

        USER_STATUS(String value) {
            this.value = value;
        }
    }

    /**
     * Rows of the friends list: a user, or a group's header.
     */
    public enum MODEL_TYPE {
        NORMAL(0), HEADER(1);

        private final int value;

        MODEL_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Where a tournament stands against its start time: ACTIVE before its start, PREP_TIME until
     * kick-off, KICKED_OFF until its end, ENDED after.
     */
    public enum TournamentState {
        /**
         * GeneralUtils.getTournamentState returns these ints rather than the enum, so compare
         * results against value.
         */
        ACTIVE(0), PREP_TIME(1), KICKED_OFF(2), ENDED(3);

        public final int value;

        TournamentState(int value) {
            this.value = value;
        }
    }

    /**
     * The tournament's "active_type".
     */
    public enum ActionType {
        TOURNAMENT_STARTED("1");

        public final String value;

        ActionType(String value) {
            this.value = value;
        }
    }
}
