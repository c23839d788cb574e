/*
 * Platform dialogs: a progress dialog returned unshown, and a shown alert.
 */
package com.renrera.dialog.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/** Stand-in for the dialog library's DialogHelper, which no registry serves: platform dialogs. */
public class DialogHelper {

    public static Dialog createLoadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        return dialog;
    }

    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
