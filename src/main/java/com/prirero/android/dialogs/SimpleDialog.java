/*
 * Builds a reusable alert dialog fragment. A subclass supplies the tag, and a caller sets a
 * fragment manager and then calls showSelf. showSelf packs the title and message into the fragment
 * arguments and shows the fragment, and onCreateDialog later reads them back to build an
 * AlertDialog with one OK button.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * A dialog with an optional title, a message and an OK button that closes it. The fragment is
 * shown under the tag that {@link #getDialogPrefixName()} gives.
 */
public abstract class SimpleDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Must be set before showSelf, which passes it to show.
     */
    private FragmentManager mFragmentManager;

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    protected void showSelf(String title, String message) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        // The framework keeps the arguments bundle, so the text survives the fragment being
        // recreated.
        setArguments(args);
        show(mFragmentManager, getDialogPrefixName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @NonNull
    protected abstract String getDialogPrefixName();
}
