/*
 * Creates contact_info with name, email, phone_number and ufmi text fields. The unique index on
 * ufmi rejects a second contact with the same non-null ufmi, and, lacking IF NOT EXISTS, it fails
 * if run twice.
 */
package com.motorola.ptt.database

class DbModel13Upgrader {

    companion object {
        private const val CONTACT_INFO_TABLE = "contact_info"

        const val CREATE_CONTACT_INFO_TABLE = "CREATE TABLE IF NOT EXISTS $CONTACT_INFO_TABLE ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "email TEXT, " +
                "phone_number TEXT, " +
                "ufmi TEXT" +
                ");"

        const val CREATE_CONTACT_UFMI_INDEX =
                "CREATE UNIQUE INDEX index_${CONTACT_INFO_TABLE}_ufmi ON $CONTACT_INFO_TABLE (ufmi)"
    }
}
