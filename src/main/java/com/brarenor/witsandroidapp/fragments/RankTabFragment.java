/*
 * Shows one ranking list with two tabs, free users and tournament, switching a RecyclerView
 * between the free and premium lists it was created with. getInstance copies both lists into new
 * ArrayLists, and init builds the tabs, which replaces the adapter as each tab is selected. The
 * adapter reports a tapped row's position as a string through the delegate, and
 * handleFriendsModeDialog looks that position up in the list matching the selected tab, then
 * updates the friend's status from the dialog's result.
 */
package com.brarenor.witsandroidapp.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.adapters.RankAdapter;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.views.Delegate;

import java.util.ArrayList;

public class RankTabFragment extends Fragment {
    TabLayout mTabLayout;
    RecyclerView recyclerView;
    Context context;
    ArrayList<FriendModel> rankUserModelListFree;
    ArrayList<FriendModel> rankUserModelListPremium;
    RankAdapter adapter;
    /**
     * Tracks which list the adapter is showing, so positions reported by the adapter are resolved
     * against the same list.
     */
    boolean isPremiumSelected = false;

    /**
     * this will give the new instance of fragment
     *
     * @param rankUserModelListFree
     * @param rankUserModelListPremium
     * @return
     */
    public static RankTabFragment getInstance(ArrayList<FriendModel> rankUserModelListFree,
                                              ArrayList<FriendModel> rankUserModelListPremium) {
        RankTabFragment rankTabFragment = new RankTabFragment();
        // New ArrayLists are made so that later changes to the caller's lists do not change what
        // this fragment shows.
        rankTabFragment.rankUserModelListFree = new ArrayList<>(rankUserModelListFree);
        rankTabFragment.rankUserModelListPremium = new ArrayList<>(rankUserModelListPremium);
        return rankTabFragment;
    }

    /**
     * Keep a reference to the host context
     *
     * @param context
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * this is default method to initialize fragment view
     *
     * @param inflater Layout inflater.
     * @param container Container Group.
     * @param savedInstanceState Previous saved state if any.
     * @return Returned view, which this fragments is going to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank, container, false);
        init(view);
        return view;
    }

    /**
     * this will initialize the ui element
     *
     * @param view the layout view
     */
    private void init(View view) {
        mTabLayout = view.findViewById(R.id.tab_layout);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        // A first adapter on the premium list is set at once; tabView then replaces it as tabs are
        // selected. The user id comes from the stored "id" preference, with an empty string if
        // none is saved.
        adapter = new RankAdapter(context, rankUserModelListPremium,
                StorageUtils.getDataFromPreferences("id", "", context),
                delegate, true);
        recyclerView.setAdapter(adapter);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                LinearLayout tabLayout = (LinearLayout) tab.getCustomView();
                // Position 1 is the tournament tab and shows the premium list; every other
                // position shows the free list.
                if (tab.getPosition() == 1) {
                    isPremiumSelected = true;
                    setAdapter(rankUserModelListPremium);
                } else {
                    isPremiumSelected = false;
                    setAdapter(rankUserModelListFree);
                }

                if (tabLayout != null) {
                    TextView textView = tabLayout.findViewById(R.id.tabHeader);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_medium));
                    textView.setTypeface(null, Typeface.BOLD);
                }
            }

            @Override
            public void onTabUnselected(@Nullable TabLayout.Tab tab) {
                if (tab != null) {
                    LinearLayout tabLayout = (LinearLayout) tab.getCustomView();
                    if (tabLayout != null) {
                        TextView textView = tabLayout.findViewById(R.id.tabHeader);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_xsmall));
                        textView.setTypeface(null, Typeface.NORMAL);
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Adding the first tab selects it automatically (free list), and tabView then selects tab
        // 1, so the fragment opens on the premium list with isPremiumSelected true.
        tabView();
    }

    /**
     * this will set the adapter of the recyclerview
     *
     * @param rankUserModelList
     */
    private void setAdapter(ArrayList<FriendModel> rankUserModelList) {
        // A new adapter is made for each switch instead of changing the data of the existing one.
        adapter = new RankAdapter(context, rankUserModelList,
                StorageUtils.getDataFromPreferences("id", "", context),
                delegate, true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * this will set custom tablayout view
     */
    public void tabView() {
        String[] lblTabs = {context.getResources().getString(R.string.freeUsers),
                context.getResources().getString(R.string.tournament)};
        int[] lblIcons = {R.drawable.star, R.drawable.gem};
        // Labels and icons are paired by index, so both arrays must stay the same length and order
        // as the positions checked in the tab listener.
        for (int i = 0; i < lblTabs.length; i++) {
            TabLayout.Tab tab = mTabLayout.newTab();
            View customView = LayoutInflater.from(context).inflate(R.layout.layout_tab_rank_fp, null);
            TextView lblTabHeader = customView.findViewById(R.id.tabHeader);
            ImageView tabIcon = customView.findViewById(R.id.tabIcon);
            lblTabHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_xsmall));
            tabIcon.setImageResource(lblIcons[i]);

            lblTabHeader.setText(lblTabs[i]);
            tab.setCustomView(customView);
            mTabLayout.addTab(tab);
            if (i == 1)
                tab.select();
        }
    }

    /**
     * this will handle dialog of the friends list
     *
     * @param modelPosition
     */
    public void handleFriendsModeDialog(int modelPosition) {
        // The position came from the adapter of the list shown now, so it indexes the same list
        // chosen here; an out-of-range value throws IndexOutOfBoundsException.
        ArrayList<FriendModel> friendModelArrayList;
        if (isPremiumSelected) {
            friendModelArrayList = rankUserModelListPremium;
        } else {
            friendModelArrayList = rankUserModelListFree;
        }
        FriendModel friendModel = friendModelArrayList.get(modelPosition);
        DialogUtils.handleFriendsModelDialog(context, friendModel, new Delegate() {
            @Override
            public void callback(String type) {
                // The status is moved forward from the action done in the dialog: a sent request
                // becomes request sent, an accepted request becomes friends, and both removing a
                // friend and deleting a request end at no relationship. Other result types leave
                // the status unchanged.
                if (type.equals("add_friend")) {
                    friendModel.setStatus(Constants.USER_STATUS.FRIEND_REQUEST_SENT.value);
                } else if (type.equals("friend_request")) {
                    friendModel.setStatus(Constants.USER_STATUS.ALREADY_FRIENDS.value);
                } else if (type.equals("already_friends")) {
                    friendModel.setStatus(Constants.USER_STATUS.NO_RELATIONSHIP.value);
                } else if (type.equals("friend_request_delete")) {
                    friendModel.setStatus(Constants.USER_STATUS.NO_RELATIONSHIP.value);
                }
            }
        });
    }

    /**
     * this will be callback from rank adapter
     */
    Delegate delegate = new Delegate() {
        @Override
        public void callback(String type) {
            // The adapter sends the row position as a decimal string; a non-numeric value would
            // throw NumberFormatException.
            handleFriendsModeDialog(Integer.parseInt(type));
        }
    };
}
