/*
 * Shows a ListPreference as a single-choice dialog whose rows use a custom layout with a radio
 * indicator. onPrepareDialogBuilder reads the preference's entries and values and marks the
 * current value's row. A tap saves the chosen value and closes the dialog, so there are no OK or
 * Cancel buttons. ListAdapter keeps the checked index that getView compares each row against.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.tencent.mps.clientsdkdemo.R;

public class ListPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    /**
     * Puts the preference key under ARG_KEY, which the base class reads back to find the
     * preference this dialog edits.
     */
    public static ListPreferenceDialogFragmentCompat newInstance(String key) {
        ListPreferenceDialogFragmentCompat fragment = new ListPreferenceDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Linear search using TextUtils.equals, which also treats two nulls as equal. For values
     * {"a","b"} and value "b" the result is 1. If the value is absent the result is -1, which
     * matches no row position, so no row is checked.
     */
    private static int indexOf(CharSequence[] entryValues, CharSequence value) {
        for (int i = 0; i < entryValues.length; i++) {
            if (TextUtils.equals(entryValues[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Left empty because the click handler in onPrepareDialogBuilder already saves the value
     * before the dialog closes.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ListPreference listPreference = (ListPreference) getPreference();
        CharSequence[] entries = listPreference.getEntries();
        CharSequence[] entryValues = listPreference.getEntryValues();
        ListAdapter adapter = new ListAdapter(getContext(), R.layout.preference_dialog_list_item, entries);
        adapter.setCheckIndex(indexOf(entryValues, listPreference.getValue()));

        // The adapter's checkIndex draws the radio icons, while the index passed here is the
        // builder's own checked item. Both come from the current value.
        builder.setSingleChoiceItems(adapter, listPreference.findIndexOfValue(listPreference.getValue()),
                (dialog, which) -> {
                    String value = entryValues[which].toString();
                    // The value is only stored if the change listener accepts it; the dialog still
                    // closes either way.
                    if (listPreference.callChangeListener(value)) {
                        listPreference.setValue(value);
                    }
                    adapter.setCheckIndex(which);
                    dialog.dismiss();
                });
        // Clears the button texts the base class set, so the dialog shows no buttons and a tap
        // commits at once.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }

    /**
     * Array adapter that inflates the given row layout itself, filling R.id.text1 with the entry
     * and R.id.indicator with a checked or unchecked radio icon.
     */
    private static class ListAdapter extends ArrayAdapter<CharSequence> {
        private final CharSequence[] items;
        private final LayoutInflater inflater;
        private final int resource;
        /**
         * Row position drawn as checked; -1 leaves every row unchecked.
         */
        public int checkIndex;


        public ListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull CharSequence[] objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            this.resource = resource;
            items = objects;
        }

        public void setCheckIndex(int index) {
            checkIndex = index;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is given, so the text and icon must be set on every
            // call, as the lines below do.
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.text1);
            textView.setText(items[position]);
            boolean isChecked = position == checkIndex;

            View indicatorView = convertView.findViewById(R.id.indicator);
            indicatorView.setBackgroundResource(isChecked ? R.drawable.icon_radio_checked : R.drawable.icon_radio_unchecked);
            return convertView;
        }
    }
}
