/*
 * Maps a database's current version to the upgrader class that advances it, and creates a fresh
 * upgrader on request. Versions 111 through 121 each map to the class for the next version. This
 * matches the exact-version checks those classes make; for example, DbModel116Upgrader requires
 * 115.
 */
package com.motorola.ptt.data.db.upgrade;

import android.util.SparseArray;

import com.motorola.ptt.data.db.upgrade.exception.DbUpgradeException;
import com.motorola.ptt.data.db.upgrade.newDataModelUpgrader.DbModel112Upgrader;
import com.motorola.ptt.data.db.upgrade.newDataModelUpgrader.OldDataModelUpgrader;

public class DbUpgraderFactory {

    /**
     * Keyed by the version being upgraded from, not the target version.
     */
    private final SparseArray<Class<? extends IDbUpgrader>> dbUpgraderMap = new SparseArray<Class<? extends IDbUpgrader>>();

    public DbUpgraderFactory() {
        // version 101 to 110 in OldDataModelUpgrader
        dbUpgraderMap.put(101, OldDataModelUpgrader.class);
        dbUpgraderMap.put(102, OldDataModelUpgrader.class);
        dbUpgraderMap.put(103, OldDataModelUpgrader.class);
        dbUpgraderMap.put(104, OldDataModelUpgrader.class);
        dbUpgraderMap.put(105, OldDataModelUpgrader.class);
        dbUpgraderMap.put(106, OldDataModelUpgrader.class);
        dbUpgraderMap.put(107, OldDataModelUpgrader.class);
        dbUpgraderMap.put(108, OldDataModelUpgrader.class);
        dbUpgraderMap.put(109, OldDataModelUpgrader.class);
        dbUpgraderMap.put(110, OldDataModelUpgrader.class);

        dbUpgraderMap.put(111, DbModel112Upgrader.class);
        dbUpgraderMap.put(112, DbModel113Upgrader.class);
        dbUpgraderMap.put(113, DbModel114Upgrader.class);
        dbUpgraderMap.put(114, DbModel115Upgrader.class);
        dbUpgraderMap.put(115, DbModel116Upgrader.class);
        dbUpgraderMap.put(116, DbModel117Upgrader.class);
        dbUpgraderMap.put(117, DbModel118Upgrader.class);
        dbUpgraderMap.put(118, DbModel119Upgrader.class);
        dbUpgraderMap.put(119, DbModel120Upgrader.class);
        dbUpgraderMap.put(120, DbModel121Upgrader.class);
        dbUpgraderMap.put(121, DbModel122Upgrader.class);
    }

    /**
     * Returns a new instance on each call, or null for a version with no entry, such as 100 or
     * 122. Class.newInstance needs an accessible no-argument constructor, and any reflection
     * failure or exception thrown by that constructor is wrapped in DbUpgradeException.
     */
    public IDbUpgrader getDbUpgrader(int currentDbVersion) throws DbUpgradeException {
        Class<? extends IDbUpgrader> dbUpgraderClass = dbUpgraderMap.get(currentDbVersion);

        IDbUpgrader dbUpgrader = null;

        if (dbUpgraderClass != null) {
            try {
                dbUpgrader = dbUpgraderClass.newInstance();
            } catch (Exception e) {
                throw new DbUpgradeException(e);
            }
        }

        return dbUpgrader;
    }
}
