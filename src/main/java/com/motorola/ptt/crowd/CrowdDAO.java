package com.motorola.ptt.crowd;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes crowds and their members through the NdmContract content provider. Methods that
 * return an ID or version use -1 for "not found" or "failed".
 */
public final class CrowdDAO {
    private static final String TAG = "CrowdDAO";

    /**
     * Column order must match CrowdProjectionIndexesEnum, because getCrowd(Cursor) reads columns
     * by enum ordinal. Adding or moving a column means changing both in the same way.
     */
    private static final String[] CROWD_PROJECTION_ALL = {
            "_id",
            "address",
            "alias",
            "alias_normalized",
            "owner_address",
            "is_active",
            "version",
            "voice_note_enabled",
            "is_enterprise",
            "is_exit_restricted",
            "is_broadcast",
            "is_ptt_feature_disabled"
    };

    /**
     * Column order must match CrowdMembersProjectionIndexesEnum, because getCrowdMember reads
     * columns by ordinal.
     */
    private static final String[] CROWD_MEMBERS_PROJECTION_ALL = {
            "_id",
            "crowd_id",
            "address",
            "android_contact_id"
    };

    /**
     * Add crowd into database. After successfully insertion will retrieve the last inserted ID
     * from database and set it in the {@link Crowd#setId(long)}.
     * <p>
     * If the {@link Set} of participants UFMI its given, the method will also add crowd members.
     *
     * @param context the context for querying the database
     * @param crowd the crowd instance
     * @param participantAddressesToAdd the set of UFMI
     * @return the crowd ID, or -1 if could not add the Crowd into database
     * @throws CrowdOperationException is thrown if {@link CrowdMember} instance could not be
     *             inserted into database
     * @throws IllegalArgumentException if {@link Crowd} instance already exists (its ID different
     *             from -1) or {@link Crowd} instance does not have owner address
     *             {@link Crowd#getOwnerAddress()}
     */
    public long addCrowd(Context context, Crowd crowd, Set<String> participantAddressesToAdd)
            throws CrowdOperationException {
        // Throws IllegalArgumentException before touching the database if the crowd already has an
        // ID or has no owner address.
        long crowdId = addCrowdInstance(context, crowd);

        // Members are added only after the crowd row exists, since each member row needs the new
        // crowd ID. If the insert fails, -1 is returned and no member is written.
        if (crowdId > -1 && participantAddressesToAdd != null) {
            // This is a copy, so addCrowdMembers can drop empty entries and index into it without
            // changing the caller's set.
            ArrayList<String> members = new ArrayList<String>(participantAddressesToAdd);
            List<CrowdMember> crowdMembers = addCrowdMembers(context, crowdId, members);
            // The crowd's member list holds only the members inserted here, not any members
            // already in the database.
            crowd.setCrowdMembers(crowdMembers);
        }

        return crowdId;
    }

    /**
     * Updates the given {@link Crowd} in the database. If the crowd was successful updated into
     * database, it will add and remove the given {@link Set}s of members UFMI.
     *
     * @param context the context for querying database
     * @param crowd the crowd instance to be update in database
     * @param participantAddressesToAdd the members UFMI to be added from the given crowd
     * @param participantAddressesToRemove the members UFMI to be removed from the given crowd
     * @return true if the crowd was successful updated into database, false otherwise
     * @throws CrowdOperationException is thrown if {@link CrowdMember} instance could not be
     *             inserted into or removed from database
     */
    public boolean updateCrowd(Context context, Crowd crowd,
            Set<String> participantAddressesToAdd, Set<String> participantAddressesToRemove)
            throws CrowdOperationException {

        long crowdId = crowd.getId();
        String crowdAddress = crowd.getAddress();

        ContentValues values = new ContentValues();
        fillCrowdValues(values, crowd);
        // Updates by ID. A crowd that was never stored (ID -1) matches no row, so affected is 0
        // and members are left alone.
        Uri uri = ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowdId);
        OLog.v(TAG, "updateCrowd, updating crowd [ID: " + crowdId + ", address: " + crowdAddress
                + "] into database");
        // fillCrowdValues writes every column, so the whole row is overwritten with the state of
        // this instance.
        int affected = context.getContentResolver().update(uri, values, null, null);

