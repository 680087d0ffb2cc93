/*
 * Shows an image message inside a transfer bubble. On bind it picks the file to show: incoming
 * images that are not yet Received use the downloaded thumbnail, which is blurred; everything else
 * uses the full file. It reads only the image bounds to size the view at a fixed height with a
 * width kept between a minimum dimension and the screen width. Glide then loads the bitmap into
 * that box. When the media is invalid or its file is absent, a static placeholder or failure
 * drawable is shown instead. The three dialog overrides supply image-specific strings to the
 * shared transfer dialogs.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.ui.glide.transformation.BlurTransformation;
import com.motorola.ptt.util.contactLoad.Contact;

import java.io.File;

public final class ImageBubbleView extends TransferBubbleView {

    /**
     * Found in onContentCreated, so it must run before bind touches it; clicks are disabled so
     * taps fall through to the bubble.
     */
    private ImageView mImage;

    public ImageBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public ImageBubbleView(Context context) {
        super(context);
    }

    public ImageBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();

        mImage = findViewById(R.id.image);
        mImage.setClickable(false);
        mImage.setLongClickable(false);
    }

    @Override
    protected Uri getMediaPath() {
        // The thumbnail URI is used only for an incoming image that has not been Received and has
        // a thumbnail path; otherwise the inherited path is used.
        if (mIsOutgoing || mStatus == EventStatus.Status.Received
                || mMedia.getThumbnailPath() == null) {
            return super.getMediaPath();
        } else {
            return Uri.fromFile(new File(mMedia.getThumbnailPath()));
        }
    }

    @Override
    protected boolean isValid() {
        // Both the status check and the file check must pass before bind tries to decode and load
        // a bitmap.
        return super.isValid() && fileExists();
    }

    @Override
    public void bind(ConversationAdapterData viewData, ConversationListItem listItem,
            Contact contact, RecordingInfo recording) {
        super.bind(viewData, listItem, contact, recording);

        Resources res = getResources();
        final float imgHeight = res.getDimension(R.dimen.media_height);
        // Same rule as getMediaPath, so the path decoded here matches the URI the base class uses.
        final boolean isThumbnail = !mIsOutgoing && mStatus != EventStatus.Status.Received;

        // Stays 1 when invalid, so the fallback drawable gets a square box of imgHeight by
        // imgHeight.
        float scale = 1f;
        if (isValid()) {
            String localPath = isThumbnail ? mMedia.getThumbnailPath() : mMedia.getPath();

            RequestBuilder<Bitmap> request = Glide.with(getContext()).asBitmap().load(localPath);
            RequestOptions requestOptions =
                    new RequestOptions().placeholder(R.drawable.img_placeholder);

            if (isThumbnail) {
                requestOptions = requestOptions.transform(new BlurTransformation());
            }

            // inJustDecodeBounds fills only outWidth and outHeight and allocates no pixels, so the
            // aspect ratio is read cheaply.
            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            bitmapFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, bitmapFactoryOptions);

            final float minImageWidth = res.getDimension(R.dimen.media_min_width);
            final float maxImageWidth = getResources().getDisplayMetrics().widthPixels;
            // Aspect ratio times the fixed height gives the width, e.g. a 1200x800 image with
            // imgHeight 200 gives scale 1.5 and targetWidth 300.
            scale = (float) bitmapFactoryOptions.outWidth / (float) bitmapFactoryOptions.outHeight;
            int targetWidth = (int) (scale * imgHeight);
            // Narrow images are widened to the minimum, e.g. 400x800 at height 200 gives 100; with
            // a 240 minimum, scale becomes 1.2 and width 240, and CENTER_CROP trims the excess
            // height.
            if (targetWidth <= minImageWidth) {
                scale = minImageWidth / imgHeight;
                targetWidth = (int) (scale * imgHeight);
            } else if (targetWidth > maxImageWidth) {
                targetWidth = (int) maxImageWidth;
            }

            mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            requestOptions = requestOptions.override(targetWidth, (int) imgHeight);
            request.apply(requestOptions).into(mImage);
        } else {
            mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int imageId = isThumbnail ? R.drawable.img_placeholder : R.drawable.img_fail;
            mImage.setImageResource(imageId);
        }

        // Outgoing bubbles keep their default time color.
        if (!mIsOutgoing) { // From other sender
            mTime.setTextColor(getColor(R.color.bubble_theme_time_color));
        }

        // Precedence groups this as (crowd present and Sent or Delivered) or incoming; either case
        // gets the bubble margin on the time label.
        if (mCrowd != null && (mStatus == EventStatus.Status.Sent
                || mStatus == EventStatus.Status.Delivered)
                || !mIsOutgoing) {
            ConstraintLayout.LayoutParams lp = getParams(mTime.getLayoutParams());
            lp.rightMargin = res.getDimensionPixelSize(R.dimen.bubble_margin);
            mTime.setLayoutParams(lp);
        }

        ConstraintLayout.LayoutParams imgParams = getParams(mImage.getLayoutParams());
        imgParams.width = (int) (scale * imgHeight);
        mImage.setLayoutParams(imgParams);
    }

    /**
     * Casts without checking, so it relies on the view sitting directly inside a ConstraintLayout;
     * any other parent makes this throw ClassCastException.
     */
    public ConstraintLayout.LayoutParams getParams(ViewGroup.LayoutParams params) {
        return (ConstraintLayout.LayoutParams) params;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_image;
    }

    @Override
    protected void showInternetWarningDialog() {
        super.showInternetWarningDialog(R.string.network_not_available_download_image);
    }

    @Override
    protected void showDeletedDialog() {
        super.showDeletedDialog(R.string.image_file_deleted_title,
                R.string.image_file_deleted_open);
    }

    @Override
    protected void showInsufficientStorageDialog() {
        super.showInsufficientStorageDialog(R.string.insufficient_storage_to_save_image);
    }

}
