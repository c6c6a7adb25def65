/*
 * Builds the home screen: one scrollable section per category held by MainStorageUtil, with a
 * tappable cell for each topic that opens either that topic's details or, in friend-challenge
 * mode, a send-challenge screen. A first-run tutorial overlay is shown once, tracked by a
 * preference flag that is set to "true" as soon as the overlay is armed. After the rows are laid
 * out, a one-shot global layout listener reads the on-screen position of the topic whose id is "8"
 * and places the hint image and popup inside the overlay there. The friend fields are set by
 * getNewArguments and cleared after each challenge launch, so challenge mode lasts for one tap.
 */
package com.brarenor.witsandroidapp.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;

import java.util.ArrayList;

public class HomeFragment extends Fragment {
    LinearLayout topicsMainContainer;

    Context context;
    TextView tvGameTypeDesc;
    RelativeLayout dummyView;
    /**
     * View id given to the cell of the topic with id "8"; the layout listener looks it up. If
     * several topics have that id, the last one built wins.
     */
    int dynamicId = 0;
    /**
     * Set by getNewArguments; a non-null friendId together with the activity's friend-challenge
     * flag sends a topic tap to the challenge screen instead of topic details.
     */
    String friendId, friendName, friendImage;
    /**
     * True only between arming the tutorial in onCreateView and the first setupView call, so a
     * later rebuild does not attach the layout listener again.
     */
    boolean showTutorial = false;

