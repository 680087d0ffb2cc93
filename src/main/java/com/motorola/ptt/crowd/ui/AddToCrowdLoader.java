/*
 * Builds the picker's entries from the active crowds in CrowdDAO. Each entry is marked with
 * ownership, with whether the target address is already a member and with whether the member limit
 * is reached. Only crowds whose owner address equals this user's dispatch ID get their member list
 * queried; all others keep false for both flags.
 */
package com.motorola.ptt.crowd.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.ui.CrowdListLoader;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class AddToCrowdLoader extends CrowdListLoader {

        private final String mAddressToAdd;
        /**
         * Read once when the loader is created, so this loader does not see later changes to the
         * limit.
         */
        private final int mMaxMembers;

        public AddToCrowdLoader(Context context, String addressToAdd) {
            super(context);

            mAddressToAdd = addressToAdd;
            mMaxMembers = CrowdManager.getInstance().getMaxCrowdMembers();
        }

        @Override
        protected List<Entry> loadCrowds() {
            CrowdDAO crowdDao = new CrowdDAO();
            List<Crowd> crowds = crowdDao.getActiveCrowds(getContext());
            List<Entry> entries = new ArrayList<Entry>(crowds.size());

            // With no active crowds the empty list is returned without reading the dispatch ID.
            if (crowds.isEmpty()) {
                return entries;
            }

            String dispatchId = MainApp.getInstance().ipDispatch.getDispatchId();

            ListIterator<Crowd> iterator = crowds.listIterator();

            // Cancellation stops the loop early, and the entries built so far are returned.
            while (iterator.hasNext() && !isLoadInBackgroundCanceled()) {
                Crowd crowd = iterator.next();

                boolean isOwner = dispatchId.equals(crowd.getOwnerAddress());

                boolean alreadyMember = false, limitReached = false;
                CrowdDAO dao;
                List<CrowdMember> crowdMembers;
                // Member lookups are skipped for crowds the user doesn't own; canAdd is false for
                // those entries whatever the other flags are.
                if (isOwner) {
                    dao = new CrowdDAO();
                    crowdMembers = dao.getCrowdMembers(getContext(), crowd.getId());

                    for (CrowdMember crowdMember : crowdMembers) {
                        if (crowdMember.getAddress().equals(mAddressToAdd)) {
                            alreadyMember = true;
                            break;
                        }
                    }

                    // Counts as full only when the member count equals the maximum, e.g. 30
                    // members against a limit of 30.
                    limitReached = crowdMembers.size() == mMaxMembers;
                }

                entries.add(new AddToCrowdEntry(crowd.getAlias(), crowd.getAddress(), isOwner, alreadyMember, limitReached, crowd.isEnterprise(), crowd.isBroadcast(), crowd.isExitRestricted(), crowd.isPttFeatureDisabled()));
            }

            return entries;
        }


    }
