/*
 * Loads, resizes, rotates, blurs, compresses and stores bitmaps for the app's media. The private
 * ImageQuality helper reads a "WIDTHxHEIGHT@QUALITY" preference: getBitmapFromUri uses its size as
 * the decode bound and storeImage uses its quality for JPEG output. fileToBitmap chains the steps
 * in order: decode a file, rotate it by its EXIF orientation (getImageOrientation, rotateImage),
 * optionally write it with storeImage, then optionally shrink the written file in place with
 * compressImage, which picks a sample size through calculateInSampleSize. The remaining helpers
 * create temp files, build shareable URIs, render drawables and download images.
 */
package com.motorola.ptt.media.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public final class ImageUtils extends MediaUtils {

    /**
     * The format is width x height @ JPEG quality, so ImageQuality parses this default into 1920,
     * 1080 and 60, the same values as its fallback constants below.
     */
    public static final String DEFAULT_IMAGE_QUALITY = "1920x1080@60";

    private static final String TAG = ImageUtils.class.getSimpleName();

    private static final int BLUR_RADIUS = 5;
    /**
     * Byte cap that fileToBitmap hands to compressImage; it is a Double because it is compared
     * against the file length held as a double.
     */
    private static final Double MAX_PHOTO_BYTES = 2000000.0;
    private static final int COMPRESS_QUALITY = 60;
    private static final int MAX_IMAGE_HEIGHT = 1080;
    private static final int MAX_IMAGE_WIDTH = 1920;

    /**
     * Reads only the bounds from the stream, shrinks them to fit the preferred quality box while
     * keeping the aspect ratio, then has Glide decode the URI again at that size, blocking until
     * it finishes. Returns null when the bounds cannot be read.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri imageUri) throws IOException {

        // Find the highest resolution to use
        ImageQuality imageQuality = new ImageQuality();
        int maxWidth = imageQuality.getWidth();
        int maxHeight = imageQuality.getHeight();
        Bitmap b = null;

        InputStream in = context.getContentResolver().openInputStream(imageUri);

        try {
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            // The stream serves only this bounds pass; the real decode reopens the URI through
            // Glide.
            BitmapFactory.decodeStream(in, null, onlyBoundsOptions);

            float widthTmp = onlyBoundsOptions.outWidth;
            float heightTmp = onlyBoundsOptions.outHeight;

            // Avoid negative values
            if ((widthTmp <= 0) || (heightTmp <= 0)) {
                return null;
            } else if (widthTmp > heightTmp) {
                // Landscape mode
                if ((widthTmp > maxWidth) || heightTmp > maxHeight) {
                    // The larger overshoot ratio decides which side is pinned. Example: a
                    // 4000x3000 image in a 1920x1080 box gives 2.083 and 2.778, so the height is
                    // pinned and the result is 1440x1080.
                    float widthAdjustment = (widthTmp / maxWidth);
                    float heightAdjustment = (heightTmp / maxHeight);
                    if (widthAdjustment > heightAdjustment) {
                        widthTmp = maxWidth;
                        heightTmp = heightTmp / widthAdjustment;
                    } else {
                        widthTmp = widthTmp / heightAdjustment;
                        heightTmp = maxHeight;
                    }
                }
            } else if (heightTmp > widthTmp) {
                // Portrait mode
                if ((heightTmp > maxWidth) || widthTmp > maxHeight) {
                    float widthAdjustment = (heightTmp / maxWidth);
                    float heightAdjustment = (widthTmp / maxHeight);
                    if (widthAdjustment > heightAdjustment) {
                        heightTmp = maxWidth;
                        widthTmp = widthTmp / widthAdjustment;
                    } else {
                        heightTmp = heightTmp / heightAdjustment;
                        widthTmp = maxHeight;
                    }
                }
            } else {
                // Square image
                if (heightTmp > maxHeight) {
                    heightTmp = maxHeight;
                    widthTmp = maxHeight;
                }
            }

            // The float sizes are truncated to whole pixels; fitCenter keeps the aspect ratio
            // inside those bounds.
            RequestOptions options = new RequestOptions()
                    .override((int)widthTmp, (int)heightTmp)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .fitCenter();

            b = Glide.with(context)
                    .asBitmap()
                    .load(imageUri)
                    .apply(options)
                    .submit()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            OLog.e(TAG, "Fail to load bitmap", e);
            // Interruption and load failures are rewrapped so callers only have to handle
            // IOException.
            throw new IOException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        return b;
    }

    /**
     * Unlike the call recording version, the contact is passed through unchanged, together with
     * the event direction and the "jpg" extension.
     */
    public static String generateFileName(Context context, String selectedContact,
                                          ConversationEvent.EventDirection direction) {
        String path;
        path = generateFilePath(context, selectedContact, direction, "jpg");
        return path;
    }

    /**
     * Store an image on the given destination path
     *
     * @param imageUri source uri, copied when the bitmap is recycled
     * @param image bitmap to write
     * @param dstFilePath destination path
     *
     * @return true if the image was stored
     */
    public static boolean storeImage(Uri imageUri, Bitmap image, String dstFilePath) {

        FileOutputStream outputStream = null;
        try {
            File dstFile = new File(dstFilePath);
            File folder = dstFile.getParentFile();
            // A path with no parent gives a null folder, whose NullPointerException is caught
            // below and turns into false.
            if (!folder.exists() && !folder.mkdirs()) {
                OLog.e(TAG, "Fail to create target folders.");
                return false;
            }

            Context context = MainApp.getInstance().getApplicationContext();
            // The destination is opened before the branch, so it is created or truncated in both
            // cases.
            outputStream = new FileOutputStream(dstFilePath);

            // A recycled bitmap can no longer be compressed, so the original content is copied
            // from the source URI instead.
            if (!image.isRecycled()) {
                // Write bitmap
                ImageQuality imageQuality = new ImageQuality();
                int quality = imageQuality.getCompressQuality();
                image.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            } else {
                // Copy file
                FileUtils.copy(context, imageUri, dstFilePath);
            }

            // Asks for a media scan so the new file becomes visible to media listings.
            requestMediaScan(context, dstFilePath);
            return true;
        } catch (Exception e) {
            OLog.e(TAG, "Fail to write image on path: " + dstFilePath);
        } finally {
            // A return in finally overrides the try's return, so a failed close turns an otherwise
            // successful store into false.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    OLog.e(TAG, "Fail to write image on path: " + dstFilePath);
                    return false;
                }
            }
        }

        return false;
    }

    public static Bitmap getBlurredBitmap(Context context, Bitmap image) {
        // Works on a mutable ARGB_8888 copy, so the caller's bitmap stays unchanged and the pixel
        // format matches the U8_4 element the blur script is created with.
        Bitmap input = image.copy(Bitmap.Config.ARGB_8888, true);
        RenderScript renderScript = RenderScript.create(context);

        Allocation tmpIn = Allocation.createFromBitmap(renderScript, input);
        Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        theIntrinsic.setInput(tmpIn);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.forEach(tmpOut);

        // The blurred pixels are written back into the copy, which is what gets returned.
        tmpOut.copyTo(input);

        return input;
    }

    public static File getProfileImageTempFile(Context context) {
        // Names are only unique to the second, so two calls within the same second yield the same
        // file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + ".jpg";
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageFileName);

        // Save file path for reuse
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The absolute path is saved under this preference key so a later step can find the file
        // again after the capture.
        prefs.edit().putString("preference_last_profile_picture_file_path", file.getAbsolutePath()).apply();

        return file;
    }

    /**
     * Ensures the directory exists (the mkdir result is ignored), then creates a uniquely named
     * file with a timestamp prefix. createTempFile inserts random characters before ".jpg" and
     * uses the system temp directory when storageDir is null. Returns null on failure.
     */
    public static File createImageTempFile(File storageDir) {
        if (storageDir != null) {
            if (!storageDir.exists()) {
                storageDir.mkdir();
            }
        }
        File image = null;
        /* Instant photo file */
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            image = File.createTempFile(timeStamp, ".jpg", storageDir);
        } catch (IOException e) {
            OLog.e(TAG , "Fail to create image temp file");
        }
        return image;
    }

    public static Uri getUriFromFile(Context context, File file) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.motorola.ptt.file.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Shrinks the JPEG at photoPath to fit 612x816, applies its EXIF rotation and overwrites the
     * same file at quality 80. Returns the new size in bytes, or throws ImageException when a step
     * fails or the file exceeds maxPhotoBytes.
     */
    public static Double compressImage(String photoPath, Double maxPhotoBytes) throws ImageException {
        Bitmap bmpCompressed;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        float photoHeight = outHeight;
        float photoWidth = outWidth;
        float ratio = photoWidth / photoHeight;
        float maxLength = 816.0f;
        float maxWidth = 612.0f;
        // Only images wider than 612 or taller than 816 are scaled; smaller ones keep their size.
        if (photoHeight > maxLength || photoWidth > maxWidth) {
            // Images narrower than 3:4 get their height pinned to 816, for example 1000x2000
            // becomes 408x816. Wider ones get their width pinned to 612, for example 4000x3000
            // becomes 612x459. An exact 3:4 image maps to 612x816.
            if (ratio < 3.0f / 4) {
                outWidth = (int) (maxLength / photoHeight * photoWidth);
                outHeight = (int) maxLength;
            } else if (ratio > 3.0f / 4) {
                outWidth = (int) maxWidth;
                outHeight = (int) (maxWidth / photoWidth * photoHeight);
            } else {
                outWidth = (int) maxWidth;
                outHeight = (int) maxLength;
            }
        }

        // For 4000x3000 aiming at 612x459, both ratios round to 7, so every seventh pixel is
        // sampled.
        options.inSampleSize = calculateInSampleSize(options, outWidth, outHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        Bitmap tempBitmap;
        try {
            tempBitmap = BitmapFactory.decodeFile(photoPath, options);
        } catch (OutOfMemoryError e) {
            OLog.e(TAG, e.toString());
            throw new ImageException("Error: loading image");
        }

        try {
            OLog.w(TAG,"ActualWidth: " + outWidth + " ActualHeight: " + outHeight);
            // An unreadable file leaves the bounds at -1 and the target unscaled, so no canvas
            // bitmap is made and the method throws "bitmap not created" below.
            if (outHeight > 0 && outWidth > 0) {
                bmpCompressed = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            } else {
                bmpCompressed = null;
            }
        } catch (OutOfMemoryError e) {
            OLog.e(TAG, e.toString());
            throw new ImageException("Error: Low memory");
        }

        // After the real decode, options.outWidth and outHeight hold the sampled bitmap's size, so
        // these ratios stretch that decode to exactly the target size.
        float ratioX = outWidth / (float) options.outWidth;
        float ratioY = outHeight / (float) options.outHeight;
        float middleX = outWidth / 2.0f;
        float middleY = outHeight / 2.0f;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        if (bmpCompressed == null) {
            OLog.e(TAG,"Bitmap not created!");
            throw new ImageException("Error: bitmap not created!");
        } else {
            Canvas canvas = new Canvas(bmpCompressed);
            canvas.setMatrix(scaleMatrix);
            OLog.w(TAG, "OriginalBitmap Width: " + tempBitmap.getWidth() +
                    " OriginalBitmapHeight: " + tempBitmap.getHeight());
            // The sampled bitmap is drawn centred, and the matrix scaling about the centre then
            // makes it fill the canvas.
            canvas.drawBitmap(tempBitmap, middleX - tempBitmap.getWidth() / 2.0f,
                    middleY - tempBitmap.getHeight() / 2.0f, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        try {
            ExifInterface exif = new ExifInterface(photoPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            OLog.d(TAG, "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // EXIF orientation values 6, 3 and 8 are the standard rotate 90, 180 and 270 cases,
            // the same ones getImageOrientation maps.
            if (orientation == 6) {
                matrix.postRotate(90);
                OLog.d(TAG, "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                OLog.d(TAG, "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                OLog.d(TAG, "Exif: " + orientation);
            }

            // A 90 or 270 degree rotation swaps the output's width and height.
            bmpCompressed = Bitmap.createBitmap(bmpCompressed, 0, 0, bmpCompressed.getWidth(),
                    bmpCompressed.getHeight(), matrix, true);
        } catch (IOException e) {
            OLog.e(TAG, e.toString());
            throw new ImageException("Error: rotating image");
        }

        FileOutputStream out = null;
        try {
            // The source file is overwritten before the size check, so an oversized result stays
            // on disk. The size exception is caught just below and rethrown as the generic
            // compress error.
            out = new FileOutputStream(photoPath);
            bmpCompressed.compress(Bitmap.CompressFormat.JPEG, 80, out);
            File file = new File(photoPath);
            double fileSizeFinal = file.length();
            OLog.d(TAG, "Compressed file size: " + fileSizeFinal);
            OLog.d(TAG, "Maximum photo size: " + maxPhotoBytes);
            if (fileSizeFinal > maxPhotoBytes) {
                throw new ImageException("Error: File exceed to maximum photo size");
            }
            return fileSizeFinal;
        } catch (Exception e) {
            OLog.e(TAG, e.toString());
            throw new ImageException("Error: compress image");
        }

    }

    /**
     * Starts from the rounded ratio of real to requested size on each axis and takes the smaller
     * one. It then raises the factor until the sampled pixel count is at most twice the requested
     * area. Example: 4000x3000 toward 612x459 gives 7, and 12,000,000 / 49 = 244,898 is already
     * under 561,816, so 7 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.min(halfHeight, halfWidth);
        }

        // This offers some additional logic in case the image has a
        // strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases
        // we just use the "fill in the area" option.
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Decodes the file at path, rotates it by its EXIF orientation and returns it paired with a
     * URI built from imageLocation plus fileName. The bitmap is optionally stored there and then
     * optionally compressed in place. Any exception, including null flags, yields null, and the
     * returned bitmap is never the compressed one.
     */
    public static Pair<Uri, Bitmap> fileToBitmap(String path, String imageLocation,
                                                 String fileName, Context context, Boolean saveImage, Boolean compress) {

        try {
            Pair<Uri, Bitmap> pair;
            File imageFile = new File(path);
            Uri imageUri = Uri.fromFile(imageFile);
            float angle = getImageOrientation(path);
            Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
            if (angle > 0) {
                try {
                    // A failed rotation is logged and the unrotated bitmap is kept.
                    imageBitmap = rotateImage(imageBitmap, angle);
                } catch (Exception e) {
                    OLog.e(TAG,e.getMessage());
                }
            }

            // storeImage gets this URI's toString and compressImage gets its getPath; both name
            // the same file only when imageLocation is a plain absolute path without a scheme.
            imageUri = Uri.parse(imageLocation + fileName);
            if (saveImage) {
                storeImage(imageUri, imageBitmap, imageUri.toString());
            }
            if (compress) {
                compressImage(imageUri.getPath(), MAX_PHOTO_BYTES);
            }
            pair = new Pair<>(imageUri, imageBitmap);
            return pair;
        } catch (Exception e) {
            OLog.e(TAG,e.getMessage());
            return null;
        }
    }

    /**
     * Mirrored, transposed and missing orientations, as well as read failures, all map to 0, so no
     * rotation is applied.
     */
    private static float getImageOrientation(String photoPath)  {
        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(photoPath);

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            OLog.e(TAG,"Error to get Exit tags");
        }
        return 0;
    }

    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Bitmap drawables return their own bitmap. Vector and layer drawables are rendered at their
     * intrinsic size, so one without an intrinsic size makes createBitmap throw. A null or other
     * drawable type falls through to IllegalArgumentException.
     */
    public static Bitmap getBitmapFromDrawable(Context context,
                                               int drawableResId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableResId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat ||
                drawable instanceof LayerDrawable ||
                (Build.VERSION.SDK_INT > 21 && drawable instanceof VectorDrawable)) {
            final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            throw new IllegalArgumentException("Unsupported drawable type");
        }
    }

    /**
     * Blocks on the network. Returns null when the URL is malformed, the connection fails or the
     * data cannot be decoded.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(src);
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            OLog.e(TAG, "Couldn't get evidence Image\n" + e.getMessage());
        }
        return myBitmap;
    }

    /**
     * Parsed from the preference on every construction, so a changed setting applies to the next
     * call. For example, "1280x720@80" gives width 1280, height 720 and quality 80.
     */
    private static class ImageQuality {
        private int mCompressQuality;
        private int mWidth;
        private int mHeight;

        private ImageQuality() {
            // Get preference for image resolution: WidthxHeight@CompressQuality
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    MainApp.getInstance().getApplicationContext());
            String imageQuality = preferences.getString("preference_image_quality",
                    ImageUtils.DEFAULT_IMAGE_QUALITY);
            try {
                String[] sizeValues = imageQuality.split("@");
                mCompressQuality = Integer.parseInt(sizeValues[1]);
                String[] sizes = sizeValues[0].split("x");
                mWidth = Integer.parseInt(sizes[0]);
                mHeight = Integer.parseInt(sizes[1]);

            } catch (Exception e) {
                OLog.e(TAG, "Fail to get image quality from preference: " + imageQuality);
                mCompressQuality =  COMPRESS_QUALITY;
                mWidth = MAX_IMAGE_WIDTH;
                mHeight = MAX_IMAGE_HEIGHT;

            }
        }

        int getWidth() { return mWidth; }

        int getHeight() { return mHeight; }

        int getCompressQuality() {
            return mCompressQuality;
        }
    }
}
