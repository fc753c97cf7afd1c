/*
 * Shows a picker of ten language rows, stores the chosen code in the "languages" shared
 * preferences, reports it to the server in the background and moves on to the next screen.
 * onCreate binds the views and reads session and device values. It then restores the highlight and
 * header texts from the saved "lang_type". Tapping a row runs onClick, which sets selectedLangCode
 * and languageChosen, recolours the labels, retitles the screen and then clicks Continue itself.
 * The Continue listener writes lang_flag, lang_txt and lang_type, starts SaveLanguageTask, and
 * opens HomePageAfterLogin when the session is logged in or SigninSignupHome otherwise.
 * SaveLanguageTask sends the code with the user and device fields and keeps the two phone numbers
 * from a successful reply in the session.
 */
package com.tortenia.user;

import com.google.android.gms.analytics.Tracker;

import com.google.android.gms.analytics.HitBuilders;

import api.SessionManager;

import api.ApiClient;

import api.DeviceUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;

import com.tortenia.user.beforelogin.SigninSignupHome;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity and also the click listener for all ten option rows. The Continue and back buttons get
 * their own anonymous listeners in onCreate instead. Every view field is null until onCreate has
 * bound it, so onClick and the Continue listener both depend on onCreate having run first.
 */
public class ChooseLanguageActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Clickable rows, one per option, whose field names do not follow the view ids. optionHindi is
     * langOption1, optionTelugu langOption2, optionTamil langOption3, optionKannada langOption4,
     * optionMyanmar langOption5, optionGujarati langOption6, optionBengali langOption7,
     * optionMarathi langOption8, optionOdia langOption9 and optionEnglish langOption10. onClick
     * switches on the id, so the case number, not the field name, decides which codes a row
     * stores.
     */
    LinearLayout optionEnglish, optionTelugu, optionMyanmar, optionKannada, optionMarathi, optionOdia, optionGujarati, optionBengali, optionHindi, optionTamil;
    /**
     * flagIcon1 to flagIcon10 are bound to langIcon1 to langIcon10 in onCreate. backButton only
     * finishes the activity, and onCreate makes it visible only when lang_flag is already true.
     */
    ImageView flagIcon1, flagIcon2, flagIcon3, flagIcon4, flagIcon5, flagIcon6, flagIcon7, flagIcon8, flagIcon9, flagIcon10, backButton;
    /**
     * titleText, subtitleText and the ten main labels, whose names also do not follow the ids.
     * labelHindi is labelOption1, labelTelugu labelOption2, labelTamil labelOption3, labelKannada
     * labelOption4, labelMyanmar labelOption5, labelGujarati labelOption6, labelBengali
     * labelOption7, labelMarathi labelOption8, labelOdia labelOption9 and labelEnglish
     * labelOption10.
     */
    TextView titleText, subtitleText, labelEnglish, labelTelugu, labelHindi, labelKannada, labelTamil, labelMyanmar, labelBengali, labelGujarati, labelMarathi, labelOdia;
    /**
     * Nine second labels, one for each option except option 10. Both onClick and the restore
     * blocks use the same pairing for the selected colour: option 1 with labelOption14, 2 with 13,
     * 3 with 16, 4 with 15, 5 with 17, 6 with 19, 7 with 18, 8 with 20 and 9 with 21.
     */
    TextView labelOption13, labelOption14, labelOption15, labelOption16, labelOption17, labelOption18, labelOption19, labelOption20, labelOption21;
    /**
     * Holds the option rows. onCreate sets it to GONE when lang_flag is true, so on later visits
     * no row can be tapped and only Continue and back remain.
     */
    LinearLayout langContainer;
    /**
     * Set true by every option case and by the English fallback in the Continue listener, and
     * never set back to false within one activity instance. The Continue listener stores the
     * tapped code only when this is true and selectedLangCode is non-null. Otherwise it keeps the
     * saved code or falls back to "en".
     */
    Boolean languageChosen = false;
    Button continueButton;
    /**
     * Analytics tracker, used only by the logged-in Continue path to send one event.
     */
    private Tracker tracker;
    AnalyticsApplication analyticsApp;
    /**
     * prefs and prefsEditor both refer to the "languages" file opened in MODE_PRIVATE. The file
     * holds three keys: lang_flag, lang_type and lang_txt.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Built from the asset fonts/Roboto_Regular.ttf and set on titleText in onCreate.
     */
    Typeface fontTypeface;
    /**
     * token and userId come from the session map and are null when the map lacks those keys.
     * deviceId, serverUrl and these two are read in onCreate and used only inside
     * SaveLanguageTask. selectedLangCode stays null until a row is tapped or the English fallback
     * sets "en", and it is the value every Continue path sends to the server.
     */
    String token, userId, deviceId, serverUrl, selectedLangCode;
    /**
     * platformId and appVersion start empty and get fixed values in onCreate before any request
     * can be made. Both travel with the save request.
     */
    String platformId = "";
    String appVersion = "";
    SessionManager session;
    /**
     * Handles a tap on one of the ten rows. Each case sets a locale on a fresh Configuration and
     * records a short code in selectedLangCode. It then recolours the labels, writes the title,
     * subtitle and button texts, and clicks Continue programmatically. Only after that does the
     * last line apply conf to the resources. So the locale change comes after the Continue
     * listener has already written the preferences and started the next activity.
     */
    @Override
    public void onClick(View view) {
        // A new Configuration on each tap. Only its locale field is set, and updateConfiguration
        // later receives it with a null DisplayMetrics.
        Configuration conf = new Configuration();
        switch (view.getId()) {
            // Option 1 uses locale "hi" and stored code "hi", which onCreate's "hi" restore block
            // matches. It gives labelHindi and labelOption14 the selected colour.
            case R.id.langOption1:
                // conf.locale is the public locale field of Configuration. Setting it changes
                // nothing until updateConfiguration at the end of the method.
                conf.locale = new Locale("hi");
                // Both this flag and selectedLangCode below must be set before performClick,
                // because the Continue listener reads them to choose between this code, the saved
                // one and English.
                languageChosen = true;
                selectedLangCode = "hi";
                // Every option case recolours all nineteen labels, not just the tapped one. The
                // tapped option's main label and its second label get colour
                // R.color.lang_label_selected. The other main labels get R.color.lang_label_normal
                // and the other second labels get R.color.lang_sublabel_normal. If an option is
                // added, a line for its labels has to be added to every case here and to every
                // restore block in onCreate.
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                // Title, subtitle and button texts are escaped literals paired with English words.
                // The Continue listener copies whatever titleText holds into lang_txt, so these
                // lines must run before performClick.
                titleText.setText("\u092d\u093e\u0937\u093e \u091a\u0941\u0928\u0947\u0902 / Choose Language");
                subtitleText.setText("\u0906\u092a '\u0928\u0947\u0935\u093f\u0917\u0947\u0936\u0928' \u0905\u0928\u0941\u092d\u093e\u0917 \u0938\u0947 \u092c\u093e\u0926 \u092e\u0947\u0902 \u092d\u093e\u0937\u093e \u092c\u0926\u0932 \u0938\u0915\u0924\u0947 \u0939\u0948\u0902");
                continueButton.setText("\u091c\u093e\u0930\u0940 \u0930\u0939\u0928\u093e / Continue");
                // performClick runs the Continue listener synchronously on this thread. A single
                // tap therefore stores the choice, starts SaveLanguageTask and opens the next
                // screen before break is reached. When the user is logged in, that listener also
                // calls finish(), yet the rest of this method still runs.
                continueButton.performClick();
                break;
            // Option 2: locale "te" and stored code "te". The selected colour goes to labelTelugu
            // and labelOption13.
            case R.id.langOption2:
                conf.locale = new Locale("te");
                languageChosen = true;
                selectedLangCode = "te";
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0c2d\u0c3e\u0c37 \u0c0e\u0c02\u0c1a\u0c41\u0c15\u0c4b\u0c02\u0c21\u0c3f / Choose Language");
                subtitleText.setText("\u0c2e\u0c40\u0c30\u0c41 '\u0c28\u0c3e\u0c35\u0c3f\u0c17\u0c47\u0c37\u0c28\u0c4d' \u0c35\u0c3f\u0c2d\u0c3e\u0c17\u0c02\u0c32\u0c4b \u0c24\u0c30\u0c41\u0c35\u0c3e\u0c24 \u0c2d\u0c3e\u0c37 \u0c2e\u0c3e\u0c30\u0c4d\u0c1a\u0c35\u0c1a\u0c4d\u0c1a\u0c41");
                continueButton.setText("\u0c15\u0c4a\u0c28\u0c38\u0c3e\u0c17\u0c3f\u0c02\u0c1a\u0c41 / Continue");
                continueButton.performClick();
                break;
            // Option 3: locale "ta" and stored code "ta". The selected colour goes to labelTamil
            // and labelOption16.
            case R.id.langOption3:
                conf.locale = new Locale("ta");
                languageChosen = true;
                selectedLangCode = "ta";
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0bae\u0bc6\u0bbe\u0bb4\u0bbf \u0ba4\u0bc7\u0bb0\u0bcd\u0bb5\u0bc1 / Choose Language");
                subtitleText.setText("\u0ba8\u0bc0\u0b99\u0bcd\u0b95\u0bb3\u0bcd '\u0b8a\u0b9f\u0bc1\u0bb0\u0bc1\u0bb5\u0bb2\u0bcd' \u0baa\u0bbf\u0bb0\u0bbf\u0bb5\u0bbf\u0bb2\u0bcd \u0b87\u0bb0\u0bc1\u0ba8\u0bcd\u0ba4\u0bc1 \u0baa\u0bbf\u0ba9\u0bcd\u0ba9\u0bb0\u0bcd \u0bae\u0bc6\u0bbe\u0bb4\u0bbf\u0baf\u0bc8 \u0bae\u0bbe\u0bb1\u0bcd\u0bb1 \u0bae\u0bc1\u0b9f\u0bbf\u0baf\u0bc1\u0bae\u0bcd");
                continueButton.setText("\u0ba4\u0bc6\u0bbe\u0b9f\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4\u0bc1 / Continue");
                continueButton.performClick();
                break;
            // Option 4: locale "ka" and stored code "ka", which the "ka" restore block in onCreate
            // matches. The selected colour goes to labelKannada and labelOption15.
            case R.id.langOption4:
                conf.locale = new Locale("ka");
                languageChosen = true;
                selectedLangCode = "ka";
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0cad\u0cbe\u0cb7\u0cbe \u0c86\u0caf\u0ccd\u0c95\u0cc6/ Choose Language");
                subtitleText.setText("\u0ca8\u0cbf\u0cd5\u0cb5\u0cc1 '\u0cb8\u0c82\u0c9a\u0cbe\u0cb0' \u0cb5\u0cbf\u0cad\u0cbe\u0c97\u0ca6\u0cbf\u0c82\u0ca6 \u0ca8\u0c82\u0ca4\u0cb0 \u0cad\u0cbe\u0cb7\u0cc6 \u0cac\u0ca6\u0cb2\u0cbe\u0caf\u0cbf\u0cb8\u0cac\u0cb9\u0cc1\u0ca6\u0cc1");
                continueButton.setText("\u0cae\u0cc1\u0c82\u0ca6\u0cc1\u0cb5\u0cb0\u0cbf\u0cb8\u0cbf / Continue");
                continueButton.performClick();
                break;
            // Option 5 sets the locale to "ma" but selectedLangCode to "mm". onCreate restores
            // this option on "mm", so the stored code, not the locale string, is what links the
            // two. The selected colour goes to labelMyanmar and labelOption17.
            case R.id.langOption5:
                conf.locale = new Locale("ma");
                languageChosen = true;
                selectedLangCode = "mm";
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0d2d\u0d3e\u0d37 \u0d24\u0d3f\u0d30\u0d1e\u0d4d\u0d1e\u0d46\u0d1f\u0d41\u0d15\u0d4d\u0d15\u0d41\u0d15 / Choose Language");
                subtitleText.setText("\u0d28\u0d3f\u0d19\u0d4d\u0d19\u0d7e '\u0d28\u0d3e\u0d35\u0d3f\u0d17\u0d47\u0d37\u0d7b' \u0d35\u0d3f\u0d2d\u0d3e\u0d17\u0d24\u0d4d\u0d24\u0d3f\u0d7d \u0d28\u0d3f\u0d28\u0d4d\u0d28\u0d4d \u0d2a\u0d3f\u0d28\u0d4d\u0d28\u0d40\u0d1f\u0d4d \u0d2d\u0d3e\u0d37 \u0d2e\u0d3e\u0d31\u0d4d\u0d31\u0d3e\u0d28\u0d3e\u0d15\u0d41\u0d02");
                continueButton.setText("\u0d24\u0d41\u0d1f\u0d30\u0d41\u0d15 / Continue");
                continueButton.performClick();
                break;
            // Option 6: locale "gu" and stored code "gu". The selected colour goes to
            // labelGujarati and labelOption19.
            case R.id.langOption6:
                conf.locale = new Locale("gu");
                languageChosen = true;
                selectedLangCode = "gu";
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0aad\u0abe\u0ab7\u0abe \u0aaa\u0ab8\u0a82\u0aa6 \u0a95\u0ab0\u0acb / Choose Language");
                subtitleText.setText("\u0aa4\u0aae\u0ac7 \u0aa8\u0ac7\u0ab5\u0abf\u0a97\u0ac7\u0ab6\u0aa8 '\u0ab5\u0abf\u0aad\u0abe\u0a97\u0aae\u0abe\u0a82 \u0aae\u0abe\u0a82\u0aa5\u0ac0 \u0aaa\u0abe\u0a9b\u0ab3\u0aa5\u0ac0 \u0aad\u0abe\u0ab7\u0abe \u0aac\u0aa6\u0ab2\u0ac0 \u0ab6\u0a95\u0acb \u0a9b\u0acb");
                continueButton.setText("\u0a9a\u0abe\u0ab2\u0ac1 / Continue");
                continueButton.performClick();
                break;
            // Option 7 sets the locale to "be" but stores "bn", and onCreate restores it on "bn".
            // The selected colour goes to labelBengali and labelOption18.
            case R.id.langOption7:
                conf.locale = new Locale("be");
                languageChosen = true;
                selectedLangCode = "bn";
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u09ad\u09be\u09b7\u09be \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09a8 \u0995\u09b0\u09c1\u09a8 / Choose Language");
                subtitleText.setText("\u0986\u09aa\u09a8\u09bf '\u09a8\u09cd\u09af\u09be\u09ad\u09bf\u0997\u09c7\u09b6\u09a8' \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc \u09a5\u09c7\u0995\u09c7 \u09aa\u09b0\u09c7 \u09ad\u09be\u09b7\u09be \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09c7\u09a8");
                continueButton.setText("\u09af\u09be\u09a8 / Continue");
                continueButton.performClick();
                break;
            // Option 8 sets the locale to "mar" but stores "ma", the same string that option 5
            // uses as its locale. The stored lang_type "ma" belongs to this case: onCreate's "ma"
            // block gives the selected colour to labelMarathi and labelOption20, as this case
            // does.
            case R.id.langOption8:
                conf.locale = new Locale("mar");
                languageChosen = true;
                selectedLangCode = "ma";
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u092d\u093e\u0937\u093e \u0928\u093f\u0935\u0921\u093e / Choose Language");
                subtitleText.setText("\u0906\u092a\u0923 '\u0928\u0947\u0935\u094d\u0939\u093f\u0917\u0947\u0936\u0928 \u0935\u093f\u092d\u093e\u0917\u093e\u0924\u0940\u0932 \u0928\u0902\u0924\u0930 \u092d\u093e\u0937\u093e \u092c\u0926\u0932\u0942 \u0936\u0915\u0924\u0947");
                continueButton.setText("\u0938\u0941\u0930\u0942 / Continue");
                continueButton.performClick();
                break;
            // Option 9: locale "or" and stored code "or". The selected colour goes to labelOdia
            // and labelOption21.
            case R.id.langOption9:
                conf.locale = new Locale("or");
                languageChosen = true;
                selectedLangCode = "or";
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_label_selected));
                titleText.setText("\u0b1a\u0b42\u0b38\u0b47  \u0b32\u0b19\u0b4d\u0b17\u0b41\u0b06\u0b17\u0b47  / Choose Language");
                subtitleText.setText("\u0b2f\u0b4b\u0b09 \u0b1a\u0b3e\u0b01  \u0b1a\u0b3e\u0b19\u0b4d\u0b17  \u0b25\u0b47  \u0b32\u0b19\u0b4d\u0b17\u0b41\u0b06\u0b17\u0b47  \u0b32\u0b1f\u0b30  \u0b2b\u0b3e\u0b30\u0b4d\u0b2e  '\u0b28\u0b3e\u0b2d\u0b3f\u0b17\u0b38\u0b28'  \u0b38\u0b47\u0b15\u0b4d\u0b38\u0b28 ");
                continueButton.setText("\u0b15\u0b02\u0b1f\u0b3f\u0b28\u0b41\u0b71\u0b47 / Continue");
                continueButton.performClick();
                break;
            // Option 10 uses Locale.ENGLISH and stored code "en". It is the only case that leaves
            // every second label in the unselected colour.
            case R.id.langOption10:
                conf.locale = Locale.ENGLISH;
                languageChosen = true;
                selectedLangCode = "en";
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                // Puts the English words first. The Continue listener's English fallback and
                // onCreate's "en" block write this same title string.
                titleText.setText("Choose Language / \u0c2d\u0c3e\u0c37 \u0c0e\u0c02\u0c1a\u0c41\u0c15\u0c4b\u0c02\u0c21\u0c3f");
                // The only case whose subtitle comes from a string resource; every other case sets
                // an escaped literal.
                subtitleText.setText(R.string.choose_language_subtitle);
                continueButton.setText("Continue / \u0c15\u0c4a\u0c28\u0c38\u0c3e\u0c17\u0c3f\u0c02\u0c1a\u0c41");
                continueButton.performClick();
                break;
            // onCreate registers only the ten rows with this listener. This branch sets English on
            // conf and leaves languageChosen, selectedLangCode, the labels and Continue untouched.
            default:
                conf.locale = Locale.ENGLISH;
                break;
        }
        // Applies conf to this activity's Resources after the switch. For a row tap this runs
        // after performClick has already run the Continue listener; for the default branch it is
        // the only effect.
        getResources().updateConfiguration(conf, null);
    }

    /**
     * Builds the screen in a fixed order. First come the content view and fonts, then session and
     * device values and the analytics tracker, then view binding and row listeners. Colours and
     * texts are then restored from the saved preferences, and the back and Continue listeners are
     * attached last. onClick and the Continue listener use views bound only here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById and before applyFont below, which walks the inflated
        // views.
        setContentView(R.layout.activity_choose_language);
        session = new SessionManager(getApplicationContext());
        // The same font asset is used twice. FontApplier spreads it across the content view at the
        // applyFont call, and this Typeface object is kept for titleText.
        fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier applier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        continueButton = (Button) findViewById(R.id.button_login);
        // android.R.id.content is the root under which setContentView placed the layout. Passing
        // it lets the font reach every view inflated from activity_choose_language.
        applier.applyFont((ViewGroup) findViewById(android.R.id.content));
        // Reads the stored login data. HashMap.get returns null for an absent key, so token and
        // userId are null when the session holds no such entries. SaveLanguageTask sends them as
        // they are.
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        new DeviceUtils();
        // getDeviceId is called statically with this activity, and its result is sent with each
        // save request.
        deviceId = DeviceUtils.getDeviceId(this);
        // String.valueOf(55) yields the two-character string "55". That string, and the fixed
        // appVersion below, are ready before any Continue tap can start a request.
        platformId = String.valueOf(55);
        appVersion = "4.3.8";
        // If the application object is not an AnalyticsApplication or getDefaultTracker throws, only a
        // log line is written and tracker stays null.
        try {
            analyticsApp = (AnalyticsApplication) getApplication();
            tracker = analyticsApp.getDefaultTracker();
        } catch (ClassCastException cce) {
            String temp = cce.toString();
            Log.e("Issue", "onCreate tracker code: " + temp);
        } catch (Exception e) {
            String temp = e.toString();
            Log.e("Issue", "onCreate tracker code: " + temp);
        }

        // requestSaveLanguage appends "saveLanguage" directly to this value with no separator. The
        // resource must therefore already end with whatever separator the endpoint path needs.
        serverUrl = getResources().getString(R.string.api_url_main);
        // onClick's switch keys on these ids, so the code a row stores depends on its id, not on
        // the field that holds it.
        optionEnglish = findViewById(R.id.langOption10);
        optionTelugu = findViewById(R.id.langOption2);
        optionHindi = findViewById(R.id.langOption1);
        optionKannada = findViewById(R.id.langOption4);
        optionTamil = findViewById(R.id.langOption3);
        optionMyanmar = findViewById(R.id.langOption5);
        optionBengali = findViewById(R.id.langOption7);
        optionGujarati = findViewById(R.id.langOption6);
        optionMarathi = findViewById(R.id.langOption8);
        optionOdia = findViewById(R.id.langOption9);

        // All ten rows share this activity as their listener, which routes every row tap to
        // onClick above.
        optionEnglish.setOnClickListener(this);
        optionTelugu.setOnClickListener(this);
        optionHindi.setOnClickListener(this);
        optionKannada.setOnClickListener(this);
        optionTamil.setOnClickListener(this);
        optionMyanmar.setOnClickListener(this);
        optionBengali.setOnClickListener(this);
        optionGujarati.setOnClickListener(this);
        optionMarathi.setOnClickListener(this);
        optionOdia.setOnClickListener(this);

        flagIcon1 = (ImageView)findViewById(R.id.langIcon1);
        flagIcon2 = (ImageView)findViewById(R.id.langIcon2);
        flagIcon3 = (ImageView)findViewById(R.id.langIcon3);
        flagIcon4 = (ImageView)findViewById(R.id.langIcon4);
        flagIcon5 = (ImageView)findViewById(R.id.langIcon5);
        flagIcon6 = (ImageView)findViewById(R.id.langIcon6);
        flagIcon7 = (ImageView)findViewById(R.id.langIcon7);
        flagIcon8 = (ImageView)findViewById(R.id.langIcon8);
        flagIcon9 = (ImageView)findViewById(R.id.langIcon9);
        flagIcon10 = (ImageView)findViewById(R.id.langIcon10);
        backButton = (ImageView)findViewById(R.id.backButton);
        // onClick and the restore blocks below both retitle titleText and subtitleText. On
        // Continue, titleText's current text is also saved as lang_txt.
        titleText = (TextView)findViewById(R.id.titleText);
        subtitleText = (TextView)findViewById(R.id.subtitleText);
        labelEnglish = (TextView)findViewById(R.id.labelOption10);
        labelTelugu = (TextView)findViewById(R.id.labelOption2);
        labelHindi = (TextView)findViewById(R.id.labelOption1);
        labelKannada = (TextView)findViewById(R.id.labelOption4);
        labelTamil = (TextView)findViewById(R.id.labelOption3);
        labelMyanmar = (TextView)findViewById(R.id.labelOption5);
        labelBengali = (TextView)findViewById(R.id.labelOption7);
        labelGujarati = (TextView)findViewById(R.id.labelOption6);
        labelMarathi = (TextView)findViewById(R.id.labelOption8);
        labelOdia = (TextView)findViewById(R.id.labelOption9);
        // The second labels keep their id numbers as field names, with ids running from 13 to 21.
        labelOption13 = (TextView)findViewById(R.id.labelOption13);
        labelOption14 = (TextView)findViewById(R.id.labelOption14);
        labelOption15 = (TextView)findViewById(R.id.labelOption15);
        labelOption16 = (TextView)findViewById(R.id.labelOption16);
        labelOption17 = (TextView)findViewById(R.id.labelOption17);
        labelOption18 = (TextView)findViewById(R.id.labelOption18);
        labelOption19 = (TextView)findViewById(R.id.labelOption19);
        labelOption20 = (TextView)findViewById(R.id.labelOption20);
        labelOption21 = (TextView)findViewById(R.id.labelOption21);
        // Must be bound before the lang_flag check below hides it.
        langContainer = (LinearLayout)findViewById(R.id.langContainer);
        // Sets the kept Typeface on titleText, which must already be bound.
        titleText.setTypeface(fontTypeface);
        // prefs and loadPrefs open the same "languages" file, and getSharedPreferences returns one
        // shared instance per name within a process. So a read through either sees what
        // prefsEditor has committed.
        prefs = getSharedPreferences("languages", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        SharedPreferences loadPrefs = getSharedPreferences("languages", Context.MODE_PRIVATE);
        // lang_flag is true once a Continue has stored a language. The row container and subtitle
        // are then hidden and the back button is shown, so the screen offers only Continue and
        // back. With no file or no key, getBoolean returns false and the full picker stays.
        if (loadPrefs.getBoolean("lang_flag", false)) {
            langContainer.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
        // lang_type defaults to "" when absent. A non-empty value goes through ten independent if
        // blocks, and since the codes differ at most one matches. A non-empty code that matches
        // none, such as "xx", still enters this branch but changes nothing. The labels then keep
        // their layout colours, and the reset colours in the else branch are not applied.
        String langType = loadPrefs.getString("lang_type", "");
        if (langType != null && langType != "") {
            // The "en", "te" and "hi" blocks give the other main labels R.color.lang_label_reset.
            // The blocks from "ka" onward give them R.color.lang_label_normal, as onClick does.
            // The "en" block, like option 10, leaves every second label unselected.
            if (langType.equals("en")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("Choose Language / \u0c2d\u0c3e\u0c37 \u0c0e\u0c02\u0c1a\u0c41\u0c15\u0c4b\u0c02\u0c21\u0c3f");
                subtitleText.setText(R.string.choose_language_subtitle);
                continueButton.setText("Continue / \u0c15\u0c4a\u0c28\u0c38\u0c3e\u0c17\u0c3f\u0c02\u0c1a\u0c02\u0c21\u0c3f");
            }
            // Restores the "te" state stored by option 2. labelTelugu and labelOption13 take the
            // selected colour, and the title and subtitle are the same literals as that case.
            if (langType.equals("te")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0c2d\u0c3e\u0c37 \u0c0e\u0c02\u0c1a\u0c41\u0c15\u0c4b\u0c02\u0c21\u0c3f / Choose Language");
                subtitleText.setText("\u0c2e\u0c40\u0c30\u0c41 '\u0c28\u0c3e\u0c35\u0c3f\u0c17\u0c47\u0c37\u0c28\u0c4d' \u0c35\u0c3f\u0c2d\u0c3e\u0c17\u0c02\u0c32\u0c4b \u0c24\u0c30\u0c41\u0c35\u0c3e\u0c24 \u0c2d\u0c3e\u0c37 \u0c2e\u0c3e\u0c30\u0c4d\u0c1a\u0c35\u0c1a\u0c4d\u0c1a\u0c41");
                continueButton.setText("\u0c15\u0c4a\u0c28\u0c38\u0c3e\u0c17\u0c3f\u0c02\u0c1a\u0c02\u0c21\u0c3f / Continue");
            }
            // Restores the "hi" state stored by option 1. labelHindi and labelOption14 take the
            // selected colour, with the same title, subtitle and button texts as that case.
            if (langType.equals("hi")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_reset));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u092d\u093e\u0937\u093e \u091a\u0941\u0928\u0947\u0902 / Choose Language");
                subtitleText.setText("\u0906\u092a '\u0928\u0947\u0935\u093f\u0917\u0947\u0936\u0928' \u0905\u0928\u0941\u092d\u093e\u0917 \u0938\u0947 \u092c\u093e\u0926 \u092e\u0947\u0902 \u092d\u093e\u0937\u093e \u092c\u0926\u0932 \u0938\u0915\u0924\u0947 \u0939\u0948\u0902");
                continueButton.setText("\u091c\u093e\u0930\u0940 \u0930\u0939\u0928\u093e / Continue");
            }
            // Restores the "ka" state stored by option 4. labelKannada and labelOption15 take the
            // selected colour, and the three texts match that case.
            if (langType.equals("ka")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0cad\u0cbe\u0cb7\u0cbe \u0c86\u0caf\u0ccd\u0c95\u0cc6/ Choose Language");
                subtitleText.setText("\u0ca8\u0cbf\u0cd5\u0cb5\u0cc1 '\u0cb8\u0c82\u0c9a\u0cbe\u0cb0' \u0cb5\u0cbf\u0cad\u0cbe\u0c97\u0ca6\u0cbf\u0c82\u0ca6 \u0ca8\u0c82\u0ca4\u0cb0 \u0cad\u0cbe\u0cb7\u0cc6 \u0cac\u0ca6\u0cb2\u0cbe\u0caf\u0cbf\u0cb8\u0cac\u0cb9\u0cc1\u0ca6\u0cc1");
                continueButton.setText("\u0cae\u0cc1\u0c82\u0ca6\u0cc1\u0cb5\u0cb0\u0cbf\u0cb8\u0cbf / Continue");
            }
            // Restores the "ta" state stored by option 3. labelTamil and labelOption16 take the
            // selected colour, and the texts match that case.
            if (langType.equals("ta")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0bae\u0bc6\u0bbe\u0bb4\u0bbf \u0ba4\u0bc7\u0bb0\u0bcd\u0bb5\u0bc1 / Choose Language");
                subtitleText.setText("\u0ba8\u0bc0\u0b99\u0bcd\u0b95\u0bb3\u0bcd '\u0b8a\u0b9f\u0bc1\u0bb0\u0bc1\u0bb5\u0bb2\u0bcd' \u0baa\u0bbf\u0bb0\u0bbf\u0bb5\u0bbf\u0bb2\u0bcd \u0b87\u0bb0\u0bc1\u0ba8\u0bcd\u0ba4\u0bc1 \u0baa\u0bbf\u0ba9\u0bcd\u0ba9\u0bb0\u0bcd \u0bae\u0bc6\u0bbe\u0bb4\u0bbf\u0baf\u0bc8 \u0bae\u0bbe\u0bb1\u0bcd\u0bb1 \u0bae\u0bc1\u0b9f\u0bbf\u0baf\u0bc1\u0bae\u0bcd");
                continueButton.setText("\u0ba4\u0bc6\u0bbe\u0b9f\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4\u0bc1 / Continue");
            }
            // Restores "mm", the code option 5 stores; option 5's locale string "ma" would instead
            // match the block further down. labelMyanmar and labelOption17 take the selected
            // colour.
            if (langType.equals("mm")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0d2d\u0d3e\u0d37 \u0d24\u0d3f\u0d30\u0d1e\u0d4d\u0d1e\u0d46\u0d1f\u0d41\u0d15\u0d4d\u0d15\u0d41\u0d15 / Choose Language");
                subtitleText.setText("\u0d28\u0d3f\u0d19\u0d4d\u0d19\u0d7e '\u0d28\u0d3e\u0d35\u0d3f\u0d17\u0d47\u0d37\u0d7b' \u0d35\u0d3f\u0d2d\u0d3e\u0d17\u0d24\u0d4d\u0d24\u0d3f\u0d7d \u0d28\u0d3f\u0d28\u0d4d\u0d28\u0d4d \u0d2a\u0d3f\u0d28\u0d4d\u0d28\u0d40\u0d1f\u0d4d \u0d2d\u0d3e\u0d37 \u0d2e\u0d3e\u0d31\u0d4d\u0d31\u0d3e\u0d28\u0d3e\u0d15\u0d41\u0d02");
                continueButton.setText("\u0d24\u0d41\u0d1f\u0d30\u0d41\u0d15 / Continue");
            }
            // Restores "bn", stored by option 7. labelBengali and labelOption18 take the selected
            // colour.
            if (langType.equals("bn")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u09ad\u09be\u09b7\u09be \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09a8 \u0995\u09b0\u09c1\u09a8 / Choose Language");
                subtitleText.setText("\u0986\u09aa\u09a8\u09bf '\u09a8\u09cd\u09af\u09be\u09ad\u09bf\u0997\u09c7\u09b6\u09a8' \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc \u09a5\u09c7\u0995\u09c7 \u09aa\u09b0\u09c7 \u09ad\u09be\u09b7\u09be \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09c7\u09a8");
                continueButton.setText("\u09af\u09be\u09a8 / Continue");
            }
            // Restores "gu", stored by option 6. labelGujarati and labelOption19 take the selected
            // colour.
            if (langType.equals("gu")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u0aad\u0abe\u0ab7\u0abe \u0aaa\u0ab8\u0a82\u0aa6 \u0a95\u0ab0\u0acb / Choose Language");
                subtitleText.setText("\u0aa4\u0aae\u0ac7 \u0aa8\u0ac7\u0ab5\u0abf\u0a97\u0ac7\u0ab6\u0aa8 '\u0ab5\u0abf\u0aad\u0abe\u0a97\u0aae\u0abe\u0a82 \u0aae\u0abe\u0a82\u0aa5\u0ac0 \u0aaa\u0abe\u0a9b\u0ab3\u0aa5\u0ac0 \u0aad\u0abe\u0ab7\u0abe \u0aac\u0aa6\u0ab2\u0ac0 \u0ab6\u0a95\u0acb \u0a9b\u0acb");
                continueButton.setText("\u0a9a\u0abe\u0ab2\u0ac1 / Continue");
            }
            // Restores "ma", the code stored by option 8. labelMarathi and labelOption20 take the
            // selected colour, and the texts match option 8.
            if (langType.equals("ma")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                titleText.setText("\u092d\u093e\u0937\u093e \u0928\u093f\u0935\u0921\u093e / Choose Language");
                subtitleText.setText("\u0906\u092a\u0923 '\u0928\u0947\u0935\u094d\u0939\u093f\u0917\u0947\u0936\u0928 \u0935\u093f\u092d\u093e\u0917\u093e\u0924\u0940\u0932 \u0928\u0902\u0924\u0930 \u092d\u093e\u0937\u093e \u092c\u0926\u0932\u0942 \u0936\u0915\u0924\u0947");
                continueButton.setText("\u0938\u0941\u0930\u0942 / Continue");
            }
            // Restores "or", stored by option 9. labelOdia and labelOption21 take the selected
            // colour.
            if (langType.equals("or")) {
                labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelHindi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelKannada.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelTamil.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelBengali.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_normal));
                labelOdia.setTextColor(getResources().getColor(R.color.lang_label_selected));
                labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
                labelOption21.setTextColor(getResources().getColor(R.color.lang_label_selected));
                titleText.setText("\u0b1a\u0b42\u0b38\u0b47  \u0b32\u0b19\u0b4d\u0b17\u0b41\u0b06\u0b17\u0b47  / Choose Language");
                subtitleText.setText("\u0b2f\u0b4b\u0b09 \u0b1a\u0b3e\u0b01  \u0b1a\u0b3e\u0b19\u0b4d\u0b17  \u0b25\u0b47  \u0b32\u0b19\u0b4d\u0b17\u0b41\u0b06\u0b17\u0b47  \u0b32\u0b1f\u0b30  \u0b2b\u0b3e\u0b30\u0b4d\u0b2e  '\u0b28\u0b3e\u0b2d\u0b3f\u0b17\u0b38\u0b28'  \u0b38\u0b47\u0b15\u0b4d\u0b38\u0b28 ");
                continueButton.setText("\u0b15\u0b02\u0b1f\u0b3f\u0b28\u0b41\u0b71\u0b47 / Continue");
            }
        }
        else {
            // With no saved code, all main labels take colour R.color.lang_label_reset and all
            // second labels take R.color.lang_sublabel_normal. Title, subtitle and button keep
            // their layout text.
            labelEnglish.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelTelugu.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelHindi.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelKannada.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelTamil.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelMyanmar.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelBengali.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelGujarati.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelMarathi.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelOdia.setTextColor(getResources().getColor(R.color.lang_label_reset));
            labelOption13.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
            labelOption14.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
            labelOption15.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
            labelOption16.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
            labelOption17.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
            labelOption18.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
            labelOption19.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
            labelOption20.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
            labelOption21.setTextColor(getResources().getColor(R.color.lang_sublabel_normal));
        }
        // Back finishes this activity without writing any preference or starting a request.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Continue handler, run by a user tap or by performClick from onClick. It picks the next
        // screen from the login state, then chooses the code to store. That is the code tapped on
        // this visit if languageChosen is true and selectedLangCode is set. Otherwise it is the
        // saved lang_type if lang_flag is true and lang_type is non-empty, else "en". Every path
        // commits lang_flag, lang_txt and lang_type, starts SaveLanguageTask with selectedLangCode
        // and opens the next activity with the lang_enter and lang_exit animations.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in path: sends an analytics event, opens HomePageAfterLogin, and finishes
                // this activity on every sub-path.
                if (session.isLoggedIn()) {
                    // Sends one event whose category and action are both "Choose Language", before
                    // any preference is written.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Choose Language")
                            .setAction("Choose Language")
                            .build());
                    // Reads the saved values fresh on each tap instead of reusing what onCreate
                    // saw. A code committed by an earlier Continue on the same instance therefore
                    // counts as saved.
                    SharedPreferences loadPreferred = getSharedPreferences("languages", Context.MODE_PRIVATE);
                    String langCode = loadPreferred.getString("lang_type", "");
                    Boolean langSaved = loadPreferred.getBoolean("lang_flag", false);
                    Intent loginIntent = new Intent(ChooseLanguageActivity.this, HomePageAfterLogin.class);
                    // The saved branch needs both lang_flag true and a non-empty lang_type.
                    if (langSaved && langCode != "") {
                        // Example: lang_type was "te" and option 3 was tapped on this visit.
                        // selectedLangCode is "ta" and languageChosen is true, so "ta" replaces
                        // "te". lang_txt takes the title option 3 just set, and the request sends
                        // "ta".
                        if (selectedLangCode != null && languageChosen) {
                            prefsEditor.putBoolean("lang_flag", languageChosen);
                            prefsEditor.putString("lang_txt", titleText.getText().toString());
                            prefsEditor.putString("lang_type", selectedLangCode);
                            // commit writes synchronously, so the new values are in place before
                            // the next activity starts and reads them.
                            prefsEditor.commit();
                            new SaveLanguageTask().execute(selectedLangCode);
                            startActivity(loginIntent);
                            // Called right after startActivity so that lang_enter animates the
                            // incoming screen and lang_exit this one.
                            overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
                            finish();
                        } else {
                            prefsEditor.putBoolean("lang_flag", langSaved);
                            prefsEditor.putString("lang_txt", titleText.getText().toString());
                            prefsEditor.putString("lang_type", langCode);
                            prefsEditor.commit();
                            new SaveLanguageTask().execute(selectedLangCode);
                            startActivity(loginIntent);
                            overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
                            finish();
                        }
                    }
                    else {
                        // Reached when nothing is saved yet or lang_flag is false. A tapped code
                        // is stored; without a tap, English is used.
                        if (selectedLangCode != null && languageChosen)
                        {
                            prefsEditor.putBoolean("lang_flag", languageChosen);
                            prefsEditor.putString("lang_txt", titleText.getText().toString());
                            prefsEditor.putString("lang_type", selectedLangCode);
                            prefsEditor.commit();
                            new SaveLanguageTask().execute(selectedLangCode);
                            startActivity(loginIntent);
                            overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
                            finish();
                        }
                        else // nothing picked yet: fall back to English
                        {
                            // Setting languageChosen and the English-first title here stores
                            // lang_flag and lang_txt just as an option 10 tap would, though the
                            // labels are not recoloured.
                            languageChosen = true;
                            titleText.setText("Choose Language / \u0c2d\u0c3e\u0c37 \u0c0e\u0c02\u0c1a\u0c41\u0c15\u0c4b\u0c02\u0c21\u0c3f");
                            selectedLangCode = "en";
                            prefsEditor.putBoolean("lang_flag", languageChosen);
                            prefsEditor.putString("lang_txt", titleText.getText().toString());
                            prefsEditor.putString("lang_type", selectedLangCode);
                            prefsEditor.commit();
                            new SaveLanguageTask().execute(selectedLangCode);
                            startActivity(loginIntent);
                            overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
                            finish();
                        }
                    }
                }
                else
                {
                    // Logged-out path. It chooses the code in the same way but sends no analytics
                    // event, and its target is SigninSignupHome. finish() is not called, so this
                    // activity stays below the next one and Back returns to it.
                    SharedPreferences loadPreferred = getSharedPreferences("languages", Context.MODE_PRIVATE);
                    String langCode = loadPreferred.getString("lang_type", "");
                    Boolean langSaved = loadPreferred.getBoolean("lang_flag", false);
                    Intent loginIntent = new Intent(ChooseLanguageActivity.this, SigninSignupHome.class);
                    if (langSaved && langCode != "") {
                        if (selectedLangCode != null && languageChosen) {
                            prefsEditor.putBoolean("lang_flag", languageChosen);
                            prefsEditor.putString("lang_txt", titleText.getText().toString());
                            prefsEditor.putString("lang_type", selectedLangCode);
                            prefsEditor.commit();
                            new SaveLanguageTask().execute(selectedLangCode);
                            startActivity(loginIntent);
                            // Unlike the logged-in path, no finish() follows the transition.
                            overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
                        } else {
                            prefsEditor.putBoolean("lang_flag", langSaved);
                            prefsEditor.putString("lang_txt", titleText.getText().toString());
                            prefsEditor.putString("lang_type", langCode);
                            prefsEditor.commit();
                            // As on the logged-in path, the request carries selectedLangCode while
                            // the preferences keep langCode.
                            new SaveLanguageTask().execute(selectedLangCode);
                            startActivity(loginIntent);
                            overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
                        }
                    }
                    else {
                        if (selectedLangCode != null && languageChosen)
                        {
                            prefsEditor.putBoolean("lang_flag", languageChosen);
                            prefsEditor.putString("lang_txt", titleText.getText().toString());
                            prefsEditor.putString("lang_type", selectedLangCode);
                            prefsEditor.commit();
                            new SaveLanguageTask().execute(selectedLangCode);
                            startActivity(loginIntent);
                            overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
                        }
                        else // nothing picked yet: fall back to English
                        {
                            // Same English fallback as the logged-in path. Because this activity
                            // is not finished, coming back to it keeps languageChosen true and
                            // selectedLangCode "en". A later Continue then takes the tapped-code
                            // branch and stores "en" again.
                            languageChosen = true;
                            titleText.setText("Choose Language / \u0c2d\u0c3e\u0c37 \u0c0e\u0c02\u0c1a\u0c41\u0c15\u0c4b\u0c02\u0c21\u0c3f");
                            selectedLangCode = "en";
                            prefsEditor.putBoolean("lang_flag", languageChosen);
                            prefsEditor.putString("lang_txt", titleText.getText().toString());
                            prefsEditor.putString("lang_type", selectedLangCode);
                            prefsEditor.commit();
                            new SaveLanguageTask().execute(selectedLangCode);
                            startActivity(loginIntent);
                            overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
                        }
                    }
                }
            }
        });
    }

    /**
     * Background request that reports the chosen code to the server. doInBackground runs
     * requestSaveLanguage off the main thread, and onPostExecute hands the reply to
     * handleSaveResponse on the main thread. It reads the activity's serverUrl, userId, token,
     * deviceId, platformId, appVersion and session fields, all set in onCreate. Each Continue
     * creates a new instance because an AsyncTask can be executed only once.
     */
    private class SaveLanguageTask extends AsyncTask<String, Void, String>
    {
        /**
         * Adds nothing to the base class, and no progress is shown while the request runs.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Called only from doInBackground and uses just the first argument. Every caller passes
         * exactly one code, which is null on the Continue path that re-stores a saved code.
         */
        protected String requestSaveLanguage(String... languagecode)
        {
            // Plain concatenation of serverUrl and "saveLanguage".
            String apiUrl = serverUrl + "saveLanguage";
            ApiClient client = new ApiClient(getApplicationContext());
            // Returns whatever ApiClient.checkAppVersion gives for these seven arguments, and that
            // string becomes the result passed to onPostExecute. The client is built with the
            // application context, not the activity.
            return client.checkAppVersion(apiUrl, userId, token, languagecode[0], deviceId, platformId, appVersion);
        }

        /**
         * Runs on the main thread through onPostExecute. A null or empty response only shows the
         * toast R.string.server_not_responding. A response that is not valid JSON, or that lacks
         * "status", throws JSONException, which is printed and leaves the session unchanged. Any
         * status other than "success" (compared ignoring case) is dropped without a message.
         */
        protected void handleSaveResponse(String result)
        {
            // Calls AsyncTask's own onPostExecute, whose default does nothing, not the override
            // below. So it does not loop back into this method.
            super.onPostExecute(result);
            // isEmpty runs only after the null check passes, so both null and "" lead to the
            // toast.
            if(result != null && !result.isEmpty()) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    if(jsonResponse.getString("status").equalsIgnoreCase("success")) {
                        // On success both "phone1" and "phone2" must be present. If either is
                        // missing, getString throws JSONException, which the catch prints.
                        // savePhoneNumbers is then never called, so the session gets both numbers
                        // or neither.
                        String homeNo = jsonResponse.getString("phone1");
                        String bussinessNo = jsonResponse.getString("phone2");
                        session.savePhoneNumbers(homeNo, bussinessNo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs on a worker thread and only forwards the varargs, touching no view.
         */
        @Override
        protected String doInBackground(String... languagecode) {
            return requestSaveLanguage(languagecode);
        }

        /**
         * Runs on the main thread after doInBackground, which is why the toast and the session
         * write in handleSaveResponse are made from here.
         */
        @Override
        protected void onPostExecute(String result) {
            handleSaveResponse(result);
        }

    }
}
