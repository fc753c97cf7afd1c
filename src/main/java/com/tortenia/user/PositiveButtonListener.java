/*
 * Checks the assist dialog's choices when the positive button is tapped, and submits the query
 * only when both are set. The query id is checked first: a value of "1" turns the spinner's
 * selected row into red error text. Otherwise, a null, " " or "0" option reveals the shared
 * warning view. With both choices valid, the warning is hidden and SubmitQueryTask runs with the
 * option and the query id.
 */
package com.tortenia.user;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

class PositiveButtonListener implements View.OnClickListener {
    private final ButtonsShowListener buttonsListener;

    PositiveButtonListener(ButtonsShowListener buttonsShowListener) {
        this.buttonsListener = buttonsShowListener;
    }

    @Override
    public void onClick(View v) {
        // The dialog is never dismissed here, so after either error the user stays in it to
        // correct the choice.
        if (buttonsListener.askExpertTask.activity.selectedQueryId.equals("1")) {
            buttonsListener.textView.setVisibility(View.INVISIBLE);
            TextView errorText = (TextView) buttonsListener.askExpertTask.activity.quantitySpinner.getSelectedView();
            errorText.setTextColor(Color.RED);
            errorText.setText(buttonsListener.askExpertTask.activity.getResources().getString(R.string.spinner_error_message));
            errorText.setPadding(0, 0, 5, 0);

        } else if (buttonsListener.askExpertTask.selectedOption == null || buttonsListener.askExpertTask.selectedOption.equals(" ") || buttonsListener.askExpertTask.selectedOption.equals("0")) {

            buttonsListener.textView.setVisibility(View.VISIBLE);
        } else {
            buttonsListener.textView.setVisibility(View.INVISIBLE);
            buttonsListener.askExpertTask.activity.new SubmitQueryTask().execute(new String[]{buttonsListener.askExpertTask.selectedOption, buttonsListener.askExpertTask.activity.selectedQueryId});
        }
    }
}
