/*
 * Shows the global ranking screen for one topic as two tabs, free users and tournament, each
 * backed by a GlobalRankTabFragment of type "FREE" or "PREMIUM". init fills the header from the
 * arguments and wires tab selection. setupViewPager then builds the child list before tabView
 * creates the tabs, so tab selection can index into that list. Picking a tab swaps the matching
 * child into R.id.mainFrame. The fragment also keeps the last list and page each child loaded, per
 * type, so a child that is swapped back in can restore them instead of fetching again.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;

import java.util.ArrayList;
import java.util.List;

public class GlobalRankFragment extends Fragment implements View.OnClickListener {
    Context context;
    TabLayout tabLayout;
    /**
     * These two lists are parallel and indexed by tab position: entry 0 is the FREE child and
     * entry 1 the PREMIUM child, in the order tabView adds the tabs.
     */
    private final List<String> mFragmentTitle = new ArrayList<>();
    private final List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Per-type cache that the children write through setList and read through getList and getPage;
     * pageFree and pagePremium start at 0 and hold a real page number only once setList has run
     * for that type.
     */
    ArrayList<FriendModel> listFree = new ArrayList<>();
    ArrayList<FriendModel> listPremium = new ArrayList<>();
    int pageFree = 0, pagePremium = 0;

    public GlobalRankFragment() {
    }

    String type;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global_rank, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        FlurryAgent.logEvent(getResources().getString(R.string.View_Global_Rankings));
        tabLayout = view.findViewById(R.id.tab_layout);
        ImageView iconTopic = view.findViewById(R.id.iconTopic);
        TextView lblTopicName = view.findViewById(R.id.lblTopicName);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        // The arguments are optional; without them the header keeps the layout's default icon and
        // text.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            int imageId = bundle.getInt("topic_image");
            String topicName = bundle.getString("topic_name");
            iconTopic.setImageResource(imageId);
            lblTopicName.setText(topicName);
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
                // Each tab's custom view is the LinearLayout inflated in tabView; a tab without
                // one would fail here.
                LinearLayout linearLayout = (LinearLayout) tab.getCustomView();
                TextView headerText = linearLayout.findViewById(R.id.tabHeader);
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_size_medium));
                headerText.setTypeface(null, Typeface.BOLD);
                // The selected position picks the child, so the tab order in tabView must match
                // the order of the addFragment calls in setupViewPager.
                loadFragment(mFragmentList.get(tabLayout.getSelectedTabPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab != null) {
                    LinearLayout linearLayout = (LinearLayout) tab.getCustomView();
                    TextView headerText = linearLayout.findViewById(R.id.tabHeader);
                    headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_size_xsmall));
                    headerText.setTypeface(null, Typeface.NORMAL);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        setupViewPager();
    }

    private void setupViewPager() {
        // The lists are fields that survive while the view is rebuilt, so clearing them first
        // keeps exactly two entries when onCreateView runs again.
        if (mFragmentList.size() > 0) {
            mFragmentList.clear();
            mFragmentTitle.clear();
        }
        addFragment(getFragment("FREE"), context.getString(R.string.freeUsers));
        addFragment(getFragment("PREMIUM"), context.getString(R.string.tournament));
        tabView();
    }

    public void loadFragment(Fragment fragment) {
        // Posting runs the child transaction on a later pass of this thread's message loop instead
        // of inside the tab callback. commitAllowingStateLoss lets it go through even if state was
        // already saved.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.mainFrame, fragment, fragment.getClass().getName());
                // Each swap goes on the child back stack under the class name, which is the same
                // for both tabs.
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.commitAllowingStateLoss();
            }
        });
    }

    private Fragment getFragment(String type) {
        return GlobalRankTabFragment.getInstance(type, this);
    }

    @Override
    public void onClick(View v) {
        // This cast needs the hosting activity to be a MainActivity; any other host makes it
        // throw.
        if (v.getId() == R.id.btnBack) {
            ((MainActivity) context).onBack();
        }
    }

    public void tabView() {
        String[] txtTypes = {context.getResources().getString(R.string.freeUsers), context.getResources().getString(R.string.tournament)};
        int tabIcons[] = {R.drawable.star, R.drawable.gem};
        // Both arrays must have the same length. Selecting index 1 opens the view on the
        // tournament tab.
        for (int i = 0; i < txtTypes.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View tabView = LayoutInflater.from(context).inflate(R.layout.layout_tab_rank_fp, null);
            TextView txtHeader = tabView.findViewById(R.id.tabHeader);
            ImageView tabIcon = tabView.findViewById(R.id.tabIcon);
            txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_size_xsmall));
            tabIcon.setImageResource(tabIcons[i]);
            txtHeader.setText(txtTypes[i]);
            tab.setCustomView(tabView);
            tabLayout.addTab(tab);
            if (i == 1) {
                tab.select();
            }
        }
    }

    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitle.add(title);
    }

    /**
     * Stores a copy of the given list, so later changes the child makes to its own list reach the
     * cache only on the next setList. Any type other than "FREE" goes to the premium slot;
     * getList, getPage and clearList follow the same rule.
     */
    public void setList(ArrayList<FriendModel> list, int page, String type) {
        if (type.equals("FREE")) {
            listFree = new ArrayList<>(list);
            pageFree = page;
        } else {
            listPremium = new ArrayList<>(list);
            pagePremium = page;
        }
    }

    /**
     * Returns the cached list itself, not a copy, so a child that keeps it shares it with this
     * cache.
     */
    public ArrayList<FriendModel> getList(String type) {
        if (type.equals("FREE")) {
            return listFree;
        } else {
            return listPremium;
        }
    }

    public int getPage(String type) {
        if (type.equals("FREE")) {
            return pageFree;
        } else {
            return pagePremium;
        }
    }

    /**
     * Empties the cached list in place and leaves its page unchanged; the child follows this with
     * setList for a fresh first page.
     */
    public void clearList(String type) {
        if (type.equals("FREE")) {
            listFree.clear();
        } else {
            listPremium.clear();
        }
    }

}
