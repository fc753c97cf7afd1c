/*
 * Closes the ask-expert dialog from its negative button. It reaches the dialog through the
 * DialogShowListener that installed this listener.
 */
package com.tortenia.user;

import android.view.View;

/**
 * Negative-button handler that calls cancel() on homePage.askExpertDialog.
 */
class CancelButtonListener implements View.OnClickListener {
    final DialogShowListener dialogListener;

    CancelButtonListener(DialogShowListener dialogShowListener) {
        dialogListener = dialogShowListener;
    }

    @Override
    public void onClick(View v) {
        dialogListener.task.homePage.askExpertDialog.cancel();
    }
}
