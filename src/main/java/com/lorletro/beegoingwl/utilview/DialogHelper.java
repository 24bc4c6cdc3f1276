/*
 * Builds, but does not show, a message dialog from the dialog_view layout; callers must call
 * show() on the returned Dialog.
 */
package com.lorletro.beegoingwl.utilview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;

public class DialogHelper {
    private Context context = null;

    public DialogHelper(Context cx) {
        context = cx;
    }

    public Dialog createMessageDialog(String msg) {
        // Inflated with no parent; the dialog's content is the view found as lel_dialogview,
        // stretched to match the window.
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_view, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.lel_dialogview);
        TextView messageText = (TextView) v.findViewById(R.id.tev_dialog_msg);
        messageText.setText(msg);
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        // The back key can cancel the dialog, but touches outside it cannot.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }
}
