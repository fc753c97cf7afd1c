/*
 * Cancels the assist dialog when its negative button is tapped, reaching the dialog through the
 * shared ButtonsShowListener's askExpertTask and activity.
 */
package com.tortenia.user;

import android.view.View;

class NegativeButtonListener implements View.OnClickListener {
    private final ButtonsShowListener buttonsListener;

    NegativeButtonListener(ButtonsShowListener buttonsShowListener) {
        this.buttonsListener = buttonsShowListener;
    }

    @Override
    public void onClick(View v) {
        buttonsListener.askExpertTask.activity.assistDialog.cancel();
    }
}
