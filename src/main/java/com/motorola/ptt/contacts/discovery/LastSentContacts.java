/*
 * Keeps an in-memory list of ContactDiscoveryInfo entries (type and key) and mirrors it to a
 * private JSON file in app storage. A single shared instance is created lazily, and its
 * constructor starts a background thread that reads and parses the file. getList joins that thread
 * before returning the list, and creates an empty synchronized list if nothing was loaded.
 * Replacing or clearing the list calls save, which writes the JSON on a new thread under the write
 * lock; loading holds the read lock, so a save cannot rewrite the file mid-read.
 */
package com.motorola.ptt.contacts.discovery;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LastSentContacts {
    private static final String TAG = LastSentContacts.class.getSimpleName();

    /**
     * Single shared instance, built on the first getInstance call.
     */
    private static LastSentContacts sInstance = null;

    /**
     * Null until the loader thread sets it from the file or getList creates an empty one; once set
     * it is always a synchronized wrapper.
     */
    private List<ContactDiscoveryInfo> mLastSentContactInfoList;
    private final Context mAppContext;

    private static final String FILE_NAME = "lastSentContacts.json";

    private static final String JSON_TAG_TYPE = "type";
    private static final String JSON_TAG_KEY = "key";
    private static final String JSON_TAG_LAST_SENT_ARRAY = "LastSentContactDiscoveryInfo";


    /**
     * Kept so getList can join the loader started in the constructor.
     */
    private Thread mLoaderThread;

    /**
     * The read lock is held while loading and the write lock while saving, so a file read and a
     * file write never overlap, and separate save threads run one at a time.
     */
    private final ReadWriteLock mFileLock = new ReentrantReadWriteLock();

    private LastSentContacts() {
        mAppContext = MainApp.getInstance();
        load();
    }

    public static LastSentContacts getInstance() {
        if (sInstance == null) {
            sInstance = new LastSentContacts();
        }
        return sInstance;
    }

    public List<ContactDiscoveryInfo> getList() {
        if (mLoaderThread != null) {
            try {
                // Waits until the loader has finished, so the loaded list is in place before the
                // check below.
                mLoaderThread.join();
            } catch (InterruptedException e) {
                OLog.e(TAG, e.getMessage());
            }
        }
        // Null here means the file was missing or could not be loaded, so callers still get a
        // usable empty list.
        if (mLastSentContactInfoList == null) {
            mLastSentContactInfoList = Collections.synchronizedList(new ArrayList<ContactDiscoveryInfo>());
        }
        return mLastSentContactInfoList;
    }
    
    public void setLastSentContactInfoList(List<ContactDiscoveryInfo> infoList) {
        // Skips the clear and the disk write when the new contents equal the current ones element
        // by element; passing the same two entries in the same order writes nothing.
        if (!mLastSentContactInfoList.equals(infoList)) {
            mLastSentContactInfoList.clear();
            mLastSentContactInfoList.addAll(infoList);
            save();
        }
    }
    
    public void clear() {
        // Before the list exists there is nothing in memory to clear, so no file is written
        // either.
        if (mLastSentContactInfoList != null) {
            mLastSentContactInfoList.clear();
            save();
        }
    }
    
    /**
     * Compares the wrapped list with o, not this object, so the result is true for a List holding
     * the same entries in order, and false while the list is null.
     */
    public boolean equals(Object o) {
        return (mLastSentContactInfoList != null && mLastSentContactInfoList
                .equals(o));
    }

    private void save() {
        // Each call starts its own thread; the file gets whatever the list holds when toJson runs
        // under the lock, not what it held when save was called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos;
                OutputStreamWriter osw = null;

                try {
                    mFileLock.writeLock().lock();

                    OLog.v(TAG, "Starting saving list to file");

                    // MODE_PRIVATE replaces any existing file content rather than appending to it.
                    fos = mAppContext.openFileOutput(
                            FILE_NAME, Context.MODE_PRIVATE);

                    osw = new OutputStreamWriter(fos);

                    osw.write(toJson());

                    OLog.v(TAG, "File successfuly saved.");
                } catch (FileNotFoundException e) {
                    OLog.e(TAG, "Unable to save last sent contacts file.", e);
                } catch (IOException e) {
                    OLog.e(TAG, "Unable to save last sent contacts file.", e);
                } catch (JSONException e) {
                    OLog.e(TAG, "Unable to save last sent contacts file.", e);
                } finally {
                    // Flushing before close pushes the writer's buffered characters into the file.
                    if (osw != null) {
                        try {
                            osw.flush();
                            osw.close();
                        } catch (IOException e) {
                            OLog.e(TAG, e.getMessage());
                        }
                    }

                    // Unlocking in finally means a failed write cannot leave the lock held and
                    // block later loads and saves.
                    mFileLock.writeLock().unlock();
                }
            }
        }).start();
    }

    /**
     * Loading runs on a background thread started from the constructor, so the list stays null
     * until fromJson finishes; getList waits for the thread to end.
     */
    private void load() {
        mLoaderThread = new Thread(new Runnable() {
            public void run() {
                BufferedReader br = null;

                try {
                    mFileLock.readLock().lock();

                    OLog.v(TAG, "Starting loading list from file");

                    // Lines are joined without newlines, which is harmless because JSON needs no
                    // line breaks between tokens.
                    br = new BufferedReader(new InputStreamReader(
                            mAppContext.openFileInput(FILE_NAME)));

                    StringBuilder sb = new StringBuilder();

                    for (String line = br.readLine(); line != null; line = br
                            .readLine()) {
                        sb.append(line);
                    }

                    fromJson(sb.toString());

                    OLog.v(TAG, "Successfuly loaded list from file, "
                            + mLastSentContactInfoList.size()
                            + " sent contacts found.");
                } catch (FileNotFoundException e) {
                    // On a first run there is no file, so the list stays null and getList supplies
                    // an empty one.
                    OLog
                            .v(TAG,
                                    "file not found, initializing last sent contacts with empty list.");
                } catch (IOException e) {
                    OLog.e(TAG,
                            "Unable to load last sent contacts file, deleting it.",
                            e);

                    // A file that cannot be read or parsed is removed, so the next start begins
                    // empty instead of failing the same way again.
                    mAppContext.deleteFile(FILE_NAME);
                } catch (JSONException e) {
                    OLog.e(TAG,
                            "Unable to load last sent contacts file, deleting it.",
                            e);

                    mAppContext.deleteFile(FILE_NAME);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            OLog.e(TAG, e.getMessage());
                        }
                    }

                    mFileLock.readLock().unlock();
                }
            }
        });
        mLoaderThread.start();
    }

    private String toJson() throws JSONException {
        String jsonString = null;
        JSONArray jsonArray;
        
        // Iterating a synchronized list requires holding its lock by hand, or a concurrent add or
        // clear could break the loop.
        synchronized (mLastSentContactInfoList) {
            jsonArray = new JSONArray();

            for (ContactDiscoveryInfo contactInfo : mLastSentContactInfoList) {
                JSONObject juser = new JSONObject();

                // The type is stored by its enum constant name so that fromJson can rebuild it
                // with valueOf.
                juser.put(JSON_TAG_TYPE, contactInfo.getType().name());
                juser.put(JSON_TAG_KEY, contactInfo.getKey());

                jsonArray.put(juser);
            }
        }
        
        // The output is one object whose LastSentContactDiscoveryInfo array holds one object with
        // type and key fields per entry, in list order.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_TAG_LAST_SENT_ARRAY, jsonArray);
        jsonString = jsonObject.toString();
        
        return jsonString;
    }

    private void fromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray  jsonArray = jsonObject.getJSONArray(JSON_TAG_LAST_SENT_ARRAY);
        
        final int count = jsonArray.length();

        List<ContactDiscoveryInfo> last = new ArrayList<ContactDiscoveryInfo>(count);

        for (int i = 0; i < count; i++) {
            JSONObject juser = jsonArray.getJSONObject(i);
            // A missing type or key field throws JSONException, which makes load delete the file.
            String stype = juser.getString(JSON_TAG_TYPE);
            String key = juser.getString(JSON_TAG_KEY);

            last.add(new ContactDiscoveryInfo(ContactDiscoveryType.valueOf(stype), key));
        }
        
        // The list is swapped in only after every entry parses, so a bad entry leaves the previous
        // value in place rather than a partial list.
        mLastSentContactInfoList = Collections.synchronizedList(last);
    }
}
