package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Play services' availability check (obfuscated names): it answers available.
 */
public class b {
    private static final b instance = new b();

    public static b a() {
        return instance;
    }

    /** The availability status: 0, available. */
    public int a(Context context) {
        return 0;
    }

    /** Whether the user can resolve this status. */
    public boolean a(int status) {
        return false;
    }

    /** The dialog that explains a status. */
    public Dialog a(Activity activity, int status, int requestCode, DialogInterface.OnCancelListener listener) {
        return new AlertDialog.Builder(activity).setMessage(String.valueOf(status)).setOnCancelListener(listener)
                .create();
    }
}
