/*
 * Takes the text an app hands over through the process-text intent and shows a tab pager that
 * currently holds one text-styles page. Two seconds after creation it returns the text repeated
 * with symbols as the result and finishes, so the user's choice in the pager does not change that
 * result. onCreate builds the views through initViews before reading the intent. Of the fragment
 * callbacks shown, replaceText ignores its input and isReplaceAvailable returns false.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.widgets.viewpager.adapter.FbbFragmentAdapter;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.BlankMessageMakerFragment;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.EmojiWordFragment;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.RepeatedTextFragment;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.TextStylesFragment;

public class StylishTextFloatingActivity extends FbbAppCompatActivity implements BlankMessageMakerFragment.TextReplacer, EmojiWordFragment.HostCallback, RepeatedTextFragment.TextResultListener, TextStylesFragment.TextStylesListener {

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    TabLayout tabLayout;

    /**
     * Created lazily by the adapter and then reused, so every getItem(0) call hands back the same
     * fragment.
     */
    TextStylesFragment textStyleFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floating_stylish_text);
        initViews();

        // Runs for any launching intent, even one without EXTRA_PROCESS_TEXT; processText is then
        // null and the concatenated result contains the word "null".
        if(getIntent() != null) {
            handleProcessText();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void initViews() {
        // viewPager is only assigned inside afterLayoutSetup, so setCurrentItem(0) must come after
        // these calls or it dereferences null.
        initData();
        beforeLayoutSetup();
        afterLayoutSetup();
        viewPager.setCurrentItem(0);
    }

    private void handleProcessText(){
        final CharSequence processText = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        logMessage("text (" + getIntent().getAction() + ") : " + processText);

        // The readonly flag is only logged; a result is returned either way.
        boolean readonly = getIntent().getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false);
        logMessage("text readonly : " + readonly);

        // Returns the decorated text to the calling app after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent data = new Intent();

                data.putExtra(Intent.EXTRA_PROCESS_TEXT, processText + " | \u2764 " + processText + " \u2764 : " +processText);
                setResult(RESULT_OK, data);
                finish();
            }
        }, 2000);

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void afterLayoutSetup() {

        viewPager = (ViewPager) findViewById(R.id.floatingActivityViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tlMain);



        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.setOffscreenPageLimit(5);
        // Tabs are built from the adapter's page titles, so this must follow setAdapter.
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }


    @Override
    public void replaceText(CharSequence text) {
    }

    /**
     * Reports that in-place replacement is not offered; replaceText accordingly ignores its
     * argument.
     */
    @Override
    public boolean isReplaceAvailable() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back sets RESULT_CANCELED so the caller receives no replacement text.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Only position 0 has a fragment. getCount, createFragment and getPageTitle must be kept in
     * step.
     */
    public class TabPagerAdapter extends FbbFragmentAdapter {


        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 returns the cached fragment; any other position returns null.
         */
        public BaseSupportFragment createFragment(int position){
            BaseSupportFragment result = null;
            switch (position){
                case 0:
                    if (textStyleFragment == null)
                        textStyleFragment = TextStylesFragment.newInstance(StylishTextFloatingActivity.this);
                    result = textStyleFragment;
                    break;
                default:
                    break;
            }
            return result;

        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets "Stylish Text"; every other position gets a placeholder title.
            String tabTitle;
            switch (position){
                case 0:
                    tabTitle = "Stylish Text";
                    break;
                default:
                    tabTitle  = "To Be Implemented";
                    break;
            }
            return tabTitle;
        }

        @Override
        public int getCount() {
            // Raising this without adding a case in createFragment makes getItem return null for the
            // new pages.
            return 1;
        }
    }

}
