/*
 * Draws a round progress arc in the theme colour, either as a fixed percentage or as an endless
 * spinner. In determinate mode mProgress is a percent capped at 100, drawn clockwise from the top.
 * In indeterminate mode each onDraw advances mProgress as an angle by elapsed time, reshapes the
 * arc through updateCircleLength, and calls invalidate so drawing repeats every frame.
 * indeterminate() starts spinning, and setProgress or setProgressWithAnimation returns to a fixed
 * value.
 */
package com.motorola.ptt.conversation.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;

public final class CircularProgressBar extends View {

    /**
     * drawArc measures 0 degrees at three o'clock, so -90 starts the arc at twelve o'clock.
     */
    private static final float START_ANGLE = -90f;

    /**
     * Spinner arc length runs from 16 degrees up to 16 + 254 = 270 degrees.
     */
    private static final float MIN_CIRCLE_LENGTH = 16;
    private static final float MAX_CIRCLE_LENGTH = 270;
    private static final float CIRCLE_LENGTH = 254;
    private static final float STROKE_WIDTH = 3.5f;
    /**
     * Degrees of rotation per millisecond: a 16 ms frame turns the arc by 3.68 degrees.
     */
    private static final float SPIN_SPEED = 0.23f;

    /**
     * Milliseconds one grow or shrink phase lasts, followed by a 200 ms hold at the reached
     * length.
     */
    private static final long SPIN_TIME  = 460;
    private static final long ANIMATION_DURATION = 200;
    private static final long PAUSE_GROWING_TIME = 200;


    private Paint mPainter;
    /**
     * Percent in determinate mode, rotation angle in degrees while indeterminate.
     */
    private float mProgress = 0;
    private float mStrokeWidth;
    /**
     * Extra spinner length above MIN_CIRCLE_LENGTH, from 0 to 254.
     */
    private float mVariableCircleLength = 0f;

    private long mLastTimeAnimated;
    private long mTimeStartGrowing;
    /**
     * Milliseconds elapsed in the current grow or shrink phase.
     */
    private long mPausedTimeWithoutGrowing;

    private boolean mIndeterminate;
    private boolean mBarGrowingFromFront = true;

    private RectF mRectF;

    private ObjectAnimator mProgressAnimator;

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 3.5 dp turned into pixels, e.g. 7 px at a density of 2.
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            STROKE_WIDTH, getResources().getDisplayMetrics());

        mRectF = new RectF();

        mPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPainter.setColor(ContextCompat.getColor(getContext(), R.color.theme_color));
        mPainter.setStyle(Paint.Style.STROKE);
        mPainter.setStrokeWidth(mStrokeWidth);
        mPainter.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float drawPositionInDegree;
        final float drawCircleLengthInDegree;

        // The layout editor preview shows a static three-quarter arc instead of animating.
        if (isInEditMode()) {
            drawPositionInDegree = START_ANGLE;
            drawCircleLengthInDegree = 270;
        } else {
            if (mIndeterminate) {
                long currentTime = SystemClock.uptimeMillis();
                updateCircleLength(currentTime - mLastTimeAnimated);

                // Rotation uses the same elapsed time as the length update, so speed holds steady
                // whatever the frame rate.
                mProgress += (currentTime - mLastTimeAnimated) * SPIN_SPEED;
                if (mProgress > 360) {
                    mProgress -= 360f;
                }
                mLastTimeAnimated = SystemClock.uptimeMillis();
                drawPositionInDegree = mProgress - START_ANGLE;
                drawCircleLengthInDegree = mVariableCircleLength + MIN_CIRCLE_LENGTH;
                // Schedules the next frame, which keeps the spinner moving until a determinate
                // mode is set.
                invalidate();
            } else {
                drawPositionInDegree = START_ANGLE;
                // Percent to degrees, e.g. 25 gives a 90 degree arc.
                drawCircleLengthInDegree = mProgress / 100 * 360;
            }
        }

        canvas.drawArc(mRectF, drawPositionInDegree, drawCircleLengthInDegree,
            false, mPainter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);

        float halfStrokeWidth = mStrokeWidth * 0.5f;
        mRectF.set(halfStrokeWidth, halfStrokeWidth, min - halfStrokeWidth,
            min - halfStrokeWidth);
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * Also the setter that ObjectAnimator calls for the "progress" property, so each animation
     * frame leaves indeterminate mode too.
     */
    public void setProgress(float progress) {
        mIndeterminate = false;
        mProgress = Math.min(100, progress);
        invalidate();
    }

    public void setProgressWithAnimation(float progress) {
        clearAnimation();
        progress = Math.min(100, progress);
        mIndeterminate = false;

        // An equal target starts no animator and leaves the arc as it is.
        if (this.mProgress == progress) {
            return;
        }

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "progress", this.mProgress,
            progress);
        objectAnimator.setDuration(ANIMATION_DURATION);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.start();
        mProgressAnimator = objectAnimator;

        // mProgress holds the target at once, while the animator sets each intermediate value
        // through setProgress.
        this.mProgress = progress;
    }

    public void indeterminate() {
        if (mIndeterminate) {
            return;
        }

        clearAnimation();
        // The running animator must be cancelled, because its next frame would call setProgress
        // and switch the view back to determinate mode.
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }
        mProgress = 0f;
        // Resets the frame clock so the first spinner frame does not jump by the time spent idle.
        mLastTimeAnimated = SystemClock.uptimeMillis();
        mIndeterminate = true;
        invalidate();
    }

    /**
     * Changes the arc length over alternating phases with ease-in-out timing. While growing, the
     * head moves forward and the tail stays put. While shrinking, mProgress is pushed forward by
     * the amount the length falls, so the head stays put and the tail catches up.
     */
    private void updateCircleLength(long timeDelta) {
        if (mPausedTimeWithoutGrowing >= PAUSE_GROWING_TIME) {
            mTimeStartGrowing += timeDelta;

            if (mTimeStartGrowing > SPIN_TIME) {
                mTimeStartGrowing -= SPIN_TIME;
                mPausedTimeWithoutGrowing = 0;
                mBarGrowingFromFront = !mBarGrowingFromFront;
            }

            // Cosine easing from 0 to 1 across the phase: t = 0 gives cos(pi) = -1, so 0; t = 230
            // gives 0.5; t = 460 gives 1.
            float distance = (float) Math.cos((mTimeStartGrowing / (float) SPIN_TIME + 1) * Math.PI)
                * 0.5f + 0.5f;

            if (mBarGrowingFromFront) {
                mVariableCircleLength = distance * CIRCLE_LENGTH;
            } else {
                float newCircleLength = (1 - distance) * CIRCLE_LENGTH;
                // Example: if the length falls from 200 to 180, the start angle moves 20 degrees
                // forward and the head stays fixed.
                mProgress += (mVariableCircleLength - newCircleLength);
                mVariableCircleLength = newCircleLength;
            }
        } else {
            mPausedTimeWithoutGrowing += timeDelta;
        }
    }

}
