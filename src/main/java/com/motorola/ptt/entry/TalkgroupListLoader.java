/*
 * Returns talkgroup entries from the shared loadTalkgroups query. Without contact permission it
 * returns an empty list and runs no query.
 */
package com.motorola.ptt.entry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class TalkgroupListLoader extends AbstractContactListLoader {
    public TalkgroupListLoader(Context context) {
        super(context);
    }

    @Override
    public List<Entry> loadInBackground() {
        List<Entry> entries = new ArrayList<>();
        if (mHasContactPermission) {
            entries.addAll(loadTalkgroups());
        }
        return entries;
    }
}
