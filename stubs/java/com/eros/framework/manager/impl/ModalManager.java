// Stand-in for the Eros framework (not served): the page's modal dialogs.
package com.eros.framework.manager.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ModalManager {
    public static class BmAlert {
        /**
         * Shows a plain alert with an ok and a cancel button.
         */
        public static void showAlert(Context context, String title, String message, String okTitle,
                DialogInterface.OnClickListener okListener, String cancelTitle,
                DialogInterface.OnClickListener cancelListener, String hintTitle, String hintDescription,
                boolean cancelable) {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(okTitle, okListener).setNegativeButton(cancelTitle, cancelListener)
                    .setCancelable(cancelable).show();
        }
    }
}
