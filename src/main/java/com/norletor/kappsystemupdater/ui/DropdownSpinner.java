/*
 * A Spinner with remote-control focus handling and a drop-down that can hide items. The same key
 * listener is installed on the spinner and on the selected item's text view, which the nested
 * Adapter identifies. D-pad left moves focus onto that text view and D-pad right returns it to the
 * spinner. A click on that text view is passed to an accept listener. performClick raises the
 * popup's window layer before the popup opens, and the Adapter collapses hidden entries and the
 * current selection to zero-height views.
 */
package com.norletor.kappsystemupdater.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SMARTBuild;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public class DropdownSpinner extends Spinner implements View.OnKeyListener {
    public DropdownSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes, final int mode, final Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
        init();
    }

    public DropdownSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes, final int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
        init();
    }

    public DropdownSpinner(final Context context, final AttributeSet attrs, final int defStyle, final int mode) {
        super(context, attrs, defStyle, mode);
        init();
    }

    public DropdownSpinner(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DropdownSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropdownSpinner(final Context context, final int mode) {
        super(context, mode);
        init();
    }

    public DropdownSpinner(final Context context) {
        super(context);
        init();
    }

    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                requestAcceptFocus();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                requestFocus();
                break;
        }
        // Returning false leaves the key unconsumed, so the spinner's own key handling still runs
        // after the focus move.
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean performClick() {
        final ListPopupWindow listPopupWindow = getListPopupWindow();
        if (listPopupWindow != null) {
            // This must happen before super.performClick shows the popup; when the popup cannot be
            // read, the layer is left unchanged.
            listPopupWindow.setWindowLayoutType(PRIORITY_WINDOW_LAYER_TYPE);
        }
        return super.performClick();
    }

    // The popup field is read by reflection, so this only applies from API 30 on
    @Nullable
    private ListPopupWindow getListPopupWindow() {
        // Below Android R, and whenever the reflection fails, null comes back and performClick
        // skips the layer change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }

        try {
            // mPopup is a private field of the framework Spinner, so setAccessible is needed
            // before it can be read.
            final Field popupField = Spinner.class.getDeclaredField("mPopup");
            popupField.setAccessible(true);
            return (ListPopupWindow) popupField.get(this);
        } catch (final ReflectiveOperationException e) {
            Log.e(TAG, "Failed get list popup window: ", e);
            return null;
        }
    }

    public void requestAcceptFocus() {
        final SpinnerAdapter adapter = getAdapter();
        // Only the nested Adapter knows the accept view id, so with any other adapter the focus
        // stays where it is.
        if (!(adapter instanceof DropdownSpinner.Adapter)) {
            return;
        }

        // findViewById searches the spinner's children, that is, the selected-item view built by
        // Adapter.getView.
        final View acceptView = findViewById(((Adapter) adapter).getTextViewResourceId());
        if (acceptView != null) {
            if (SMARTBuild.MODEL.isAMx()) {
                // Where isAMx() holds, the text view is made focusable first, because requestFocus
                // has no effect on a view that is not focusable.
                acceptView.setFocusable(true);
            }
            acceptView.requestFocus();
            // With this listener on the accept view, D-pad right from there returns focus to the
            // spinner.
            acceptView.setOnKeyListener(this);
        }
    }

    private void init() {
        // Every constructor ends here, so the key listener is present however the view is built.
        setOnKeyListener(this);
    }

    public static class Adapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {
        public Adapter(@NonNull final Context context, @NonNull final Spinner spinner, final int layout, @IdRes final int textViewResourceId, @NonNull final CharSequence[] objects) {
            super(context, layout, textViewResourceId, objects);
            // The spinner is held weakly, so the adapter does not keep it reachable; once it is
            // collected, the selected position reads as INVALID_POSITION.
            mSpinner = new WeakReference<>(spinner);
            mTextViewResourceId = textViewResourceId;
        }

        @IdRes
        public int getTextViewResourceId() {
            return mTextViewResourceId;
        }

        public void setOnAcceptClickListener(@Nullable final OnClickListener onAcceptClickListener) {
            mAcceptClickListener = onAcceptClickListener;
        }

        /**
         * Positions are kept in a set, so repeated calls are harmless; nothing is notified here,
         * so the change shows when drop-down views are next built.
         */
        public void setDropDownItemVisible(final int position, final boolean visible) {
            if (visible) {
                mHiddenDropDownItemPositions.remove(position);
            } else {
                mHiddenDropDownItemPositions.add(position);
            }
        }

        @Override
        @NonNull
        public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // Only a view carrying the configured id gets the click listener; an item without it
            // is returned unchanged.
            final View spinnerText = view.findViewById(mTextViewResourceId);
            if (spinnerText != null) {
                spinnerText.setOnClickListener(this);
            }
            return view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
            if (isEnabled(position)) {
                // convertView is dropped so that a recycled zero-height placeholder is never
                // handed back to the superclass for reuse.
                return super.getDropDownView(position, null, parent);
            }
            // Disabled items are replaced by an invisible zero-height view
            final TextView view = new TextView(getContext());
            view.setVisibility(GONE);
            view.setHeight(0);
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list check isEnabled for each position instead of treating
            // every row as selectable.
            return false;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Example: with item 2 selected and position 0 hidden, rows 0 and 2 are disabled and
            // collapse while every other row shows.
            return !mHiddenDropDownItemPositions.contains(position) && position != getSelectedItemPosition();
        }

        @Override
        public void onClick(@NonNull final View view) {
            // Clicks from any other view, or arriving when no listener is set, are ignored.
            if (view.getId() == mTextViewResourceId && mAcceptClickListener != null) {
                mAcceptClickListener.onClick(view);
            }
        }

        private int getSelectedItemPosition() {
            final Spinner spinner = mSpinner.get();
            if (spinner != null) {
                return spinner.getSelectedItemPosition();
            }
            return INVALID_POSITION;
        }

        @NonNull
        private final Set<Integer> mHiddenDropDownItemPositions = new HashSet<>();
        @IdRes
        private final int mTextViewResourceId;
        @Nullable
        private OnClickListener mAcceptClickListener;

        @NonNull
        private final WeakReference<Spinner> mSpinner;
    }

    private static final String TAG = DropdownSpinner.class.getSimpleName();
    static final int PRIORITY_WINDOW_LAYER_TYPE = 2105;
}
