/*
 * Collects the enums that tag where an analytics event came from, such as which control, screen or
 * setting started it. Each constant keeps the readable label passed to its constructor and returns
 * it from getDescription. The two button-shortcut enums also offer getByStringConstant, which
 * turns a stored preference value string into a constant, so a caller can go from a saved setting
 * straight to its label.
 */
package com.motorola.ptt.analytics;

public interface EventSource {

    enum ButtonShortcutsPreferenceSource {
        Default("Default"),
        Recents("Recents"),
        LastCaller("LastCaller"),
        Contacts("Contacts"),
        Groups("Groups"),
        TalkGroups("TalkGroups");

        private final String mDescription;

        ButtonShortcutsPreferenceSource(String description) {
            mDescription = description;
        }

        //@formatter:off
        public static ButtonShortcutsPreferenceSource getByStringConstant(String stringConstant) {
            switch(stringConstant) {
                case "preference_headset_disabled":
                case "preference_dedicated_disabled":
                    return Default;

                case "preference_headset_recents":
                case "preference_dedicated_recents":
                    return Recents;

                case "preference_headset_last_caller":
                case "preference_dedicated_last_caller":
                    return LastCaller;

                case "preference_headset_contacts":
                case "preference_dedicated_contacts":
                    return Contacts;

                case "preference_headset_group":
                case "preference_dedicated_group":
                    return Groups;

                case "preference_headset_talkgroup":
                case "preference_dedicated_talkgroup":
                    return TalkGroups;

                default:
                    return null;
            }
        }
        //@formatter:on

        public String getDescription() {
            return mDescription;
        }
    };

    enum ButtonShortcutsSecurityLevelSource {
        Locked("Locked"),
        SemiLocked("SemiLocked"),
        Unlocked("Unlocked");

        private final String mDescription;

        //@formatter:off
        public static ButtonShortcutsSecurityLevelSource getByStringConstant(String stringConstant) {
            switch(stringConstant) {
                case "preference_locked_level_locked":
                    return Locked;
                case "preference_locked_level_semi_locked":
                    return SemiLocked;
                case "preference_locked_level_unlocked":
                    return Unlocked;
                default:
                    return null;
            }
        }
        //@formatter:on

        ButtonShortcutsSecurityLevelSource(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    };

    enum InviteSource {
        /**
         * The label of Email is "EMAIL", not "Email", so code matching on getDescription must use
         * the upper-case form; SMS matches its name.
         */
        Email("EMAIL"),
        SMS("SMS");

        private final String mDescription;

        InviteSource(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    };

    enum AddToCrowdSource {
        Conversation("Conversation"),
        Dialer("Dialer"),
        Recent("Recent"),
        Contacts("Contacts")
        ;

        private final String mDescription;

        AddToCrowdSource(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    };

    enum AddressTypeSource {
        TalkGroup("TalkGroup"),
        CompleteUFMI("CompleteUFMI"),
        FleetAndMember("FleetAndMember"),
        MemberOnly("MemberOnly");

        private final String mDescription;

        AddressTypeSource(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /**
     * Labels here equal the constant names, so getDescription and name() give the same text for
     * every ActionSource constant.
     */
    enum ActionSource {
        Message("Message"),
        Alert("Alert"),
        FullDuplex("FullDuplex"),
        VoiceNote("VoiceNote"),
        PTT("PTT");

        private final String mDescription;

        ActionSource(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    enum AlertSource {
        Screen("Screen"),
        ExternalDevice("External Device"),
        DedicatedAlert("Dedicated Alert")
        ;

        private final String mDescription;

        AlertSource(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /**
     * Several labels differ from the names and contain spaces (ExternalPtt1 reports "External
     * PTT1", Headset reports "Headset Button"), so a label cannot be passed back to valueOf to
     * recover the constant.
     */
    enum PttSource {
        Screen("Screen"),
        VolumeButton("Volume Button"),
        CameraButton("Camera Button"),
        ExternalPtt1("External PTT1"),
        ExternalPtt2("External PTT2"),
        DedicatedPtt1("Dedicated PTT1"),
        DedicatedPtt2("Dedicated PTT2"),
        Headset("Headset Button")
        ;

        private final String mDescription;

        PttSource(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }
    /**
     * Both labels split the camel-case name with a space, as "Contact Body" for ContactBody, so
     * they too cannot be passed to valueOf.
     */
    enum ClickInsideViewDetailsSource {
        ContactBody("Contact Body"),
        ContactBadge("Contact Badge")
        ;

        private final String mDescription;

        ClickInsideViewDetailsSource(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }
}
