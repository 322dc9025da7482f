/*
 * Builds an alert dialog with the app icon in the constructor and shows it on request. The type
 * picks between a thanks dialog with only an OK button and a purchase offer with purchase and
 * cancel buttons.
 */
package com.tallatix.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tallatix.R;

/**
 * Type 0 offers the pro version, the listener runs on "purchase"; type 1 thanks for the purchase.
 */
public class ProDialog {

    /**
     * Only this value gives the thanks dialog; any other type gives the offer.
     */
    private static final int TYPE_THANKS = 1;

    private final AlertDialog.Builder builder;

    public ProDialog(Context context, int type, DialogInterface.OnClickListener purchaseListener) {
        builder = new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher);
        if (type == TYPE_THANKS) {
            builder.setTitle(R.string.dialog_pro_thanks_title)
                    .setMessage(R.string.dialog_pro_thanks_message)
                    .setPositiveButton(android.R.string.ok, null);
        } else {
            builder.setTitle(R.string.message_pro_title)
                    .setMessage(R.string.dialog_pro_message)
                    .setPositiveButton(R.string.message_pro_purchase, purchaseListener)
                    .setNegativeButton(android.R.string.cancel, null);
        }
    }

    public void show() {
        builder.show();
    }
}
