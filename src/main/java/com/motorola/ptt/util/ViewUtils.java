/*
 * Sets views' enabled state together with a matching alpha read from integer resources, and
 * converts dp values to pixels. Both enable methods compute one alpha from the first view's
 * resources by dividing the resource value by 255, then apply it to the views. The animated
 * variant changes only views whose enabled state differs and fades them, while the plain variant
 * sets state and alpha on every view at once. getStatusAlpha returns the same alpha without
 * touching any view.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.motorola.ptt.R;

public final class ViewUtils {
    /**
     * Needs at least one view, because views[0] supplies the Context, so a call with no views
     * throws ArrayIndexOutOfBoundsException. A view already in the requested state keeps its
     * current alpha, even if that differs from the resource value.
     */
    public static void setViewEnabledAnimated(boolean isEnabled, View... views) {
        final float alpha;
        Context context = views[0].getContext();

        if (isEnabled) {
            int enabledAlpha = context.getResources().getInteger(R.integer.enabled_alpha_value);
            // Scales the resource value into the 0..1 range that View alpha uses; for example, 128
            // gives 128 / 255.0f ≈ 0.502 and 255 gives 1.0.
            alpha = enabledAlpha / 255.0f;
        } else {
            int disabledAlpha = context.getResources().getInteger(R.integer.disabled_alpha_value);
            alpha = disabledAlpha / 255.0f;
        }

        for (View view : views) {
            if (view.isEnabled() != isEnabled) {
                view.setEnabled(isEnabled);
                view.animate().alpha(alpha).start();
            }
        }
    }

    public static void setViewEnabled(boolean isEnabled, View... views) {
        final float alpha;
        Context context = views[0].getContext();

        if (isEnabled) {
            int enabledAlpha = context.getResources().getInteger(R.integer.enabled_alpha_value);
            alpha = enabledAlpha / 255.0f;
        } else {
            int disabledAlpha = context.getResources().getInteger(R.integer.disabled_alpha_value);
            alpha = disabledAlpha / 255.0f;
        }

        for (View view : views) {
            view.setEnabled(isEnabled);
            view.setAlpha(alpha);
        }
    }

    public static float getStatusAlpha(Context context, boolean isEnabled) {
        int alphaValue = context.getResources()
                .getInteger(isEnabled ? R.integer.enabled_alpha_value : R.integer.disabled_alpha_value);
        return alphaValue / 255.0f;
    }

    public static float getPixelsFromDp(Context context, float dps) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // COMPLEX_UNIT_DIP scales the value by the display density, so the result is in
        // pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, metrics);
    }
}
