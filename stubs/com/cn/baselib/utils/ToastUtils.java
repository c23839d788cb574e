package com.cn.baselib.utils;

import android.content.Context;
import android.widget.Toast;

/** Stand-in for baselib's ToastUtils, which no registry serves: plain toasts. */
public class ToastUtils {

    public static void showSuccess(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
