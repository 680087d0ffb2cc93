/*
 * A text-message bar: an edit field bound to one conversation address, with cancel on the left and
 * send on the right. newInstance puts the address in the arguments that the base class reads in
 * onCreate. Every edit runs a text watcher that enables and tints send, saves or removes the
 * per-address draft in ContentManager, and toggles the cancel button. Sending or cancelling clears
 * the field, which runs the watcher again and drops the draft. A stored draft is restored when the
 * view is created.
 */
package com.motorola.ptt.conversation.buttonbar.ui.messaging;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;

public final class MessageControlBar
        extends TwoButtonsControlBar<MessageControlBarListener> {

    private ConstraintLayout mMessageContainer;

    private EditText mMessage;

    private InputMethodManager mInputMethodManager;

    public static MessageControlBar newInstance(String address) {
        Bundle args = new Bundle();
        args.putString(ADDRESS, address);
        MessageControlBar fragment = new MessageControlBar();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.control_bar_message);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMessageContainer = view.findViewById(R.id.message_container);

        mMessage = (EditText) view.findViewById(R.id.text);
        mMessage.requestFocus();
        mMessage.addTextChangedListener(mMessageWatcher);
        // Resize mode shrinks the window so the bar stays above the soft keyboard while typing;
        // pan mode returns when focus leaves.
        mMessage.setOnFocusChangeListener((v, hasFocus) -> {
            if (getActivity() != null) {
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        });

        if (getContext() != null) {
            mInputMethodManager = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
        }
        if (mInputMethodManager != null) {
            // Opens the keyboard straight away for the focused field; skipped when no context or
            // service was available.
            mInputMethodManager.showSoftInput(mMessage, 0);
        }

        mMessage.setOnKeyListener((v, keyCode, event) -> {
            int update = event.getKeyCode();
            boolean isHandled = false;
            // Only the first key-down of Enter or D-pad center counts, so holding the key does not
            // send repeatedly. Whitespace-only text is not sent, but the key is still consumed, so
            // the field never receives it.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                    && (update == KeyEvent.KEYCODE_DPAD_CENTER || update == KeyEvent.KEYCODE_ENTER)) {
                String text = mMessage.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    sendMessage(text);
                }
                isHandled = true;
            }

            return isHandled;
        });

        setRightButton(
                R.drawable.ic_send_conversation_message,
                R.string.talkback_send_btn,
                v -> sendMessage(mMessage.getText().toString().trim()));

        setLeftButton(
                R.drawable.ic_confirmation_cancel,
                R.string.talkback_cancel_btn,
                v -> {
                    // Clearing first lets the watcher remove the draft before the listener hears
                    // about the cancel.
                    mMessage.setText("");
                    mListener.onCancel();
                });
        // Starts disabled; restoring a non-blank draft below triggers the watcher, which enables
        // it again.
        refreshSendButton(false);

        ContentManager cm = ContentManager.getInstance();
        if (cm != null) {
            String message = cm.getMessageDraft(mAddress);
            if (!TextUtils.isEmpty(message)) {
                mMessage.setText(message);
                // Puts the cursor after the restored text.
                mMessage.setSelection(message.length());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mInputMethodManager.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
    }


    private final TextWatcher mMessageWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing.
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing.
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (mMessage != null) {
                String message = editable.toString();
                // Blank input disables sending but still counts as a draft: "  " is stored and
                // hides the cancel button, while "" removes the draft and shows it.
                boolean canDispatchAfterSanityCheck = !TextUtils.isEmpty(message.trim());
                refreshSendButton(canDispatchAfterSanityCheck);
                ContentManager cm = ContentManager.getInstance();
                if (cm != null) {
                    if (TextUtils.isEmpty(message)) {
                        cm.removeMessageDraft(mAddress);
                        mLeftButton.setVisibility(View.VISIBLE);
                    } else {
                        cm.setMessageDraft(mAddress, message);
                        mLeftButton.setVisibility(View.GONE);
                        // The shape is recalculated only while text remains; clearing the field
                        // leaves the last shape in place.
                        updateMultilineMessageShape();
                    }
                }
            }
        }
    };

    private void refreshSendButton(boolean canDispatchAfterSanityCheck) {
        // The button is both disabled and tinted; the tint is skipped when the fragment has no
        // context.
        int color = canDispatchAfterSanityCheck ? R.color.send_button_enabled : R.color.send_button_disabled;
        mRightButton.setEnabled(canDispatchAfterSanityCheck);
        if (getContext() != null) {
            mRightButton.setColorFilter(ContextCompat.getColor(getContext(), color));
        }
    }

    private void sendMessage(final String message) {
        // Clearing after the callback resets the send button and the draft through the watcher,
        // and focus returns to the field for the next message.
        mListener.onSend(message);
        mMessage.setText("");
        mMessage.requestFocus();
    }

    private void updateMultilineMessageShape() {
        if (mMessageContainer == null) {
            return;
        }
        int drawable = R.drawable.rounded_bottom_bar_message_shape;
        // More than one laid-out line switches to the multiline background and pins the send
        // button to the bottom (vertical bias 1) instead of centering it (0.5).
        boolean isMultiline = mMessage != null && mMessage.getLineCount() > 1;
        if (isMultiline) {
            drawable = R.drawable.rounded_bottom_bar_multiline_message_shape;
        }
        mMessageContainer.setBackground(getResources().getDrawable(drawable));

        if (mRightButton != null) {
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) mRightButton.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.verticalBias = isMultiline ? 1f : 0.5f;
            }
        }
    }
}
