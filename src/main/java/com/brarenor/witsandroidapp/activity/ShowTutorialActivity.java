/*
 * Shows a five-page swipeable onboarding tutorial and, from the last page, sends the user to
 * LoginActivity. onCreate builds the step models with buildTutorialStep, hands them to
 * TutorialStepPagerAdapter and links a CirclePageIndicator to the pager. Start and end events are
 * logged to Flurry. The Get Started button's visibility and its click handler are both driven from
 * the scroll callback.
 */
package com.brarenor.witsandroidapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.adapters.TutorialStepPagerAdapter;
import com.brarenor.witsandroidapp.modelClasses.TutorialStepModel;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ShowTutorialActivity extends AppCompatActivity {


    ViewPager viewPager;
    ArrayList<TutorialStepModel> tutorialScreensList;
    Button getStartedBtn;
    CirclePageIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_tutorial_acitvity);
        FlurryAgent.logEvent(getResources().getString(R.string.Tutotrial_Start));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        getStartedBtn = (Button) findViewById(R.id.getStartedBtn);
        tutorialScreensList = new ArrayList<>();
        // Pages appear in list order; index 4, the last one, is the only page where the Get
        // Started button shows.
        tutorialScreensList.add(buildTutorialStep(R.drawable.first_tutorial_screen, R.drawable.light_blue_background, getResources().getString(R.string.tutorial1_title), getResources().getString(R.string.tutorial1_desc)));
        tutorialScreensList.add(buildTutorialStep(R.drawable.second_tutorial, R.drawable.light_blue_background, getResources().getString(R.string.tutorial2_title), getResources().getString(R.string.tutorial2_desc)));
        tutorialScreensList.add(buildTutorialStep(R.drawable.third_tutorial, R.drawable.orange_background, getResources().getString(R.string.tutorial3_title), getResources().getString(R.string.tutorial3_desc)));
        tutorialScreensList.add(buildTutorialStep(R.drawable.fourth_tutorial, R.drawable.red_background, getResources().getString(R.string.tutorial4_title), getResources().getString(R.string.tutorial4_desc)));
        tutorialScreensList.add(buildTutorialStep(R.drawable.last_tutorial, R.drawable.dark_blue_background, getResources().getString(R.string.tutorial5_title), getResources().getString(R.string.tutorial5_desc)));
        TutorialStepPagerAdapter pagerAdapter = new TutorialStepPagerAdapter(this, tutorialScreensList);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 5 keeps all five pages built whichever one is shown, so swiping never
        // recreates them.
        viewPager.setOffscreenPageLimit(5);


        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {


            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page. While dragging from page 3
                // toward page 4 the position stays 3, so the button stays hidden until page 4
                // settles. Dragging back from page 4 immediately reports 3 and hides the button
                // again.
                if (position == 0) {

                    getStartedBtn.setVisibility(View.GONE);

                } else if (position == 1) {

                    getStartedBtn.setVisibility(View.GONE);
                } else if (position == 2) {

                    getStartedBtn.setVisibility(View.GONE);

                } else if (position == 3) {
                    getStartedBtn.setVisibility(View.GONE);
                } else if (position == 4) {
                    getStartedBtn.setVisibility(View.VISIBLE);
                    // The click listener is set again on every scroll callback for page 4. It logs
                    // the end event, opens LoginActivity and finishes, so Back does not return to
                    // the tutorial.
                    getStartedBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent(getResources().getString(R.string.Tutotrial_End));
                            Intent i = new Intent(ShowTutorialActivity.this, LoginActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Packs one page's image resource, background resource, title and description into a
     * TutorialStepModel for the adapter.
     */
    private TutorialStepModel buildTutorialStep(final Integer image, Integer background, final String title, final String description) {

        final TutorialStepModel tutorialStepModel = new TutorialStepModel();
        tutorialStepModel.setImageTutorial(image);
        tutorialStepModel.setTitle(title);
        tutorialStepModel.setDescription(description);
        tutorialStepModel.setBackground(background);

        return tutorialStepModel;

    }

}
