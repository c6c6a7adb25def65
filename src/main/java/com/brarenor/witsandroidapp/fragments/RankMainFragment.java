/*
 * Shows a topic's ranking as two tabs, country and global, each a RankTabFragment loaded into the
 * child frame. After the view is built it requests the rankings for the topic id from the
 * arguments; a reply with a body is split by premium flag into free and premium lists for each
 * tab. The titles list and the fragment list are filled in step, and tab position i always refers
 * to index i of both. Selecting a tab swaps the matching fragment into the child container on a
 * posted transaction.
 */
package com.brarenor.witsandroidapp.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.RankMainResponse;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RankMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Parallel to mFragmentList: the title at index i labels the tab whose fragment is at index i.
     */
    private final List<String> mFragmentTitle = new ArrayList<>();
    private final List<RankTabFragment> mFragmentList = new ArrayList<>();
    /**
     * Read from the arguments and sent with the ranking request; it stays null if no arguments
     * were given.
     */
    String topicId;
    TabLayout tabLayout;
    Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_main, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        tabLayout = view.findViewById(R.id.tab_layout);
        TextView btnBack = view.findViewById(R.id.btnBack);
        ImageView iconTopic = view.findViewById(R.id.iconTopic);
        TextView lblTopicName = view.findViewById(R.id.lblTopicName);
        btnBack.setOnClickListener(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            int topicImage = bundle.getInt("topic_image");
            String title = bundle.getString("topic_name");
            topicId = bundle.getString("topic_id");
            iconTopic.setImageResource(topicImage);
            lblTopicName.setText(title);
        }

        // Registered before any tab is added so the selection made while tabs are built also loads
        // the first fragment.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                // Assumes the root of fragment_tab_layout is a RelativeLayout; any other root
                // would make this cast fail.
                RelativeLayout relativeLayout = (RelativeLayout) customView;
                TextView textView = relativeLayout.findViewById(R.id.tabTV);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_medium));
                textView.setTypeface(null, Typeface.BOLD);
                // The selected position indexes mFragmentList directly, which is why tabs are
                // added in the same order as fragments.
                loadFragment(mFragmentList.get(tabLayout.getSelectedTabPosition()));
            }

            @Override
            public void onTabUnselected(@Nullable TabLayout.Tab tab) {
                if (tab != null) {
                    View customView = tab.getCustomView();
                    RelativeLayout relativeLayout = (RelativeLayout) customView;
                    TextView textView = relativeLayout.findViewById(R.id.tabTV);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_xsmall));
                    textView.setTypeface(null, Typeface.NORMAL);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Runs after the listener is attached so that tabs built from the reply trigger fragment
        // loading.
        getRankByTopicId();

    }

    /**
     * This will setup the view pager
     */
    private void setupViewPager(RankMainResponse rankMainResponse) {
        // Cleared so that, on a repeated reply, the two new fragments sit at indexes 0 and 1
        // again.
        if (mFragmentList.size() > 0) {
            mFragmentList.clear();
            mFragmentTitle.clear();
        }
        // Country first, global second: this order fixes the tab positions that tabView and the
        // listener rely on.
        RankTabFragment countryRankFragment = getFragment(rankMainResponse.getRankByCountryList());
        addFragment(countryRankFragment, context.getResources().getString(R.string.country));
        RankTabFragment globalRankFragment = getFragment(rankMainResponse.getRankByGlobalList());
        addFragment(globalRankFragment, context.getResources().getString(R.string.global));
        tabView();

    }

    /**
     * This will load the provided inner fragment
     *
     * @param fragment Fragment to be loaded.
     */
    public void loadFragment(Fragment fragment) {
        // Posting defers the transaction until the current tab callback has returned. When tabs
        // are built, the first added tab is selected automatically and then tab 1 is selected, so
        // two loads are queued and the global one, committed last, ends up shown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.mainFrame, fragment, fragment.getClass().getName());
                // Each tab switch adds an entry to the child back stack under the fragment's class
                // name.
                transaction.addToBackStack(fragment.getClass().getName());
                // Allows the commit even after the host has saved its state, at the cost of losing
                // this change if state is restored.
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * this will return rank fragment
     *
     * @param dataModelArrayList
     * @return
     */
    private RankTabFragment getFragment(ArrayList<FriendModel> dataModelArrayList) {
        ArrayList<FriendModel> rankUserModelListFree = new ArrayList<>();
        ArrayList<FriendModel> rankUserModelListPremium = new ArrayList<>();
        // A null list from the server yields two empty lists instead of failing.
        if (dataModelArrayList != null) {
            for (FriendModel friendModel : dataModelArrayList) {
                // Only the exact string "1" marks a premium user; every other value goes to the
                // free list.
                if (friendModel.getIsPremium().equals("1")) {
                    rankUserModelListPremium.add(friendModel);
                } else {
                    rankUserModelListFree.add(friendModel);
                }
            }
        }
        return RankTabFragment.getInstance(rankUserModelListFree, rankUserModelListPremium);
    }

    /**
     * Handle click listeners
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            ((MainActivity) context).onBack();
        }
    }

    /**
     * this will set custom tab layout view
     */
    public void tabView() {
        for (int i = 0; i < mFragmentList.size(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();

            View customView = LayoutInflater.from(context).inflate(R.layout.fragment_tab_layout, null);
            TextView textView = customView.findViewById(R.id.tabTV);
            ImageView divider = customView.findViewById(R.id.divider);
            // The divider after the last tab is hidden, leaving dividers only between tabs.
            if (i == mFragmentList.size() - 1) {
                divider.setVisibility(View.INVISIBLE);
            }

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_xsmall));
            if (i < mFragmentTitle.size()) {
                textView.setText(mFragmentTitle.get(i));
            }
            tab.setCustomView(customView);
            tabLayout.addTab(tab);
            // Selecting index 1 makes the global ranking the one shown first.
            if (i == 1)
                tab.select();

        }
    }

    /**
     * this will add fragment in the list
     *
     * @param fragment
     * @param title
     */
    public void addFragment(RankTabFragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitle.add(title);
    }

    /**
     * this will get the rank by topic
     */
    private void getRankByTopicId() {
        // The loading dialog is shown before the network check, so the no-network branch has to
        // dismiss it before alerting.
        GeneralUtils.showLoading(context);
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (!GeneralUtils.isNetworkAvailable(context)) {
            GeneralUtils.dismissDialog();
            GeneralUtils.showAlert(context, getString(R.string.internet_not_connected));
            return;
        }
        if (userModel != null) {
            // The request carries the stored user's id, session, country name and this topic id;
            // the callback builds the tabs.
            WitsAPIController.getRankByTopic(userModel.getUserId(), userModel.getSessionId(), topicId, userModel.getCountryName(), new Callback<RankMainResponse>() {
                @Override
                public void onResponse(Call<RankMainResponse> call, Response<RankMainResponse> response) {
                    GeneralUtils.dismissDialog();
                    // A reply without a body (an error status) builds no tabs.
                    if (response.body() != null)
                        setupViewPager(response.body());
                    else
                        GeneralUtils.handleError(context);
                }

                @Override
                public void onFailure(Call<RankMainResponse> call, Throwable t) {
                    GeneralUtils.handleError(context);
                }
            });
        } else {
            // With no stored user, no request is made.
            GeneralUtils.handleError(context);
        }
    }
}
