/*
 * Shows a four-page swipeable intro with a dot indicator, then hands off to the Splash activity.
 * onCreate first checks a session flag and heads to Splash when it is not set; otherwise it builds
 * the pager from SlidePagerAdapter and ScaleFadePageTransformer. The adapter, the page listener
 * and renderDots all read the shared pageLayouts and view fields, so these are assigned before the
 * adapter is attached. Reaching the last page and tapping the next button both end in goToSplash.
 */
package com.tortenia.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.SessionManager;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.beforelogin.Splash;

public class WelcomeActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private LinearLayout dotsContainer;
    private int[] pageLayouts;
    Typeface typeface;
    LinearLayout nextButton;
    TextView titleView;
    private SessionManager sessionManager;

    /**
     * Rebuilds the indicator on every call. removeAllViews drops the previous dots so they don't
     * pile up. One bullet per page is added in gray, with index 3 made transparent, and then the
     * dot at currentPage gets the theme colour. currentPage must lie in 0..pageLayouts.length-1,
     * or the array index throws.
     */
    private void renderDots(int currentPage) {
        int dotCount = pageLayouts.length;
        TextView[] dots = new TextView[dotCount];

        int[] activeColors = getResources().getIntArray(R.array.array_intro_screen_active_dots);
        int[] inactiveColors = getResources().getIntArray(R.array.array_intro_screen_inactive_dots);

        dotsContainer.removeAllViews();
        for (int i = 0; i < dotCount; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            if (i == 3) {
                dots[i].setTextColor(getResources().getColor(android.R.color.transparent));
            } else {
                dots[i].setTextColor(getResources().getColor(R.color.gray));
            }
            dotsContainer.addView(dots[i]);
        }

        if (dots.length > 0) {
            dots[currentPage].setTextColor(getResources().getColor(R.color.app_theme_color));
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            renderDots(position);
            // For four layouts the last index is 3; selecting it runs the same click path as the
            // next button, so the user leaves the intro without tapping.
            if (position == pageLayouts.length - 1) {
                nextButton.performClick(); // simulates button click after last page
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void setTransparentStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public class SlidePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override public int getCount() { return pageLayouts.length; }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false and then added explicitly; the returned view is the
            // page key that isViewFromObject compares by identity and destroyItem removes.
            View layout = inflater.inflate(pageLayouts[position], container, false);
            container.addView(layout);
            return layout;
        }
        @Override public boolean isViewFromObject(View view, Object obj) { return view == obj; }
        @Override public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }
    }

    public class ScaleFadePageTransformer implements ViewPager.PageTransformer {
        private float minScale = 0.75f;

        /**
         * position is the page's offset from the centred page, in page widths. Beyond -1 or 1 the
         * page is hidden, and from -1 to 0 it is reset and slides normally. From 0 to 1 an
         * opposite translation pins it in place while it fades and shrinks. Example: at 0.5, alpha
         * is 0.5, translation is half a width leftwards and scale is 0.75 + 0.25 × 0.5 = 0.875; at
         * 1 the scale reaches minScale 0.75.
         */
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            if (position < -1) {
                view.setAlpha(0f);
            } else if (position <= 0) {
                view.setAlpha(1f);
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            } else if (position <= 1) {
                view.setAlpha(1f - position);
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = minScale + (1 - minScale) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else {
                view.setAlpha(0f);
            }
        }
    }

    private void goToSplash() {
        // Clears the flag tested at the top of onCreate, so a later launch of this activity
        // redirects straight to Splash.
        sessionManager.setWelcomeShown(false);
        Intent intent = new Intent(WelcomeActivity.this, Splash.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(this);
        // finish only schedules closing, so the setup below still runs after the redirect.
        if(!sessionManager.isWelcomeShown()) {
            goToSplash();
            finish();
            // Go to Splash screen
        }

        // Lay the content out behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_welcome);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        viewPager = findViewById(R.id.pager);
        dotsContainer = findViewById(R.id.layoutDots);
        nextButton = findViewById(R.id.llbtnnxt);
        titleView = findViewById(R.id.tv);

        titleView.setTypeface(typeface);

        pageLayouts = new int[]{R.layout.steep_one_wlcm, R.layout.steep_two_wlcm, R.layout.steep_three_wlcm, R.layout.steep_four_wlcm};
        // Highlights the first dot before any page-change event has fired.
        renderDots(0);
        setTransparentStatusBar();

        SlidePagerAdapter adapter = new SlidePagerAdapter();
        // Passing true draws pages last to first, so the page sliding in from the left is painted
        // over the one fading in place on the right.
        viewPager.setPageTransformer(true, new WelcomeActivity.ScaleFadePageTransformer());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSplash();
            }
        });
    }

}
