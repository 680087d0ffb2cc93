/*
 * Groups three enums of user actions for analytics; each constant stores the readable label given
 * in its declaration, and getDescription returns it unchanged.
 */
package com.motorola.ptt.analytics;

public interface EventAction {
    enum AddToCrowdAction {
        OpenConversation("Add and open conversation"),
        JustAdd("Just add"),
        None("None")
        ;

        private final String mDescription;

        AddToCrowdAction(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    };

    /**
     * The constant names are upper case but the labels read as plain phrases, so a report keyed on
     * getDescription sees "Short Click" rather than SHORT.
     */
    enum MediaDetailsEventAction {
        SHORT("Short Click"),
        LONG("Long Click");

        private String mDescription;

        private MediaDetailsEventAction(String s) {
            mDescription = s;
        }

        public String getDescription() {
            return mDescription;
        }

    };

    enum ContactBubbleInteraction {
        ADDED("Contact Added"),
        INVITED("Contact Invited"),
        OPEN_CONVERSATION("Conversation Opened");

        private String mDescription;

        ContactBubbleInteraction(String s) {
            mDescription = s;
        }

        public String getDescription() {
            return mDescription;
        }
    }
}
