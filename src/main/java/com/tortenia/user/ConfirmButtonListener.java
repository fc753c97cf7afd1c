/*
 * Checks the ask-expert dialog's choices when its positive button is pressed, then either flags
 * what is missing or starts the submission. The city check runs first and the expert choice
 * second. Only when both pass is AskExpertSubmitTask started, with the expert choice and the city
 * in that order.
 */
package com.tortenia.user;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

class ConfirmButtonListener implements View.OnClickListener {
    final DialogShowListener dialogListener;

    ConfirmButtonListener(DialogShowListener dialogShowListener) {
        dialogListener = dialogShowListener;
    }

    @Override
    public void onClick(View v) {
        if (dialogListener.task.homePage.selectedCity.equals("1")){
            dialogListener.target.setVisibility(View.INVISIBLE);
            // The error is drawn into the spinner's currently shown item view, so it replaces that
            // item's label rather than using a separate field.
            TextView errorText = (TextView)dialogListener.task.homePage.citySpinner.getSelectedView();
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(dialogListener.task.homePage.getResources().getString(R.string.city_required));
            errorText.setPadding(0,0,5,0);
        }else if (dialogListener.task.expertChoice == null|| " ".equals(dialogListener.task.expertChoice) || "0".equals(dialogListener.task.expertChoice)){
            dialogListener.target.setVisibility(View.VISIBLE);
        }else{
            dialogListener.target.setVisibility(View.INVISIBLE);
            HomePageAfterLogin.AskExpertSubmitTask submitTask = dialogListener.task.homePage.new AskExpertSubmitTask();
            submitTask.execute(new String[]{dialogListener.task.expertChoice, dialogListener.task.homePage.selectedCity});
        }
    }
}
