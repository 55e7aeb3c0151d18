/*
 * Shows the given message through SimpleDialog's showSelf, passing null as the first argument,
 * under the prefix name error_dialog.
 */
package com.prirero.android.dialogs;

import android.support.annotation.NonNull;

public class ErrorDialog extends SimpleDialog {

    public void show(String message) {
        super.showSelf(
                null,
                message
        );
    }

    @Override
    @NonNull
    protected String getDialogPrefixName() {
        return "error_dialog";
    }
}