        // Adds run before removes. An address that is in both sets ends up deleted in the database
        // and is also left out of the in-memory list.
        if (affected > 0) {
            // The add and remove batches are applied separately. If the remove batch throws, the
            // adds are already stored and the crowd's member list is not refreshed.
            List<CrowdMember> addedMembers = null;
            if (participantAddressesToAdd != null) {
                ArrayList<String> members = new ArrayList<String>(participantAddressesToAdd);
                addedMembers = addCrowdMembers(context, crowdId, members);
            }

            if (participantAddressesToRemove != null) {
                removeCrowdMembers(context, crowdId, participantAddressesToRemove
                        .toArray(new String[0]));
            }

            {
                List<CrowdMember> currentCrowdMembers = crowd.getCrowdMembers();
                List<CrowdMember> finalCrowdMembers = null;

                // if crowd does not have any member inside, retrieves the members from database
                if (currentCrowdMembers == null) {
                    // Members were never loaded, so the list is read back from the database. It
                    // then already reflects both the adds and the removes.
                    finalCrowdMembers = getCrowdMembers(context, crowdId);
                } else {
                    // Otherwise the in-memory list is patched rather than reloaded. With 3
                    // members, 1 removed and 2 added, the result holds 4 entries.
                    finalCrowdMembers = new ArrayList<CrowdMember>(currentCrowdMembers.size());

                    // keep members that are not being removed
                    for (CrowdMember crowdMember : currentCrowdMembers) {
                        String memberUfmi = crowdMember.getAddress();
                        if (participantAddressesToRemove == null
                                || !participantAddressesToRemove.contains(memberUfmi)) {
                            finalCrowdMembers.add(crowdMember);
                        }
                    }

                    // add members
                    if (addedMembers != null) {
                        finalCrowdMembers.addAll(addedMembers);
                    }
                }
                crowd.setCrowdMembers(finalCrowdMembers);
            }
        }

