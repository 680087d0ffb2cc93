/*
 * Creates a user table keyed by an autoincrement id, with a unique index so that each non-null
 * address appears at most once.
 */
package com.motorola.ptt.database

class DbModel12Upgrader {
    companion object {
        private const val USER_TABLE = "user"

        const val CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS $USER_TABLE (" +
                " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " address TEXT" +
                ");"

        /**
         * This statement has no IF NOT EXISTS, so it must run only once per database.
         */
        const val CREATE_USER_ADDRESS_INDEX = "CREATE UNIQUE INDEX index_$USER_TABLE" +
                "_address ON $USER_TABLE(address)"
    }
}
