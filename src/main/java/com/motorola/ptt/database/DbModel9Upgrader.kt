/*
 * Holds one ALTER TABLE statement that adds a nullable name text column to internal_notification.
 */
package com.motorola.ptt.database

class DbModel9Upgrader {
    companion object {
        private const val INTERNAL_NOTIFICATION_TABLE = "internal_notification"
        private const val NAME_VALUE = "name"

        const val ADD_NAME = "ALTER TABLE $INTERNAL_NOTIFICATION_TABLE ADD COLUMN $NAME_VALUE TEXT ;"
    }
}