        return affected > 0;
    }

    /**
     * Retrieve the crowd version based on the crowd address or -1 if there was a problem with
     * query or there is no crowd for the given address
     *
     * @param context the context to use
     * @param crowdAddress the crowd address
     */
    public int getCrowdVersion(Context context, String crowdAddress) {
        int version = -1;
        // If several rows share an address, only the first row returned counts.
        String selection = "address = ?";
        String[] selectionArgs = new String[] {crowdAddress};
        String[] projection = new String[] {"version"};
        Cursor c = getCrowdsCursor(context, selection, selectionArgs, projection, null);
        try {
            // A null cursor or no matching row leaves the version at -1. A NULL version column
            // reads as 0 here.
            if (c != null && c.moveToFirst()) {
                version = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return version;
    }

    /**
     * Retrieve the crowd with the specified address from Crowds table.
     *
     * @param context the context to use
     * @param crowdAddress address of the crowd
     * @param includeMembers whether to load the crowd members too
     * @return crowd object or NULL if crowd not found
     */
    public Crowd getCrowd(Context context, String crowdAddress, boolean includeMembers) {
        Crowd crowd = null;

        String selection = "address = ?";
        String[] selectionArgs = new String[] {crowdAddress};
        String[] projection = CROWD_PROJECTION_ALL;

        Cursor c = getCrowdsCursor(context, selection, selectionArgs, projection, null);

        try {
            // Only the first matching row is used.
            if (c != null && c.moveToFirst()) {
                crowd = getCrowd(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (crowd != null && includeMembers) {
            // Members are loaded after the crowd cursor is closed, so only one cursor is open at a
            // time.
            crowd.setCrowdMembers(getCrowdMembers(context, crowd.getId()));
        }

        return crowd;
    }

    /**
     * Retrieve the crowd with the specified ID from Crowds table.
     *
     * @param context the context to use
     * @param crowdId ID of the crowd
     * @param includeMembers whether to load the crowd members too
     * @return crowd object or NULL if crowd not found
     */
    public Crowd getCrowd(Context context, long crowdId, boolean includeMembers) {
        Crowd crowd = null;

        Uri uri = ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowdId);
        String[] projection = CROWD_PROJECTION_ALL;

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, projection, null, null, null);

        try {
            if (c != null && c.moveToFirst()) {
                crowd = getCrowd(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (crowd != null && includeMembers) {
            crowd.setCrowdMembers(getCrowdMembers(context, crowdId));
        }

        return crowd;
    }

    /**
     * Mark the crowd as active or inactive (depending on isActive value)
     *
     * @param context the context to use
     * @param crowdId crowd ID
     * @return true if the crowd was updated
     */
    public boolean setCrowdActiveStatus(Context context, long crowdId, boolean isActive) {
        ContentValues fields = new ContentValues();
        // Stored as 1 or 0, which is how getCrowd(Cursor) and the is_active filters read it.
        fields.put("is_active", Integer.valueOf(isActive ? 1 : 0));

        Uri updateUri = ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowdId);
        OLog.v(TAG, "setCrowdInactive, updating crowd in database [ID:" + crowdId + "]");
        int result = context.getContentResolver().update(updateUri, fields, null, null);

        return result > 0;
    }

    /**
     * Delete inactive crowds
     *
     * @param context the context to use
     * @return The number of deleted crowds.
     */
    public long deleteInactiveCrowds(Context context) {
        Uri uri = NdmContract.CROWDS_URI;
        // Removes every row whose is_active flag is 0, whatever crowd it belongs to.
        String selection = "is_active" + "=0";
        int result = context.getContentResolver().delete(uri, selection, null);
        return result;
    }

    /**
     * Delete all crowds
     *
     * @param context the context to use
     */
    public void deleteAllCrowds(Context context) {
        context.getContentResolver().delete(NdmContract.CROWDS_URI, null, null);
    }

    /**
     * Retrieve crowd ID from the database that matches the given crowd address.
     *
     * @param context the context to use
     * @param crowdAddress the crowd address to be search for
     * @return crowd ID or -1 if neither the crowd was found nor there was an error querying the
     *         database.
     */
    public long getCrowdId(Context context, String crowdAddress) {
        long crowdId = -1;

        String selection = "address = ?";
        String[] selectionArgs = new String[] {crowdAddress};
        String[] projection = new String[] {"_id"};

        Cursor c = getCrowdsCursor(context, selection, selectionArgs, projection, null);
        try {
            // A null cursor or no match leaves -1.
            if (c != null && c.moveToFirst()) {
                crowdId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return crowdId;
    }

    /**
     * Retrieve the alias of a given crowd
     *
     * @param context the context to use
     * @param crowdId the crowd id
     * @return the alias of the crowd or null if it was not found, or there was an error querying
     *         the database.
     */
    public String getCrowdAlias(Context context, long crowdId) {
        String alias = null;

        String[] projection = new String[] {
                "alias"
        };
        Uri uri = ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowdId);
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, projection, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                alias = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return alias;
    }

    public Cursor getActiveCrowdsCursor(Context context) {
         // Sorts by the normalized alias using the localized collation, so the order follows the
         // device locale.
         return getActiveCrowdsCursor(context, null, null,
                 "alias_normalized" + " COLLATE LOCALIZED");
    }

    /**
     * The cursor must not be null here, because getCount is called on it without a check. Crowds
     * come back in the alias order of getActiveCrowdsCursor.
     */
    public List<Crowd> getActiveCrowds(Context context ) {
        Cursor cursor = null; 
        try {
            cursor = getActiveCrowdsCursor(context);
            int count = cursor.getCount();
            List<Crowd> crowds = new ArrayList<Crowd>(count);
            while(cursor.moveToNext()) {
               Crowd crowd = getCrowd(cursor);
               crowds.add(crowd);
            }
            return crowds;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
    public boolean isCrowdActive( Context context, String crowd ) {
        // The is_active value is passed as the string "1" to match the integer flag written by
        // this class.
        Cursor c = context.getContentResolver().query(NdmContract.CROWDS_URI,
                new String[] { "is_active" },
                "is_active" + " = ? AND "
                        + "address" + " = ?", 
                new String[] { "1", crowd }, null);
        
        if( c != null ) {
            try {
                // True as soon as at least one active row has the address. A null cursor gives
                // false.
                return c.getCount() > 0;
            } finally {
                c.close();
            }
        }
        return false;
    }

    public Cursor getActiveCrowdsCursor(Context context, String selection,
            String[] selectionargs, String sortOrder) {

        // The caller's selection is wrapped in parentheses, so an OR inside it cannot widen the
        // active-only filter.
        String selectionToUse = "is_active" + " = 1";
        if (!TextUtils.isEmpty(selection)) {
            selectionToUse = "(" + selectionToUse + ") AND (" + selection + ")";
        }

        return getCrowdsCursor(context, selectionToUse, selectionargs, CROWD_PROJECTION_ALL,
                sortOrder);
    }

    /**
     * Retrieves a {@link List} of crowd members belonging to a group with the given ID.
     * <p>
     * If the given crowd ID is less than 0, the method will return an empty list.
     *
     * @param context the context for querying the content provider
     * @param crowdId the crowd ID
     * @return the {@link List} of {@link CrowdMember} instances.
     */
    public List<CrowdMember> getCrowdMembers(Context context, long crowdId) {
        List<CrowdMember> crowdMembers = new ArrayList<CrowdMember>();

        Cursor cursor = null;
        try {
            // A negative crowd ID gives a null cursor, so the result is an empty list rather than
            // an error.
            cursor = getCrowdMembersCursor(context, crowdId, CROWD_MEMBERS_PROJECTION_ALL);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CrowdMember crowdMember = getCrowdMember(cursor);
                    crowdMembers.add(crowdMember);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return crowdMembers;
    }

    /**
     * Return cursor for the crowds matching the given selection
     *
     * @param context the context to use
     * @param selection the selection clause
     * @param selectionargs the selection arguments
     * @param projection the columns to return
     * @param sortBy the sort order
     * @return Cursor or null
     */
    public Cursor getCrowdsCursor(Context context, String selection, String[] selectionargs,
            String[] projection, String sortBy) {
        ContentResolver cr = context.getContentResolver();
        return cr.query(NdmContract.CROWDS_URI, projection, selection, selectionargs, sortBy);
    }

    /**
     * Insert crowd into database
     *
     * @param context the application context
     * @param crowd the crowd instance
     * @return the crowd ID inserted into database on success, and -1 if couldn't add crowd into
     *         database
     * @throws IllegalArgumentException if the crowd already has an ID or has no owner address
     */
    private long addCrowdInstance(Context context, Crowd crowd) {
        long crowdId = -1;

        crowdId = crowd.getId();
        // Only unsaved crowds (ID below 0) may be inserted. Any other ID throws at the end of this
        // method.
        if (crowdId < 0) {
            String crowdAddress = crowd.getAddress();
            // The owner address is required because it is stored with the row and Crowd.isOwner
            // calls equals on it.
            if (TextUtils.isEmpty(crowd.getOwnerAddress())) {
                throw new IllegalArgumentException("Crowd instance must have owner address.");
            }

            ContentValues values = new ContentValues();
            fillCrowdValues(values, crowd);
            OLog.v(TAG, "addCrowdInstance, inserting crowd [address: " + crowdAddress
                    + "] into database");
            Uri insertedUri = context.getContentResolver().insert(NdmContract.CROWDS_URI, values);
            if (insertedUri != null) {
                // The new row ID is taken from the last path segment of the returned URI.
                crowdId = ContentUris.parseId(insertedUri);
                OLog.v(TAG, "addCrowd, inserting into database with result = " + insertedUri);
            } else {
                crowdId = -1;
                OLog.w(TAG,
                        "addCrowd, failed to insert into database the crowd = " + crowdAddress);
            }

            // The ID is set only on success, so a failed insert leaves the crowd at -1 and it can
            // be retried.
            if( crowdId > -1 ) {
                crowd.setId(crowdId);
            }
        } else {
            throw new IllegalArgumentException("Crowd already exists. [ID:" + crowdId + "]");
        }

        return crowdId;
    }

    /**
     * Initialize an Crowd instance from cursor with CROWD_PROJECTION_ALL
     */
    private static Crowd getCrowd(Cursor c) {
        Crowd crowd;
        if (c != null) {
            int idIndex = CrowdProjectionIndexesEnum.Id.ordinal();
            int addressIndex = CrowdProjectionIndexesEnum.Address.ordinal();
            int aliasIndex = CrowdProjectionIndexesEnum.Alias.ordinal();
            int aliasNormalizedIndex = CrowdProjectionIndexesEnum.AliasNormalized.ordinal();
            int isActiveIndex = CrowdProjectionIndexesEnum.IsActive.ordinal();
            int ownerAddressIndex = CrowdProjectionIndexesEnum.OwnerAddress.ordinal();
            int versionIndex = CrowdProjectionIndexesEnum.Version.ordinal();
            int voiceNoteEnabledIndex = CrowdProjectionIndexesEnum.AutoVoiceNoteEnabled.ordinal();
            int isEnterpriseIndex = CrowdProjectionIndexesEnum.IsEnterprise.ordinal();
            int isExitRestrictedIndex = CrowdProjectionIndexesEnum.IsExitRestricted.ordinal();
            int isBroadcastIndex = CrowdProjectionIndexesEnum.IsBroadcast.ordinal();
            int isPttFeatureDisabledIndex = CrowdProjectionIndexesEnum.IsPttFeatureDisabled
                    .ordinal();

            long id = c.getLong(idIndex);
            crowd = new Crowd();
            crowd.setId(id);
            crowd.setAddress(c.getString(addressIndex));
            crowd.setOwnerAddress(c.getString(ownerAddressIndex));
            crowd.setAlias(c.getString(aliasIndex));
            crowd.setAliasNormalized(c.getString(aliasNormalizedIndex));
            // Any positive value counts as true for these flags. This class writes only 0 or 1.
            crowd.setActive(c.getInt(isActiveIndex) > 0);
            crowd.setAutoVoiceNoteEnabled(c.getInt(voiceNoteEnabledIndex));
            crowd.setEnterprise(c.getInt(isEnterpriseIndex) > 0);
            crowd.setExitRestricted(c.getInt(isExitRestrictedIndex) > 0);
            crowd.setBroadcast(c.getInt(isBroadcastIndex) > 0);
            crowd.setPttFeatureDisabled(c.getInt(isPttFeatureDisabledIndex) > 0);

            // Version may be null in DB we want to leave it as -1 in that case
            if (!c.isNull(versionIndex)) {
                crowd.setVersion(c.getInt(versionIndex));
            }
        } else {
            throw new IllegalArgumentException("Null instance: cursor");
        }
        return crowd;
    }

    private Cursor getCrowdMembersCursor(Context context, long crowdId, String[] projection) {
        Cursor cursor = null;

        // Negative IDs mark unsaved crowds. In that case the query is skipped and null is
        // returned.
        if (crowdId > -1) {
            String selection = "crowd_id" + "= ?";
            String[] selectionArgs = new String[] {
                    String.valueOf(crowdId),
            };

            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(NdmContract.CROWDS_MEMBER_URI,
                    projection, selection, selectionArgs, null);
        }

        return cursor;
    }

    /**
     * Retrieves a {@link CrowdMember} instance for the current cursor.
     *
     * @param cursor the cursor instance.
     * @return a {@link CrowdMember} instance with its ID and UFMI initialized.
     */
    private static CrowdMember getCrowdMember(Cursor cursor) {
        CrowdMember member = null;

        if (cursor != null) {
            int idIndex = CrowdMembersProjectionIndexesEnum.Id.ordinal();
            int addressIndex = CrowdMembersProjectionIndexesEnum.Address.ordinal();

            // Widened to Long before it is passed to setId.
            Long id = cursor.getLong(idIndex);

            member = new CrowdMember();
            member.setId(id);
            member.setAddress(cursor.getString(addressIndex));
        } else {
            throw new IllegalArgumentException("Null instance: cursor");
        }

        return member;
    }

    /**
     * Fill in all nullable fields values in {@link ContentValues} instance. The given object may be
     * reused
     *
     * @param values {@link ContentValues} instance to be fill
     * @param crowd the crowd content
     * @throws IllegalArgumentException if the {@link Crowd} instance is NULL
     */
    private static void fillCrowdValues(ContentValues values, Crowd crowd) {
        if (crowd == null) {
            throw new IllegalArgumentException("Null instance: crowd");
        } else {
            String crowdAddress = crowd.getAddress();
            String crowdAlias = crowd.getAlias();
            long crowdVersion = crowd.getVersion();
            String crowdOwnerUfmi = crowd.getOwnerAddress();
            int autoVoiceNoteEnabled = crowd.getAutoVoiceNoteEnabled();

            values.put("address", crowdAddress);
            values.put("owner_address", crowdOwnerUfmi);
            values.put("voice_note_enabled", autoVoiceNoteEnabled);

            // An empty alias is stored as NULL in both alias columns, so empty and missing aliases
            // look the same when read back.
            if (TextUtils.isEmpty(crowdAlias)) {
                values.putNull("alias");
                values.putNull("alias_normalized");
            } else {
                values.put("alias", crowdAlias);
                values.put("alias_normalized", crowd.getAliasNormalized());
            }

            // Versions of -1 or below are stored as NULL. getCrowd(Cursor) turns NULL back into
            // -1.
            if (crowdVersion > -1) {
                values.put("version", crowdVersion);
            } else {
                values.putNull("version");
            }

            values.put("is_active", crowd.isActive() ? Integer.valueOf(1) : Integer
                    .valueOf(0));
            values.put("is_enterprise",
                    crowd.isEnterprise() ? Integer.valueOf(1) : Integer
                    .valueOf(0));
            values.put("is_exit_restricted",
                    crowd.isExitRestricted() ? Integer.valueOf(1) : Integer
                    .valueOf(0));
            values.put("is_broadcast", crowd.isBroadcast() ? Integer
                    .valueOf(1) : Integer
                    .valueOf(0));
            values.put("is_ptt_feature_disabled", crowd.isPttFeatureDisabled() ?
                    Integer.valueOf(1) : Integer.valueOf(0));
        }
    }

    /**
     * Adds a list of participant address, UFMI, into database.
     * <p>
     * UFMI that are null or empty are removed from the list.
     *
     * @param context the context for querying the database
     * @param crowdId the crowd ID
     * @param participantAddressToAdd the set of UFMI belonging to the crowd
     * @return a {@link List} of {@link CrowdMember} instances inserted into database, or an
     *         empty list if no member UFMI was given
     * @throws CrowdOperationException thrown when the provided user (UFMI) could not be inserted
     *             into database
     * @throws IllegalArgumentException if the given crowd ID is less than 0
     */
    private List<CrowdMember> addCrowdMembers(Context context, long crowdId,
            ArrayList<String> participantAddressToAdd) throws CrowdOperationException {
        if (crowdId < 0) {
            throw new IllegalArgumentException("Invalid crowd. ID must be 0 or greater");
        }

        List<CrowdMember> insertedMembers = new ArrayList<CrowdMember>();
        if (participantAddressToAdd == null) {
            return insertedMembers;
        }

        // Removes every "" and null from the list in place. Result indexes below are matched
        // against this filtered list.
        participantAddressToAdd.removeAll(Arrays.asList(new String[] {
                "", null
        }));
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        for (String memberAddress : participantAddressToAdd) {
            ContentProviderOperation operation = ContentProviderOperation
                    .newInsert(NdmContract.CROWDS_MEMBER_URI)
                    .withValue("crowd_id",
                            Long.valueOf(crowdId))
                    .withValue("address",
                            memberAddress)
                    .build();
            operations.add(operation);
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Both batches use this fixed provider authority rather than the NdmContract URIs. The
            // inserts are sent to the provider as one batch.
            ContentProviderResult[] results = contentResolver.applyBatch(
                    "com.motorola.ptt.data.v2.com.motorola.ptt", operations);

            // Result i belongs to the i-th remaining address, because operations were built in
            // list order.
            for (int i = 0; i < results.length; i++) {
                ContentProviderResult result = results[i];
                long participantId = result.uri != null ? ContentUris.parseId(result.uri) : -1;

                // Any result without a usable row ID stops processing and throws. Members inserted
                // earlier in the same batch stay in the database.
                if (result.uri == null || participantId <= -1) {
                    throw new CrowdOperationException(
                            "Failed to insert into database user ["
                                    + participantAddressToAdd.get(i) + "] into group: " + crowdId);
                } else {
                    CrowdMember crowdMember = new CrowdMember();
                    crowdMember.setId(participantId);
                    crowdMember.setAddress(participantAddressToAdd.get(i));
                    insertedMembers.add(crowdMember);
                    OLog.v(TAG, "addCrowdMember, inserting into database with result = "
                            + result.uri);
                }
            }
        } catch (OperationApplicationException ex) {
            // The original exception is not passed on, only the message.
            throw new CrowdOperationException("Failed to insert users from database");
        } catch (RemoteException ex) {
            throw new CrowdOperationException("Failed to insert users from database");
        }

        return insertedMembers;
    }

    /**
     * Removes the given list of user, {@link CrowdMember} instance UFMI, from database.
     *
     * @param context the context for querying the database
     * @param crowdId the crowd ID
     * @param participantAddressToRemove the set of {@link CrowdMember} instance from the given
     *            crowd id.
     * @throws CrowdOperationException thrown if the given crowd participants could not be removed
     *             from database
     * @throws IllegalArgumentException if the given crowd id is less than 0
     */
    private void removeCrowdMembers(Context context, long crowdId,
            String... participantAddressToRemove) throws CrowdOperationException {
        if (crowdId < 0) {
            throw new IllegalArgumentException("Invalid crowd. ID must be 0 or greater");
        }

        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        // A null array is a no-op. An empty array sends an empty batch.
        if (participantAddressToRemove == null) {
            return;
        }

        for (String memberAddress : participantAddressToRemove) {
            // Deletes are limited by both address and crowd ID, so the same address in other
            // crowds is kept.
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(NdmContract.CROWDS_MEMBER_URI)
                    .withSelection(
                            "address" + "= ? AND "
                                    + "crowd_id" + "= ?",
                            new String[] {
                                    memberAddress,
                                    String.valueOf(crowdId)
                            }).build();
            operations.add(operation);
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.applyBatch("com.motorola.ptt.data.v2.com.motorola.ptt", operations);
        } catch (OperationApplicationException ex) {
            throw new CrowdOperationException("Failed to delete users from database");
        } catch (RemoteException ex) {
            throw new CrowdOperationException("Failed to delete users from database");
        }
    }

    /**
     * Indexes for {@link #CROWD_MEMBERS_PROJECTION_ALL}
     */
    private enum CrowdMembersProjectionIndexesEnum {
        Id,
        CrowdId,
        Address
    }

    /**
     * Ordinals are the column positions in CROWD_PROJECTION_ALL. The order must stay in step with
     * that array.
     */
    public static enum CrowdProjectionIndexesEnum {
        Id,
        Address,
        Alias,
        AliasNormalized,
        OwnerAddress,
        IsActive,
        Version,
        AutoVoiceNoteEnabled,
        IsEnterprise,
        IsExitRestricted,
        IsBroadcast,
        IsPttFeatureDisabled
    }
}
