package com.tortenia.user;

import android.view.View;

/**
 * Negative-button handler that calls cancel() on homePage.actionBarDrawerToggle.
 */
class CancelButtonListener implements View.OnClickListener {
    final DialogShowListener dialogListener;

    CancelButtonListener(DialogShowListener dialogShowListener) {
        dialogListener = dialogShowListener;
    }

    @Override
    public void onClick(View v) {
        dialogListener.task.homePage.actionBarDrawerToggle.cancel();
    }
}
