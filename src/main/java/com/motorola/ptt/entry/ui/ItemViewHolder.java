/*
 * Binds one Entry to a list row: a title, an optional subtitle, a photo and two badges. The
 * constructor looks up the child views once and fixes whether the photo is clickable. That flag
 * later decides whether bind attaches the entry's contact to the photo. bind picks the row's text
 * and image from the entry's name, its address, and whether that address is a crowd address.
 */
package com.motorola.ptt.entry.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.motorola.ptt.R;
import com.motorola.ptt.entry.ContactEntry;
import com.motorola.ptt.entry.CrowdEntry;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtilsKt;

public final class ItemViewHolder extends NamedItemViewHolder<Entry> {

  private final TextView mTitle;

  private final TextView mSubtitle;

  private final TextView mNewBadge;

  private final PttContactBadge mPhoto;
  private final ImageView mGroupEnterprise;

  public ItemViewHolder(@NonNull final View itemView, final ViewGroup parent, boolean contactClickable) {
    super(itemView, parent);

    mTitle = itemView.findViewById(R.id.title);
    mSubtitle = itemView.findViewById(R.id.subtitle);
    mNewBadge = itemView.findViewById(R.id.new_contact_badge);
    mPhoto = itemView.findViewById(R.id.photo);
    mGroupEnterprise = itemView.findViewById(R.id.group_enterprise_badge);
    mPhoto.setClickable(contactClickable);
  }

  @Override
  public void bind(final Entry item) {

    final String address = item.getAddress();
    final boolean isValidCrowdAddress = PttUtils.isValidCrowdAddress(address);

    // The clickability set from the constructor's flag is reused here, so only clickable photos
    // get a contact assigned.
    if (mPhoto.isClickable()) {
      mPhoto.assignContact(item.getLookupUri(), item.getAddress());
    }

    // Only crowd entries show the enterprise badge and only contact entries show the new badge.
    // Both start hidden so a recycled row does not keep the earlier visibility.
    mGroupEnterprise.setVisibility(View.GONE);
    mNewBadge.setVisibility(View.GONE);
    if (item instanceof CrowdEntry) {
      final CrowdEntry crowd = (CrowdEntry) item;
      mGroupEnterprise.setVisibility(ViewUtilsKt.toVisibility(crowd.isEnterprise()));
    }

    if (item instanceof ContactEntry) {
      final ContactEntry contact = (ContactEntry) item;
      mNewBadge.setVisibility(contact.isNew() ? View.VISIBLE : View.GONE);
    }

    // An entry with no name, or an empty one, shows its address as the title and hides the
    // subtitle. Its image comes from a Profile built from the address alone.
    String name = item.getName();
    if(TextUtils.isEmpty(name)) {
      mTitle.setText(address);
      mSubtitle.setVisibility(View.GONE);

      final Profile profile = new Profile(address);
      ProfileUtils.loadImage(profile, mPhoto);
    } else {
      mTitle.setText(name);
      // A named entry with a non-crowd address shows that address as its subtitle and loads a
      // profile image from both name and address. A named crowd address hides the subtitle and
      // shows the fixed group-call icon through Glide.
      if(!isValidCrowdAddress){
        mSubtitle.setText(address);
        mSubtitle.setVisibility(View.VISIBLE);

        final Profile profile = new Profile(address, name);
        ProfileUtils.loadImage(profile, mPhoto);
      } else {
        mSubtitle.setVisibility(View.GONE);

        Glide.with(itemView).load(R.drawable.ic_menu_group_call).into(mPhoto);
      }
    }
  }
}
