/*
 * Wires up the assist dialog's buttons each time it is shown. The positive and negative buttons
 * get their own click handlers, and both are styled with the activity's typeface and the dialog
 * text colour. The dialog is then made cancelable. The shared askExpertTask and textView reach
 * both handlers through this listener.
 */
package com.tortenia.user;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

class ButtonsShowListener implements DialogInterface.OnShowListener {
    final ProductDetailsActivity.AskExpertTask askExpertTask;
    final TextView textView;

    ButtonsShowListener(ProductDetailsActivity.AskExpertTask askExpertTask, TextView textView) {
        this.askExpertTask = askExpertTask;
        this.textView = textView;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Buttons are fetched here, while the dialog is on screen. Setting their click listeners
        // replaces whatever click behaviour they had, so each handler alone decides what a tap
        // does.
        Button b = askExpertTask.activity.assistDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new PositiveButtonListener(this));
        Button b1 = askExpertTask.activity.assistDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        b1.setOnClickListener(new NegativeButtonListener(this));
        b.setTypeface(askExpertTask.activity.typeface);
        b1.setTypeface(askExpertTask.activity.typeface);
        b.setTextColor(askExpertTask.activity.getResources().getColor(R.color.dialog_button_text_color));
        b1.setTextColor(askExpertTask.activity.getResources().getColor(R.color.dialog_button_text_color));
        askExpertTask.activity.assistDialog.setCancelable(true);
    }
}
