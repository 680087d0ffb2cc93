/*
 * Backs the crowd member suggestion and selection lists. The list given to the constructor is kept
 * as the full source, while the adapter's own displayed list starts empty. The filter from
 * getFilter fills the displayed list with contacts whose name or PTT number contains the typed
 * text and asks the activity for their profiles. In selection mode each row shows a delete icon
 * tagged with its position, and tapping it removes the contact from both the activity and this
 * adapter. Rows reuse their child views through a ViewCache kept as the row tag.
 */
package com.motorola.ptt.crowd.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.ptt.CrowdManagementActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CrowdCallAdapter extends ArrayAdapter<CrowdMemberContact> {

    /**
     * Mode passed to the constructor: suggestion rows hide the delete icon and are not focusable;
     * selection rows show it and are focusable.
     */
    public final static int ACTION_SUGGESTION = 0;
    public final static int ACTION_SELECTION = 1;

    private final CrowdManagementActivity mCrowdCallActivity;
    /**
     * Full list that the filter searches and contains checks; it is separate from the list the
     * adapter displays.
     */
    private final List<CrowdMemberContact> mAllResultContacts;
    private final LayoutInflater mInflater;

    private final int mAction;

    private final View.OnClickListener mDeleteContactListener;

    private Filter mCustomFilter;

    public CrowdCallAdapter(CrowdManagementActivity activity, List<CrowdMemberContact> customContacts, int action) {
        // The base adapter gets a new empty list, so no rows appear until the filter publishes
        // results or items are added.
        super(activity, R.layout.crowd_suggestion_contact, new ArrayList<CrowdMemberContact>());

        mCrowdCallActivity = activity;
        mAllResultContacts = customContacts;
        mAction = action;

        mInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mDeleteContactListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon's tag is the position set in getView and reset on every bind, since
                // rows are recycled; toString and then parseInt turn the boxed Integer back into
                // an int.
                int contactPosition = Integer.parseInt(v.getTag().toString());
                CrowdMemberContact crowdMemberContact = getItem(contactPosition);

                // The activity is told first, then the row is removed from the displayed list and
                // the list refreshed.
                mCrowdCallActivity.removeContact(crowdMemberContact);
                remove(crowdMemberContact);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewCache viewCache;

        // New rows look up their child views once and cache them; recycled rows read the cache
        // back from the tag. The delete listener is attached only in selection mode.
        if (view == null) {
            view = mInflater.inflate(R.layout.crowd_suggestion_contact, parent, false);
            TextView contactName = (TextView) view.findViewById(R.id.title);
            TextView pttId = (TextView) view.findViewById(R.id.subtitle);
            PttContactBadge suggestionPhoto = (PttContactBadge) view.findViewById(R.id.suggestion_photo);
            ImageView contactDelete = (ImageView) view.findViewById(R.id.contact_delete);

            if(mAction == ACTION_SELECTION) {
                contactDelete.setOnClickListener(mDeleteContactListener);
            }

            viewCache = new ViewCache(contactName, pttId, suggestionPhoto, contactDelete);
            view.setTag(viewCache);
        } else {
            viewCache = (ViewCache) view.getTag();
        }

        TextView contactName = viewCache.title;
        TextView pttId = viewCache.subtitle;
        PttContactBadge suggestionPhoto = viewCache.suggestionPhoto;
        ImageView contactDelete = viewCache.contactDelete;

        CrowdMemberContact customContact = getItem(position);

        if (customContact != null) {
            String crowdCallContactName = customContact.getName();
            String crowdCallContactId = customContact.getPttNumber();

            // Shows just the PTT number and hides the second line when the name is null, empty or
            // the number itself, e.g. name "5551234" with number "5551234" gives one line.
            if (crowdCallContactName == null || crowdCallContactName.isEmpty() || crowdCallContactName.equals(crowdCallContactId)) {
                contactName.setText(crowdCallContactId);
                pttId.setVisibility(View.GONE);
            } else {
                contactName.setText(crowdCallContactName);
                pttId.setText(crowdCallContactId);
                pttId.setVisibility(View.VISIBLE);
            }

            // The photo is loaded from a profile built from the contact's number and name, and the
            // badge is assigned the number.
            Profile profile = new Profile(customContact.getPttNumber(), customContact.getName());
            ProfileUtils.loadImage(profile, suggestionPhoto);
            suggestionPhoto.assignContact(null, crowdCallContactId);
        }

        if(mAction == ACTION_SELECTION) {
            contactDelete.setVisibility(View.VISIBLE);
            // Position stored for mDeleteContactListener to read back.
            contactDelete.setTag(position);
            view.setFocusable(true);
        } else {
            contactDelete.setVisibility(View.GONE);
            view.setFocusable(false);
        }

        return view;
    }

    /**
     * Created on first use and then reused for every request.
     */
    @Override
    public Filter getFilter() {
        if (mCustomFilter == null) {
            mCustomFilter = new ArrayFilter();
        }
        return mCustomFilter;
    }

    /**
     * Checks the full source list using equals, so both name and number must match; the filtered
     * rows are not consulted.
     */
    public boolean contains(CrowdMemberContact item) {
        return mAllResultContacts.contains(item);
    }

    private class ArrayFilter extends Filter {

        /**
         * Runs on the filter's worker thread; it only reads mAllResultContacts and builds a new
         * list without touching the adapter.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults filterResults = new FilterResults();

            // A null or blank prefix gives null values and a count of zero, which leaves the list
            // empty in publishResults.
            if (prefix != null && prefix.toString().trim().length() != 0) {

                // The prefix is trimmed, normalized and lowercased, while each name is lowercased
                // then normalized and the number is matched as is; for " Jo " the search text is
                // "jo", which matches "John" or any name containing "jo", and typing "12" matches
                // the number "5121".
                String prefixString = StringUtils.getNormalizedString(prefix.toString().trim()).toLowerCase();

                List<CrowdMemberContact> filterList = new ArrayList<CrowdMemberContact>(
                    mAllResultContacts.size());

                for (CrowdMemberContact crowdMemberContact : mAllResultContacts) {

                    // A null name is treated as empty, so only the number can match.
                    String name = crowdMemberContact.getName() != null ? crowdMemberContact.getName() : "";
                    String pttId = crowdMemberContact.getPttNumber();

                    // match the prefix against the normalized name or the PTT number of the contact
                    if (StringUtils.getNormalizedString(name.toLowerCase()).contains(prefixString) || pttId.contains(prefixString)) {
                        filterList.add(crowdMemberContact);
                    }
                }
                filterResults.values = filterList;
                filterResults.count = filterList.size();
            } else {
                // no prefix, no results
                filterResults.values = null;
                filterResults.count = 0;
            }
            return filterResults;
        }

        /**
         * Runs on the UI thread and replaces the displayed rows with the list of matches.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            clear();

            if (results.values != null) {
                ArrayList<CrowdMemberContact> filterList = (ArrayList<CrowdMemberContact>) results.values;
                List<Profile> profilesToRequest = new ArrayList<Profile>();

                addAll(filterList);

                // Profiles are requested for every match, each built from the number alone.
                for (int i = 0; i < filterList.size(); i++) {
                    Profile profile = new Profile(filterList.get(i).getPttNumber());
                    profilesToRequest.add(profile);
                }
                mCrowdCallActivity.requestProfiles(profilesToRequest);
            }

            // A non-empty result refreshes the rows; an empty one marks the data as invalid.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Holds a row's child views so getView doesn't search the layout on each bind.
     */
    static class ViewCache {

        public final TextView title;
        public final TextView subtitle;
        public final PttContactBadge suggestionPhoto;
        public final ImageView contactDelete;

        public ViewCache(TextView title, TextView subtitle, PttContactBadge suggestionPhoto, ImageView contactDelete) {
            this.title = title;
            this.subtitle = subtitle;
            this.suggestionPhoto = suggestionPhoto;
            this.contactDelete = contactDelete;
        }
    }
}
