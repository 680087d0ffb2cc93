/*
 * Shows a retained progress dialog whose message, style, range and position are kept in fields, so
 * the dialog rebuilt in onCreateDialog matches what the owner last set. Each setter updates its
 * field and, once the dialog exists, the live dialog as well. Cancel and dismiss events are
 * forwarded to listeners supplied by the owner, which SenderTask uses to stop its work.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.ptt.R;

public class ProgressDialogFragment extends DialogFragment {

    private static final String MESSAGE_RES_KEY = "messageResKey";

    private static final String PROGRESS_STYLE_KEY = "progressStyleKey";

    private static final String INDETERMINATE_KEY = "indeterminateKey";

    private static final String MAX_KEY = "maxKey";

    private static final String PROGRESS_KEY = "progressKey";

    private DialogInterface.OnDismissListener mOnDismissListener;

    private DialogInterface.OnCancelListener mOnCancelListener;

    private int mMessageRes;

    private int mProgressStyle;

    private boolean mIndeterminate = true;

    private int mMax;

    private int mProgress;

    private ProgressDialog mProgressDialog;

    /**
     * The message is a string resource ID; the fragment is retained so its fields survive a
     * configuration change without creating a new instance.
     */
    public static ProgressDialogFragment newInstance(int message) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES_KEY, message);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing message argument, in which case onCreateDialog leaves the message
        // unset.
        mMessageRes = getArguments().getInt(MESSAGE_RES_KEY, -1);
        setStyle(STYLE_NO_FRAME, R.style.NoDimNoBackgroundDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mProgressDialog = new ProgressDialog(getActivity());

        if (mMessageRes != -1) {
            mProgressDialog.setMessage(getString(mMessageRes));
        }
        // Only a positive maximum is applied, so an unset max of 0 keeps the dialog's own default.
        if (mMax > 0) {
            mProgressDialog.setMax(mMax);
        }
        if (mProgressStyle != -1) {
            mProgressDialog.setProgressStyle(mProgressStyle);
        }
        mProgressDialog.setIndeterminate(mIndeterminate);
        mProgressDialog.setProgress(mProgress);
        mProgressDialog.setCanceledOnTouchOutside(false);
        return mProgressDialog;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the values written in onSaveInstanceState; the message is not saved because it
        // comes from the fragment arguments.
        mProgressStyle = savedInstanceState.getInt(PROGRESS_STYLE_KEY);
        mIndeterminate = savedInstanceState.getBoolean(INDETERMINATE_KEY);
        mMax = savedInstanceState.getInt(MAX_KEY);
        mProgress = savedInstanceState.getInt(PROGRESS_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PROGRESS_STYLE_KEY, mProgressStyle);
        outState.putBoolean(INDETERMINATE_KEY, mIndeterminate);
        outState.putInt(MAX_KEY, mMax);
        outState.putInt(PROGRESS_KEY, mProgress);
    }

    @Override
    public void dismiss() {
        // A plain dismiss after the activity has saved its state throws; allowing state loss lets
        // a background task close the dialog at any point.
        this.dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mOnDismissListener = dismissListener;
    }

    /**
     * Setters may be called before the dialog exists; the stored values are then applied in
     * onCreateDialog.
     */
    public void setProgressStyle(int progressStyle) {
        this.mProgressStyle = progressStyle;
        if (mProgressDialog != null) {
            mProgressDialog.setProgressStyle(progressStyle);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        this.mIndeterminate = indeterminate;
        if (mProgressDialog != null) {
            mProgressDialog.setIndeterminate(indeterminate);
        }
    }

    public void setMax(int max) {
        this.mMax = max;
        if (mProgressDialog != null) {
            mProgressDialog.setMax(max);
        }
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress);
        }
    }
}
