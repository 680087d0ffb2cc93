/*
 * Shows the talkgroup list by giving the shared list fragment a TalkgroupListLoader. It sets up
 * the empty state so its button repeats the floating action button's action and label. A long
 * press builds a context menu titled with the entry's name. Choosing an item looks the entry up
 * again by adapter position and then views, edits, calls or deletes it. Deleting asks for
 * confirmation first, then removes the entry's lookup URI through the content resolver on a
 * separate thread.
 */
package com.motorola.ptt.entry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.TalkgroupListLoader;
import com.motorola.ptt.util.PttUtils;

import java.util.List;
import java.util.Objects;

/**
 * A list fragment showing the talkgroups.
 */
public final class TalkgroupListFragment extends AbstractContactListFragment {

  @Override
  public void onViewCreated(
      @NonNull final View view, @Nullable final Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    mEmptyImage.setImageResource(R.drawable.ic_empty_screen_group);
    // The app name is formatted into the help text resource.
    mEmptyTextTitle.setText(getString(R.string.noTalkgroupsHelpText, getString(R.string.app_name)));

    mEmptyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        onFloatingActionButtonClicked();
      }
    });

    // The label comes from the same string id that describes the floating action button, so the
    // two always match.
    mEmptyButton.setText(getFloatingActionButtonDescription());
  }

  @NonNull
  @Override
  protected Loader<List<Entry>> getNewLoader() {
    return new TalkgroupListLoader(getContext());
  }

  @Override
  public void onCreateContextMenu(
      final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

    super.onCreateContextMenu(menu, v, menuInfo);

    // The cast assumes the menu was opened from an AdapterView. Its position indexes
    // mEntryListAdapter.
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    if ((getActivity()) != null) {
      getActivity().getMenuInflater().inflate(R.menu.group_list_context_menu, menu);
    }

    getListView().setOnTouchListener(null);
    menu.setHeaderTitle(((Entry) mEntryListAdapter.getItem(info.position)).getDisplayName());
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {

    final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // The same position used to title the menu selects the entry here, so the action applies to
    // the row that was long-pressed.
    final Entry targetEntry = (Entry) mEntryListAdapter.getItem(menuInfo.position);
    final String address = targetEntry.getAddress();
    final Uri targetUri = targetEntry.getLookupUri();
    boolean handled;

    // Only the four talkgroup items count as handled. Any other id returns false, so the selection
    // is left to other handlers.
    switch (item.getItemId()) {
      case R.id.menu_view_group:
        this.startActivity(new Intent(Intent.ACTION_VIEW, targetUri));
        handled = true;
        break;
      case R.id.menu_edit_group:
        this.startActivity(new Intent(Intent.ACTION_EDIT, targetUri));
        handled = true;
        break;
      case R.id.menu_talk_group_call:
        PttUtils.openConversation(getActivity(), address);
        handled = true;
        break;
      case R.id.menu_delete_group:
        deleteTalkGroup(targetUri);
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    return handled;
  }

  private void deleteTalkGroup(final Uri targetUri) {

    // requireNonNull throws if the fragment is no longer attached when delete is chosen.
    final Context activityContext = Objects.requireNonNull(getActivity());

    new AlertDialog.Builder(activityContext)
        .setTitle(R.string.group_delete)
        .setMessage(R.string.talkgroup_delete_confirm)
        .setNegativeButton(R.string.cancel_label, null)
        .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // The delete runs on a new thread, off the UI thread. It holds the application context
            // rather than the activity, because the thread may outlast the screen.
            final Context appContext = Objects.requireNonNull(getActivity()).getApplicationContext();
            new Thread(new Runnable() {
              @Override
              public void run() {
                appContext.getContentResolver().delete(targetUri, null, null);
              }
            }).start();
          }
        })
        .create()
        .show();
  }

  @Override
  public void onResume() {

    super.onResume();
    // getActivity can be null during lifecycle changes, so the title is set only when it is
    // present.
    final Activity activity = getActivity();
    if (activity != null) {
      activity.setTitle(R.string.menu_talkgroup);
    }
  }

  @Override
  public int getFloatingActionButtonDescription() {
    // This id labels both the floating action button and the empty-state button.
    return R.string.add_talkgroup;
  }

  @Override
  public int getFloatingActionButtonIcon() {
    return R.drawable.ic_menu_add;
  }
}
