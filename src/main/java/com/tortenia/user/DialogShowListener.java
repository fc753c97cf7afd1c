/*
 * Wires up and styles the ask-expert dialog's two buttons once the dialog is on screen. It passes
 * itself to both button handlers so they can reach the task, its home page and target. The buttons
 * can only be fetched after show, and replacing their click listeners keeps the dialog open after
 * a click, so errors can be shown.
 */
package com.tortenia.user;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

class DialogShowListener implements DialogInterface.OnShowListener {
    final HomePageAfterLogin.CheckAskExpertTask task;
    final TextView target;

    DialogShowListener(HomePageAfterLogin.CheckAskExpertTask checkAskExpertTask, final TextView s) {
        task = checkAskExpertTask;
        target = s;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        Button b = task.homePage.askExpertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new ConfirmButtonListener(this));

        Button n = task.homePage.askExpertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        n.setOnClickListener(new CancelButtonListener(this));
         b.setTypeface(task.homePage.typeface);
        n.setTypeface(task.homePage.typeface);
        b.setTextColor(task.homePage.getResources().getColor(R.color.theme_green));
        n.setTextColor(task.homePage.getResources().getColor(R.color.theme_green));
        task.homePage.askExpertDialog.setCancelable(true);
    }
}
