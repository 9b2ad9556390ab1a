package com.elreto.klduanju.uikit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Simple alert helpers for the WeChat share screens.
 */
public final class MMAlert {

    public interface OnAlertSelectId {
        void onClick(int whichButton);
    }

    private MMAlert() {
    }

    /**
     * A list of items; a tap reports the item's index (0 is the first). A non-null exit text adds a
     * button that only closes the dialog.
     */
    public static void showAlert(Context context, String title, String[] items, String exit,
                                  final OnAlertSelectId alertDo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (alertDo != null) {
                            alertDo.onClick(which);
                        }
                    }
                });
        if (exit != null) {
            builder.setNegativeButton(exit, null);
        }
        builder.show();
    }

    /**
     * A dialog around a custom view with OK and cancel buttons; a null listener just closes it.
     */
    public static void showAlert(Context context, String title, View view, String ok, String cancel,
                                  DialogInterface.OnClickListener lOk,
                                  DialogInterface.OnClickListener lCancel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(ok, lOk)
                .setNegativeButton(cancel, lCancel)
                .show();
    }
}
