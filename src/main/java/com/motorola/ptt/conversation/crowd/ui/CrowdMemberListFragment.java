/*
 * Shows a crowd's members in a searchable list that loads in pages. loadMembers sorts the full
 * list, keeps it in mAllCrowdMembers and gives the adapter the first page. When a scroll settles
 * near the end and no search is active, updatedMembers appends the next page. Each page triggers a
 * ProfileViewModel request for members without a profile name, and the results are written into
 * participants whose display name matches a profile's ufmi. Searches go through a
 * CrowdMemberSearch shared with the adapter and take effect on the search button, the keyboard
 * search action, or clearing the text.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.crowd.CrowdMemberComparator;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.ViewUtilsKt;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CrowdMemberListFragment extends Fragment {

    private ProfileViewModel mProfileViewModel;
    @NonNull
    private final CrowdMemberListAdapter mAdapter = new CrowdMemberListAdapter();
    /**
     * Last visible position that triggered paging; a later check pages only when the current last
     * visible row is at or past it.
     */
    private int lastVisiblePosition = 0;
    /**
     * Full sorted member list; stays null until loadMembers receives a non-empty list.
     */
    private List<CrowdCallParticipant> mAllCrowdMembers;
    /**
     * Created in loadMembers and shared with the adapter; the scroll and search handlers
     * dereference it, so loadMembers must run before the user scrolls or searches.
     */
    private CrowdMemberSearch crowdMemberSearch;
    private EditText searchEditText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crowd_member_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEditText = view.findViewById(R.id.search_edit_text);
        ImageView searchButton = view.findViewById(R.id.search_image_view);

        searchButton.setOnClickListener(v -> finishSearch());
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field applies the empty search text at once, without a button
                // press.
                if (s.toString().isEmpty()) {
                    finishSearch();
                }
            }
        });
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Consumes only the search action; any other IME action gets default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                finishSearch();
                return true;
            }
            return false;
        });

        RecyclerView recyclerView = view.findViewById(R.id.crowd_member_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        LinearLayoutManager myLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (myLayoutManager != null) {
                            int lastVisiblePos = myLayoutManager.findLastVisibleItemPosition();
                            // The check runs when the scroll state changes. Take a page size of 20
                            // with 40 rows shown: a last visible position of 20 gives 20 + 20 >
                            // 39, so the next page loads. It is skipped while a search is active.
                            if (lastVisiblePosition <= lastVisiblePos
                                    && crowdMemberSearch.isNotSearching()
                                    && (lastVisiblePos + ProfileUtils.getProfileRequestValue()) > mAdapter.getItemCount() - 1) {
                                lastVisiblePosition = lastVisiblePos;
                                updatedMembers();
                            }
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                }
        );
    }

    /**
     * Applies the field's current text to the shared search and redraws every row, since the
     * filtered list can change length, then hides the keyboard.
     */
    public void finishSearch() {
        crowdMemberSearch.setSearchText(searchEditText.getText().toString());
        mAdapter.notifyDataSetChanged();
        ViewUtilsKt.hideSoftInput(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        mProfileViewModel.getProfilesResult().observe(this, this::updateProfiles);

        // requestProfiles does nothing while the view model is null, so members loaded into the
        // adapter before onCreate get their profiles requested here.
        requestProfiles(mAdapter.getItems());
    }

    public void loadMembers(List<CrowdCallParticipant> members) {
        // Each load builds a new search object, replacing the earlier one in both the fragment and
        // the adapter.
        crowdMemberSearch = new CrowdMemberSearch(members);
        mAdapter.setCrowdMemberSearch(crowdMemberSearch);
        // An empty list leaves the adapter rows and mAllCrowdMembers as they were.
        if (!members.isEmpty()) {
            // Sorting happens in place, so the caller's list is reordered too; the sublists taken
            // below are views of it.
            Collections.sort(members, new CrowdMemberComparator());
            mAllCrowdMembers = members;
            // The page end counts from the adapter's current size, so a reload keeps at least as
            // many rows as were shown. With 30 rows, a page size of 20 and 100 members, the first
            // 50 are set.
            List<CrowdCallParticipant> membersSubList = members.subList(0, getToLastIndexScroll());
            mAdapter.setMembers(membersSubList);
            requestProfiles(membersSubList);
        }
    }

    /**
     * Exclusive end index of the next page: adapter row count plus page size, capped at the full
     * list size. For 40 rows, a page of 20 and 50 members it gives min(60, 50) = 50.
     */
    private int getToLastIndexScroll() {
        return Math.min(mAdapter.getItemCount() + ProfileUtils.getProfileRequestValue(), mAllCrowdMembers.size());
    }

    public void updatedMembers() {
        // Pages only while unshown members remain: with 50 members and 50 rows, 49 >= 50 fails and
        // nothing is added.
        if (mAllCrowdMembers.size() - 1 >= mAdapter.getItemCount()) {
            List<CrowdCallParticipant> membersSubList = mAllCrowdMembers.subList(mAdapter.getItemCount(), getToLastIndexScroll());
            mAdapter.addMembers(membersSubList);
            requestProfiles(membersSubList);
        }
    }

    /**
     * Requests members by address, but only those whose profile name is null or empty; an empty
     * request list is still sent.
     */
    private void requestProfiles(List<CrowdCallParticipant> crowdMembers) {
        if (mProfileViewModel != null) {
            List<Profile> profileList = new ArrayList<>();
            for (CrowdCallParticipant crowdMember : crowdMembers) {
                if (crowdMember.getProfileName() == null || crowdMember.getProfileName().isEmpty()) {
                    profileList.add(new Profile(crowdMember.getAddress()));
                }
            }
            mProfileViewModel.requestProfiles(new ArrayList<>(profileList));
        }
    }

    private void updateProfiles(List<Profile> profiles) {
        List<Profile> profilesCopy = new ArrayList<>(profiles);
        // Each shown row is compared with each profile; the first match with a non-empty name is
        // written into the participant, and only that row is redrawn. Rows come from the adapter's
        // filtered list, so during a search only matching rows are updated.
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            CrowdCallParticipant crowdMember = mAdapter.getItem(i);
            for (Profile profile : profilesCopy) {
                if (profile != null && crowdMember.getDisplayName().equals(profile.getUfmi())) {
                    if (profile.getName() != null && !profile.getName().isEmpty()) {
                        crowdMember.setProfileName(profile.getName());
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }
}
