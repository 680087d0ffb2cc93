/*
 * Background loader whose result is the list from loadCrowds, reloaded whenever crowd data
 * changes. GenericEntryLoader decides when registerObservers and unregisterObservers run; these
 * attach and detach a content observer on the crowds URI that marks the loader's content as
 * changed.
 */
package com.motorola.ptt.entry.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.GenericEntryLoader;

import java.util.List;

public class CrowdListLoader extends GenericEntryLoader<List<Entry>> {

    /**
     * The Handler binds notifications to the looper of the thread that builds the loader;
     * onContentChanged makes the loader load again.
     */
    private final ContentObserver mCrowdObserver =
            new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };

    public CrowdListLoader(Context context) {
        super(context);
    }

    @Override
    public List<Entry> loadInBackground() {
        return loadCrowds();
    }

    @Override
    protected void registerObservers() {
        getContext()
                .getContentResolver()
                .registerContentObserver(NdmContract.CROWDS_URI, true, mCrowdObserver);
    }

    @Override
    protected void unregisterObservers() {
        getContext().getContentResolver().unregisterContentObserver(mCrowdObserver);
    }
}
