package com.motorola.ptt.download

enum class InstallStatus(name: String) {
    DOWNLOADING("Downloading"),
    DOWNLOADED("Downloaded"),
    INSTALLED("Installed"),
    INSTALLING("Installing"),
    FAILED("Failed"),
    PENDING("Pending"),
    CANCELED("Canceled"),
    UNKNOWN("Unknown");


    companion object {

        /**
         * The constructor parameter is not a property, so keys are constant names: "DOWNLOADED"
         * matches, "Downloaded" gives UNKNOWN.
         */
        private val FROM_STRING = values().associateBy(InstallStatus::name)

        // Looks up a status by its enum name, falling back to UNKNOWN.
        operator fun invoke(name: String): InstallStatus = FROM_STRING[name] ?: UNKNOWN
    }
}