    /**
     * Attach context with fragments from MainActivity.
     *
     * @param context
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Initialize fragment view.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        topicsMainContainer = view.findViewById(R.id.topicsMainContainer);
        dummyView = view.findViewById(R.id.dummyView);
        tvGameTypeDesc = view.findViewById(R.id.tv_game_type_detail);
        // The flag is saved as "true" right away, so the tutorial appears at most once even if the
        // user leaves before dismissing it.
        String isViewed = StorageUtils.getDataFromPreferences("is_home_tutorial_viewed",
                "false", context);
        if (isViewed.equals("false")) {
            showTutorial = true;
            StorageUtils.saveDataInPreferences("is_home_tutorial_viewed",
                    "true", context);
            dummyView.setVisibility(View.VISIBLE);
            // Kept disabled until the layout listener has placed the hint over the target cell.
            dummyView.setEnabled(false);
            ((MainActivity) context).setTutorialOverlayVisibility(View.VISIBLE);
        }
        setupView();
        return view;
    }

    /**
     * This will show topics
     */
    private void setupView() {
        Bundle bundle = getArguments();
        // Without arguments the description view keeps whatever the layout gives it; with
        // arguments, an empty or missing text hides it.
        if (bundle != null) {
            String gameTypeDesc = bundle.getString("game_type_Desc");
            if (!TextUtils.isEmpty(gameTypeDesc)) {
                tvGameTypeDesc.setText(gameTypeDesc);
            } else {
                tvGameTypeDesc.setVisibility(View.GONE);
            }
        }

        // Clearing first lets notifyDataAdded rebuild the whole list without duplicating sections.
        if (topicsMainContainer != null)
            topicsMainContainer.removeAllViews();
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<CategoryModel> categoryModelArrayList = MainStorageUtil.getInstance(context)
                .getCategoryModelArrayList();

        // Each category becomes one section: a heading in upper case plus a row of topic cells in
        // singleTopicContainer.
        for (int j = 0; j < categoryModelArrayList.size(); j++) {
            View topicView = inflater.inflate(R.layout.layout_single_topic_scollable, null);
            TextView txtTopicHeading = topicView.findViewById(R.id.headingTopic);
            txtTopicHeading.setText(categoryModelArrayList.get(j).getTitle().toUpperCase());
            LinearLayout topicsContainer = topicView.findViewById(R.id.singleTopicContainer);
            final ArrayList<TopicsModel> topicsModels = categoryModelArrayList.get(j).getTopicsModelArrayList();
            for (int i = 0; i < topicsModels.size(); i++) {
                View topicsRowView = inflater.inflate(R.layout.layout_topic, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                View imageContainer = topicsRowView.findViewById(R.id.topicImageContainer);
                TextView txtTopicName = topicsRowView.findViewById(R.id.tvTopicName);
                ImageView imgTopic = topicsRowView.findViewById(R.id.iconTopic);
                // The topic id string is parsed as an int to choose the drawable, so a non-numeric
                // id throws NumberFormatException here. The resource is kept final so the click
                // listener can pass it to the detail screen.
                final int resource = GeneralUtils.getImageNameFromId(Integer.parseInt(topicsModels.get(i).getId()));
                imgTopic.setImageResource(resource);
                txtTopicName.setText(topicsModels.get(i).getTitle());
                final int finalI = i;
                imageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Both conditions are needed: a friend id left over from an earlier screen
                        // is ignored unless the activity still reports friend-challenge mode, and
                        // in that case it is dropped in the else branch.
                        if (friendId != null && ((MainActivity) context).isFromFriendChallenge()) {
                            loadSendChallengeFragment(topicsModels.get(finalI).getId(),
                                    topicsModels.get(finalI).getTitle(), topicsModels.get(finalI).getCategoryTitle());
                        } else {
                            friendId = null;
                            Bundle bundle = new Bundle();
                            bundle.putString("topic_name", topicsModels.get(finalI).getTitle());
                            bundle.putInt("topic_image",
                                    resource);
                            bundle.putString("topic_id", topicsModels.get(finalI).getId());
                            bundle.putString("category_name", topicsModels.get(finalI).getCategoryTitle());
                            Fragment topicDetailFragment = new TopicDetailFragment();
                            topicDetailFragment.setArguments(bundle);
                            ((MainActivity) context).update(topicDetailFragment, true);
                        }
                    }
                });
                // Right margin of 10 raw pixels separates neighbouring topic cells.
                layoutParams.setMargins(0, 0, 10, 0);
                topicsRowView.setLayoutParams(layoutParams);
                topicsContainer.addView(topicsRowView);
                // Only the cell for topic "8" gets an id, because it is the one the tutorial hint
                // points at.
                if (((topicsModels.get(i).getId()).equals("8"))) {
                    // View.generateViewId exists only from API 17, so older devices use the helper
                    // in GeneralUtils.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        dynamicId = GeneralUtils.generateViewId();
                    } else {
                        dynamicId = View.generateViewId();
                    }


                    topicsRowView.setId(dynamicId);
                }

            }
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(0, 0, 0, 10);
            topicView.setLayoutParams(linearLayoutParams);
            topicsMainContainer.addView(topicView);
        }

        // Reset before registering so a rebuild through notifyDataAdded does not repeat the
        // tutorial setup.
        if (showTutorial) {
            showTutorial = false;
            // Registered on the container so positions are read only after the rows just added
            // have been measured and placed.
            topicsMainContainer.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            dummyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dummyView.setVisibility(View.GONE);
                    ((MainActivity) context).setTutorialOverlayVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * Positions the tutorial hint once layout is done; it removes itself first so later layout
     * passes do not add more hint views.
     */
    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // removeOnGlobalLayoutListener is available only from API 16; earlier versions use the
            // older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                topicsMainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                topicsMainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Enabled now so the overlay can take the dismissing click only once the hint is in
            // place.
            dummyView.setEnabled(true);
            // If no topic with id "8" was built, dynamicId stays 0, nothing is found and the
            // overlay shows no hint but can still be dismissed.
            View cell = topicsMainContainer.findViewById(dynamicId);
            if (cell != null) {
                int loc[] = new int[2];
                cell.getLocationInWindow(loc);

                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.tutorial_boxing);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Window coordinates are used directly as margins inside dummyView. For example,
                // with the cell at (200, 600), small padding at 8 px and medium at 16 px, the
                // image goes to left 208, top 584.
                lp.setMargins(loc[0] + GeneralUtils.dpToPx(context.getResources().getInteger(R.integer.default_padding_small)),
                        loc[1] - GeneralUtils.dpToPx(context.getResources().getInteger(R.integer.default_padding_medium)), 0, 0);
                imageView.setLayoutParams(lp);
                dummyView.addView(imageView);

                View popupView = LayoutInflater.from(context).inflate(R.layout.layout_popup, null, false);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The popup sits up and left of the cell by multiples of the small padding: with
                // the cell at (200, 600) and small padding at 8 px it is placed at left 200 − 128
                // = 72, top 600 − 80 = 520.
                lp1.setMargins(loc[0] - (GeneralUtils.dpToPx(getResources().getInteger(R.integer.default_padding_small))) * 16,
                        loc[1] - (GeneralUtils.dpToPx(getResources().getInteger(R.integer.default_padding_small))) * 10, 0, 0);
                popupView.setLayoutParams(lp1);
                dummyView.addView(popupView);
            }
        }
    };

    /**
     * This will notify that list is changed so make a change in the UI
     */
    public void notifyDataAdded() {
        // Rebuilds every section from the current storage list; the tutorial is not re-armed
        // because showTutorial is already false.
        setupView();
    }

    /**
     * Will receive the incomming extras
     *
     * @param bundle
     */
    public void getNewArguments(Bundle bundle) {
        // A null bundle leaves any earlier friend values in place.
        if (bundle != null) {
            friendId = bundle.getString("friend_id");
            friendName = bundle.getString("display_name");
            friendImage = bundle.getString("profile_image");
        }
    }

    /**
     * When the user came from the friend challenge screen, open the send challenge request screen
     * for the chosen topic.
     *
     * @param typeId
     * @param topicName
     */
    private void loadSendChallengeFragment(String typeId, String topicName, String categoryName) {

        Bundle bundle = new Bundle();
        /**
         * save data in bundle
         */
        bundle.putString("display_name", friendName);
        bundle.putString("profile_image", friendImage);
        bundle.putString("friend_id", friendId);
        // Type "2" together with type_id marks the challenge as topic-based for the receiving
        // screen.
        bundle.putString("type", "2");
        bundle.putString("type_id", typeId);
        bundle.putString("topic_name", topicName);
        bundle.putString("category_name", categoryName);
        bundle.putString("is_from", "FriendScreen");
        Fragment fragment = new SendChallengeRequestFragment();
        fragment.setArguments(bundle);
        ((MainActivity) context).update(fragment, true);
        // Clearing the friend data after launching makes the next topic tap open topic details
        // unless getNewArguments is called again.
        friendId = null;
        friendImage = null;
        friendName = null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Handle tutorial overlay if visible
     */
    public boolean handleTutorial() {
        // Returns true only when the overlay was visible and has been dismissed through its click
        // listener, so callers know the event was consumed.
        if (dummyView != null && dummyView.getVisibility() == View.VISIBLE) {
            dummyView.performClick();
            return true;
        }
        return false;
    }

    /**
     * This callback is called when fragment is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener may still be registered if layout never ran, so it is removed here as well.
        if (topicsMainContainer != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                topicsMainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            } else {
                topicsMainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        }
    }
}
