/*
 * Shows the detail screen for one topic. It displays the topic's icon and name from the arguments,
 * the player's balance and the cost to play (gems for premium users, points otherwise), and a row
 * of friends who can be challenged. Buttons open the topic ranking, go back, open the free-gems
 * screen, or start matchmaking after a currency check. A local broadcast receiver is registered in
 * onAttach and unregistered in onDestroy; it refreshes the balance after an in-app purchase, as
 * onResume also does. The topic-detail tutorial is shown only the first time, controlled by a
 * preference flag.
 */
package com.brarenor.witsandroidapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.EarnFreeGemsActivity;
import com.brarenor.witsandroidapp.activity.FindOpponentActivity;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class TopicDetailFragment extends Fragment implements View.OnClickListener {

    Context context;
    /**
     * Drawable id of the topic image; it stays 0 when there are no arguments and is passed on to
     * the rank screen.
     */
    int resource = 0;
    String topicName = "";
    String topicId = "";
    LinearLayout friendsContainer;
    private LocalBroadcastReceiver localBroadcastReceiver;
    String categoryName = "";

    TextView currencyCount;
    /**
     * Hidden when the player has no friends.
     */
    View friendDataContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Registered as soon as the fragment attaches, before any view exists; it is paired with
        // the unregister call in onDestroy.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_topic_detail, container, false);
        init(v);
        return v;
    }


    private void init(View v) {
        TextView back = (TextView) v.findViewById(R.id.btnBack);
        Button btnGetFreeGems = (Button) v.findViewById(R.id.btnGetFreeGems);
        Button btnRank = (Button) v.findViewById(R.id.btnRank);
        View container = v.findViewById(R.id.playContainer);
        friendsContainer = (LinearLayout) v.findViewById(R.id.friendsContainer);
        ImageView iconTopic = (ImageView) v.findViewById(R.id.iconTopic);
        TextView topicTitle = (TextView) v.findViewById(R.id.lblTopicName);

        currencyCount = (TextView) v.findViewById(R.id.tvCurrencyCount);
        TextView currencyPlayRequired = (TextView) v.findViewById(R.id.tvCurrencyRequired);
        ImageView iconCurrencyRequired = (ImageView) v.findViewById(R.id.iconCurrencyRequired);
        ImageView iconCurrency = (ImageView) v.findViewById(R.id.iconCurrency);

        friendDataContainer = v.findViewById(R.id.friendDataContainer);

        // Falls back to the copy held by StorageUtils when MainStorageUtil has no user model.
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (userModel == null) {
            userModel = StorageUtils.getUserModel(context);
        }
        if (GeneralUtils.isPremiumUser(context)) {
            // The constant is turned into a String because TextView.setText(int) would treat a
            // bare int as a resource id.
            currencyPlayRequired.setText(Constants.MINIMUM_REQUIRED_CURRENCY_FOR_PREMIUM_GAME + "");
            iconCurrency.setImageResource(R.drawable.gem);
            currencyCount.setText(userModel.getGems());
            iconCurrencyRequired.setImageResource(R.drawable.gem);
        } else {
            currencyPlayRequired.setText(Constants.MINIMUM_REQUIRED_CURRENCY_FOR_FREE_GAME + "");
            currencyCount.setText(userModel.getPoints());
            iconCurrencyRequired.setImageResource(R.drawable.star);
            iconCurrency.setImageResource(R.drawable.star);
        }

        // Without arguments, the topic fields keep their empty-string and 0 defaults and the icon
        // and title are not set.
        Bundle args = getArguments();
        if (args != null) {
            resource = args.getInt("topic_image");
            topicId = args.getString("topic_id");
            topicName = args.getString("topic_name");
            categoryName = args.getString("category_name");
            iconTopic.setImageResource(resource);
            topicTitle.setText(topicName);
        }

        btnRank.setOnClickListener(this);
        back.setOnClickListener(this);
        btnGetFreeGems.setOnClickListener(this);
        container.setOnClickListener(this);

        setViewForFriends();

        // The flag is saved as "true" before the tutorial is shown, so later visits skip it. The
        // casts require the host activity to be MainActivity.
        String isTutorialViewed = StorageUtils.getDataFromPreferences("is_td_tutorial_viewed", "false", context);
        if (isTutorialViewed.equals("false")) {
            StorageUtils.saveDataInPreferences("is_td_tutorial_viewed", "true", context);
            ((MainActivity) context).setTopicDetailTutorialVisibility(View.VISIBLE);
            ((MainActivity) context).setTutorialOverlayVisibility(View.GONE);
        }
    }

    private void setViewForFriends() {
        // Clears the row first, so re-creating the view does not add the same friends twice.
        friendsContainer.removeAllViews();
        ArrayList<FriendModel> friendModelArrayList = MainStorageUtil.getInstance(context).getFriendModelArrayList();
        if (friendModelArrayList == null) {
            friendModelArrayList = new ArrayList<>();
        }

        final ArrayList<FriendModel> finalFriendsList = new ArrayList<>(friendModelArrayList);
        // An empty or missing friend list hides the whole friends section and adds no views.
        if (finalFriendsList.size() == 0) {
            friendDataContainer.setVisibility(View.GONE);
            return;
        }

        ImageLoader imageLoader = ImageLoader.getInstance();

        // The same placeholder image is shown while loading, for an empty URI and on failure.
        // Images are cached in memory and on disk and decoded as RGB_565.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic) // resource or drawable
                .showImageForEmptyUri(R.drawable.pic)// resource or drawable
                .showImageOnFail(R.drawable.pic)// resource or drawable
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates one encounter view for each friend, with a 10 px right margin between entries.
        for (int i = 0; i < finalFriendsList.size(); i++) {
            View v = inflater.inflate(R.layout.layout_encounter, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            View userImageContainer = v.findViewById(R.id.userImageContainer);
            TextView tvUserName = (TextView) v.findViewById(R.id.tvUserName);
            ImageView userImage = (ImageView) v.findViewById(R.id.userImage);

            imageLoader.displayImage(finalFriendsList.get(i).getProfileImage(), userImage, options);

            tvUserName.setText(finalFriendsList.get(i).getDisplayName());

            // The index is copied into a final local so the click listener opens the challenge for
            // its own friend.
            final int position = i;
            userImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("display_name", finalFriendsList.get(position).getDisplayName());
                    data.putString("profile_image", finalFriendsList.get(position).getProfileImage());
                    data.putString("friend_id", finalFriendsList.get(position).getId());
                    data.putString("category_name", categoryName);
                    // Type "2" with the topic id as type_id marks a topic challenge; the play
                    // button sends the same pair to matchmaking.
                    data.putString("type", "2");
                    data.putString("type_id", topicId);
                    data.putString("topic_name", topicName);
                    data.putString("is_from" , "TopicDetail");
                    SendChallengeRequestFragment fragment = new SendChallengeRequestFragment();
                    fragment.setArguments(data);
                    ((MainActivity) context).update(fragment, true);
                }
            });
            layoutParams.setMargins(0, 0, 10, 0);
            v.setLayoutParams(layoutParams);
            friendsContainer.addView(v);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Passes the topic's name, id and image to the ranking fragment and opens it through
            // MainActivity.
            case R.id.btnRank: {
                FlurryAgent.logEvent(getResources().getString(R.string.View_Topic_Wise_Ranking));
                Bundle b = new Bundle();
                b.putString("topic_name", topicName);
                b.putString("topic_id", topicId);
                b.putInt("topic_image", resource);

                RankMainFragment rankMainFragment = new RankMainFragment();
                rankMainFragment.setArguments(b);

                ((MainActivity) context).update(rankMainFragment, true);
                break;
            }
            case R.id.btnBack: {
                ((MainActivity) context).onBack();
                break;
            }
            case R.id.btnGetFreeGems: {
                startActivity(new Intent(context, EarnFreeGemsActivity.class));
                break;
            }
            case R.id.playContainer: {
                //Checking currency availability for game
                UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
                // The currency check runs only when a user model is loaded. If the check fails,
                // onClick returns without starting matchmaking; a missing model skips the check
                // entirely.
                if (userModel != null) {
                    if (!GeneralUtils.checkCurrencyAvailability(context, userModel.getGems(), userModel.getPoints())) {
                        return;
                    }
                }

                Intent i = new Intent(context, FindOpponentActivity.class);
                i.putExtra("type", "2");
                i.putExtra("type_id", topicId);
                i.putExtra("topic_name", topicName);
                i.putExtra("category_name", categoryName);

                //Request type
                String game_type = StorageUtils.getRequestTypeFromGameType(context);
                i.putExtra("request_type", game_type);

                i.putExtra("match_type", "findPlayerOpponent");
                startActivity(i);
                break;
            }
        }
    }


    private void registerReceiver() {
        localBroadcastReceiver = new LocalBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_in_app_purchase");
        LocalBroadcastManager.getInstance(context).registerReceiver(localBroadcastReceiver, filter);
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, and the action is checked again before
            // refreshing.
            if (intent.getAction().equals("action_in_app_purchase")) {
                updateCurrency();
            }
        }
    }

    /**
     * Chooses gems or points in the same way as init, but leaves the text unchanged when no user
     * model is loaded, without the StorageUtils fallback.
     */
    private void updateCurrency() {
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (userModel != null) {
            if (GeneralUtils.isPremiumUser(context)) {
                currencyCount.setText(userModel.getGems());
            } else {
                currencyCount.setText(userModel.getPoints());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the shown balance whenever the screen returns to the foreground.
        updateCurrency();
    }

    @Override
    public void onStop() {
        // Hides the topic-detail tutorial whenever the fragment stops, so it does not stay over
        // other screens.
        super.onStop();
        ((MainActivity) context).setTopicDetailTutorialVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localBroadcastReceiver);
    }
}
