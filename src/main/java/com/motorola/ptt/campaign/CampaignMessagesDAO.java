/*
 * Stores campaign IDs through the content provider at NdmContract.CAMPAIGN_URI, so that each
 * non-empty ID is kept once and can be checked or wiped. addCampaign calls hasCampaign before it
 * inserts, which keeps duplicates out, and deleteAllCampaigns removes every row in one call.
 */
package com.motorola.ptt.campaign;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

public final class CampaignMessagesDAO {

    private static final String TAG = CampaignMessagesDAO.class.getSimpleName();

    /**
     * Only the row count of the query is read, so these columns are fetched but never looked at.
     */
    private static final String[] CAMPAIGN_PROJECTION_ALL = { "_id",
            "campaign_id" };

    public void addCampaign(Context context, String campaignId) {
        // Null and empty IDs are rejected with an exception here, while hasCampaign simply answers
        // false for them.
        if (TextUtils.isEmpty(campaignId)) {
            throw new IllegalArgumentException("Campaign ID is invalid.");
        }

        // The duplicate check is a separate query run before the insert; a repeated ID is logged
        // and ignored rather than thrown.
        if (hasCampaign(context, campaignId)) {
            OLog.w(TAG, "Campaign ID [" + campaignId + "] already exists.");
            return;
        }

        OLog.v(TAG, "addCampaign, adding a new Campaign message [campaignId: " + campaignId
                + "] into database");

        ContentValues values = new ContentValues();
        values.put("campaign_id", campaignId);
        context.getContentResolver().insert(NdmContract.CAMPAIGN_URI, values);
    }

    public void deleteAllCampaigns(Context context) {
        // A null selection with null arguments deletes every campaign row.
        context.getContentResolver().delete(NdmContract.CAMPAIGN_URI, null, null);
    }

    public boolean hasCampaign(Context context, String campaignId) {
        boolean hasCampaign = false;

        if (!TextUtils.isEmpty(campaignId)) {
            Cursor cursor = context
                    .getContentResolver()
                    .query(NdmContract.CAMPAIGN_URI,
                            CAMPAIGN_PROJECTION_ALL,
                            "campaign_id = ?",
                            new String[] { campaignId },
                            null);

            try {
                // Any matching row counts as present, and a null cursor is treated as no match.
                if (cursor != null && cursor.getCount() != 0) {
                    hasCampaign = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return hasCampaign;
    }

}
