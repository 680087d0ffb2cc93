/*
 * A contact badge that draws its image as a circle and chooses what a click opens from the address
 * it was given. The image setters turn each incoming bitmap into a circular RoundedBitmapDrawable,
 * and onDraw paints only that drawable inside the padding. assignContact stores the address and
 * binds the badge by URI, by phone lookup, or as a crowd. onClick later reads that stored address
 * to open a crowd conversation, the platform quick-contact flow, or the app's own show or edit
 * contact screen, and then calls the optional post-click listener.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.contacts.view.EditContactActivity;
import com.motorola.ptt.contacts.view.ShowContactActivity;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

public final class PttContactBadge extends QuickContactBadge {

    private static final String TAG = "PttContactBadge";

    /**
     * Address from the last assignContact call; onClick reads it to choose its action.
     */
    private String mAddress = null;

    /**
     * While false, setPressed ignores every change, so the badge never shows a pressed state of
     * its own.
     */
    private boolean mDontPressWithParent = false;
    /**
     * Built by setRoundedBitmap; onDraw draws nothing until an image setter has supplied a bitmap.
     */
    private RoundedBitmapDrawable mRoundedBitmapDrawable;
    private OnPostClickListener mOnPostClickEvent;
    /**
     * Only stored and returned by this class; callers set and read it.
     */
    private boolean mIsPhotoLoad;

    /**
     * Called at the end of every onClick, whichever branch ran, including when contacts permission
     * is missing.
     */
    public interface OnPostClickListener {
        void onPostClick();
    }

    public PttContactBadge(Context context) {
        super(context);
    }

    public PttContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public PttContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPostClickEvent(OnPostClickListener onPostClick) {
        mOnPostClickEvent = onPostClick;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Drawables that are not BitmapDrawables are dropped and the previous circular image
        // stays, because the superclass setter is never called.
        if (drawable instanceof BitmapDrawable) {
            // Convert the drawable to a rounded bitmap drawable.
            setRoundedBitmap(((BitmapDrawable) drawable).getBitmap());
        }
    }

    @Override
    public void setImageResource(int resId) {
        setRoundedBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    private void setRoundedBitmap(Bitmap bitmap) {
        mRoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(),
                bitmap);
        // setCircular uses half the smaller side as the corner radius, so a non-square bitmap is
        // cropped to a circle.
        mRoundedBitmapDrawable.setCircular(true);
        mRoundedBitmapDrawable.setAntiAlias(true);
        // Repaints so onDraw picks up the new drawable.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only the circular drawable is painted.
        if (mRoundedBitmapDrawable != null) {
            // Bounds are recomputed on every draw so they follow size and padding changes; for
            // example, a 48x48 view with 4 px padding on every side gives the rect (4, 4, 44, 44).
            mRoundedBitmapDrawable.setBounds(getPaddingStart(),
                    getPaddingTop(), getWidth() - getPaddingEnd(),
                    getHeight() - getPaddingBottom());
            mRoundedBitmapDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (mRoundedBitmapDrawable != null) {
            mRoundedBitmapDrawable.setAlpha(alpha);
        }
        invalidate();
    }

    @Override
    public void setAlpha(float alpha) {
        if (mRoundedBitmapDrawable != null) {
            // Scales 0..1 to 0..255 and truncates, so 0.5 becomes 127; the view's own alpha is
            // left unchanged because super is not called.
            mRoundedBitmapDrawable.setAlpha((int) (alpha * 255f));
        }
        invalidate();
    }

    public void setDontPressWithParent(boolean dontPressWithParent) {
        mDontPressWithParent = dontPressWithParent;
    }

    @Override
    public void setPressed(boolean pressed) {
        if (!mDontPressWithParent) {
            return;
        }

        // A press is skipped while the parent is pressed, so the badge does not light up along
        // with a pressed row, but a release still goes through so a pressed badge can clear.
        // getParent is cast to View.
        if (pressed && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }

    @Deprecated
    public void assignCrowdGroupFromAddress(String crowdAddress) {
        // Same as assignContact with no contact URI.
        assignContact(null, crowdAddress);
    }

    public void assignContact(Uri contactUri, String address) {
        mAddress = address;
        // Crowd addresses get the group icon and no contact URI, so clicks reach the crowd branch
        // of onClick. Invalid addresses only disable the badge. All other types bind by URI when
        // one is given, otherwise by looking up the address as a phone number.
        switch (PttUtils.getAddressType(address)) {
            case Crowd:
                Glide.with(getContext()).load(R.drawable.ic_menu_group_call).into(this);
                setEnabled(true); // Enable crowd contact clicks
                // Disable contacts clicks
                assignContactUri(null);
                break;
            case Invalid:
                setEnabled(false);
                break;
            default: {
                if (contactUri != null) {
                    assignContactUri(contactUri);
                } else {
                    assignContactFromPhone(address, true, new Bundle());
                }
                setEnabled(true);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The crowd case is checked first and does not need contacts permission.
        if (PttUtils.getAddressType(mAddress) == AddressType.Crowd) {
            Intent conversationActivity = new Intent(MainApp.getInstance().getApplicationContext(),
                    ConversationActivity.class);
            conversationActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            conversationActivity.putExtra("address", mAddress);
            conversationActivity.putExtra("show_member_list_crowd", true);
            v.getContext().startActivity(conversationActivity);
        } else if (PermissionManager.hasContactsPermissions(v.getContext())) {
            DispatchCall.State callstate = PttUtils.getCallState(mAddress);
            // While a call to this address is connecting or talking, a click only triggers the
            // post-click listener.
            if (callstate != DispatchCall.State.CONNECTING && callstate != DispatchCall.State.TALKING) {
                // With a contacts app available, the superclass quick-contact handling runs;
                // otherwise the app opens its own screens.
                if (ContactUtils.hasContactApplication()) {
                    super.onClick(v);
                } else {
                    // -1 means no contact was found; a null address skips the lookup and leads to
                    // the edit screen.
                    long contactIdFromUfmi = mAddress != null
                            ? ContactUtils
                            .getContactIdFromUfmi(MainApp.getInstance(), mAddress) : -1L;
                    boolean hasContactById = contactIdFromUfmi != -1L;
                    if (hasContactById) {
                        AnalyticsWrapper.logShowContactOpenedAction(
                                AnalyticsWrapper.ShowContactOpenedAction.CONTACT_BADGE);
                        Intent showContactActivity = new Intent(
                                MainApp.getInstance().getApplicationContext(),
                                ShowContactActivity.class);
                        showContactActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        showContactActivity.putExtra("address", mAddress);
                        v.getContext().startActivity(showContactActivity);
                    } else {
                        AnalyticsWrapper.logEditContactOpenedAction(
                                AnalyticsWrapper.EditContactOpenedAction.CONTACT_BADGE);
                        Intent editContactActivity = new Intent(
                                MainApp.getInstance().getApplicationContext(),
                                EditContactActivity.class);
                        editContactActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // With no address, the edit screen opens without the address extra.
                        if (mAddress != null) {
                            editContactActivity.putExtra("address",
                                    mAddress);
                        }
                        v.getContext().startActivity(editContactActivity);
                    }
                }
            }

        } else {
            OLog.v(TAG, "Contact permission has not been granted to PttContactBadge");
        }

        if (mOnPostClickEvent != null) {
            mOnPostClickEvent.onPostClick();
        }
    }

    /**
     * Returns only the value last given to setPhotoLoad, false by default.
     */
    public boolean isPhotoLoad() {
        return mIsPhotoLoad;
    }

    public void setPhotoLoad(boolean photoLoad) {
        mIsPhotoLoad = photoLoad;
    }
}
