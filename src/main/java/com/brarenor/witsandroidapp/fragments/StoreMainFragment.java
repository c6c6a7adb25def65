/*
 * Runs the store screen: a tab strip whose tabs each swap a StoreTABFragment into mainFrame, a gem
 * balance label, an upgrade-to-premium banner, a website button and a one-time tutorial overlay.
 * Categories come from the MainStorageUtil cache, or from getStoreRewards when the cache is empty,
 * which puts a locally built gems category first and caches the merged list. A purchase runs
 * setITEM_SKUAndPoints, purchaseItem, mPurchaseFinishedListener, mConsumeFinishedListener, then
 * updateToPremium or inAppPurchase, all sharing ITEM_SKU, points, mHelper and userModel. A premium
 * upgrade ends in refreshActivityForPremium, which restarts MainActivity.
 */
package com.brarenor.witsandroidapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.StoreWebActivity;
import com.brarenor.witsandroidapp.inappUtils.IabHelper;
import com.brarenor.witsandroidapp.inappUtils.IabResult;
import com.brarenor.witsandroidapp.inappUtils.Purchase;
import com.brarenor.witsandroidapp.modelClasses.StoreCategoryItemModel;
import com.brarenor.witsandroidapp.modelClasses.StoreCategoryModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.StoreMainResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoreMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by every method; it is cast to MainActivity and Activity, so the
     * host activity must be a MainActivity.
     */
    Context context;
    /**
     * Overlay container for the store tutorial; its visibility is the tutorial's on/off state for
     * setIsClicked, handleTutorial and the dismiss click.
     */
    RelativeLayout dummyView;

    /**
     * mFragmentList and mFragmentNamesList are parallel: index i in each is the same category and
     * the same tab position, because tabView adds tabs in list order.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();
    private ArrayList<String> mFragmentNamesList = new ArrayList<>();
    TabLayout tabLayout;
    TextView storeBtn;

    /**
     * Hidden at startup for premium users and again after a successful upgrade.
     */
    View layoutUpgradeToPremium;

    /**
     * Built anew by each purchaseItem call; stays null until the first purchase, so
     * onActivityResult does nothing before then.
     */
    IabHelper mHelper;

    /**
     * ITEM_SKU and points are written by setITEM_SKUAndPoints before purchaseItem and read later
     * by the async listeners and inAppPurchase, so a second call before a purchase finishes
     * overwrites them.
     */
    String ITEM_SKU;
    String points;
    TextView lblAvailableGems;
    FrameLayout mainFrame;
    /**
     * Shared instance taken from MainStorageUtil in init; may be null, which onResume checks for.
     */
    UserModel userModel;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store, container, false);
        // init runs before the view is returned, so every field view is bound by the time any
        // callback fires.
        init(v);
        return v;
    }

    private void init(View v) {
        FlurryAgent.logEvent(getResources().getString(R.string.Store_Screen));
        mainFrame = v.findViewById(R.id.mainFrame);
        dummyView = v.findViewById(R.id.dummyView);
        tabLayout = v.findViewById(R.id.tab_layout);
        layoutUpgradeToPremium = v.findViewById(R.id.layout_upgrade_to_premium);
        lblAvailableGems = v.findViewById(R.id.lblAvailableGems);
        storeBtn = v.findViewById(R.id.storeBtn);
        storeBtn.setOnClickListener(this);
        // The banner is only hidden here; it still gets the click listener below.
        if (GeneralUtils.isPremiumUser(context)){
            layoutUpgradeToPremium.setVisibility(View.GONE);
        }
        layoutUpgradeToPremium.setOnClickListener(this);

        // Tab custom views are RelativeLayouts inflated by tabView; selection switches the label
        // to bold xsmall and unselection back to normal msmall, matching the initial styles in
        // tabView.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                RelativeLayout rl = (RelativeLayout) tab.getCustomView();
                TextView tv = rl.findViewById(R.id.tabTV);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_xsmall));
                tv.setTypeface(null, Typeface.BOLD);
                // The selected position indexes mFragmentList directly. When the first tab is
                // added to an empty TabLayout it is selected automatically, which runs this and
                // loads the first category's fragment.
                loadFragment(mFragmentList.get(tabLayout.getSelectedTabPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab != null) {
                    RelativeLayout rl = (RelativeLayout) tab.getCustomView();
                    TextView tv = rl.findViewById(R.id.tabTV);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_msmall));
                    tv.setTypeface(null, Typeface.NORMAL);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        MainStorageUtil mainStorageUtil=MainStorageUtil.getInstance(context);
        ArrayList<StoreCategoryModel> storeCategoryModelArrayList=mainStorageUtil.getStoreCategoryModels();
        // The network is hit only while the cache is empty; once getStoreRewards has cached a
        // list, later visits build tabs straight from it.
        if (storeCategoryModelArrayList.size()==0){
            getStoreRewards();
        }else {
            setupViewPager(storeCategoryModelArrayList);
        }

// The label reads as the gem count followed by the localized suffix, e.g. 250 gems gives "250 "
// plus gemsAvailable.
userModel=mainStorageUtil.getUserModel();
if (userModel!=null)
        lblAvailableGems.setText(userModel.getGems() + " " + context.getString(R.string.gemsAvailable));

        // Dismissing the tutorial: the first tab's fragment is told to remove its listener, then
        // both this overlay and MainActivity's overlay are hidden.
        dummyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFragmentList.size()>0) {
                    // Safe cast in practice because setupViewPager only adds StoreTABFragment
                    // instances.
                    StoreTABFragment storeTABFragment = (StoreTABFragment) mFragmentList.get(0);
                    storeTABFragment.removeListener();
                }
                dummyView.setVisibility(View.GONE);
                ((MainActivity)context).setTutorialOverlayVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts the transaction to the current thread's looper so it runs after the tab callback
     * returns; commitAllowingStateLoss avoids an exception if state was already saved.
     */
    public void loadFragment(final Fragment newFragment) {

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.mainFrame, newFragment, newFragment.getClass().getName());
                // Every tab switch pushes a back-stack entry, all under the same class-name tag,
                // so Back steps through previously shown tabs.
                fragmentTransaction.addToBackStack(newFragment.getClass().getName());
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Each category title gets its first character capitalized and becomes both the tab text and
     * the fragment title; this fragment is passed in so tabs can call back. Lists and tabs are
     * appended, not replaced, so a second call adds another full set.
     */
    private void setupViewPager(ArrayList<StoreCategoryModel> storeCategoryModelArrayList){
        for (int i = 0; i < storeCategoryModelArrayList.size(); i++) {
            StoreCategoryModel storeCategoryModel=storeCategoryModelArrayList.get(i);
            String categoryTitle=TextUtils.capitalizeFirstCharacter(storeCategoryModel.getCategoryTitle());
            addFragment(StoreTABFragment.getInstance(categoryTitle,storeCategoryModel.getStoreCategoryItemList(),this),categoryTitle);
        }
        tabView(storeCategoryModelArrayList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_upgrade_to_premium:
                // Premium upgrade uses SKU go_premium_ with empty points, since that path ends in
                // updateToPremium and never sends points.
                setITEM_SKUAndPoints("go_premium_","");
                purchaseItem();
                break;

            case R.id.storeBtn:
                FlurryAgent.logEvent(getResources().getString(R.string.Visit_Website_From_Store));
                Intent intent=new Intent(context, StoreWebActivity.class);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * One custom tab per category, labelled from mFragmentNamesList, so addFragment must already
     * have run. With 3 categories, tab 0 starts bold xsmall, tabs 1 and 2 msmall, and only tab 2
     * hides its divider.
     */
    public void tabView(ArrayList<StoreCategoryModel> storeCategoryModelArrayList) {
        for (int i = 0; i < storeCategoryModelArrayList.size(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_layout, null);
            TextView tabText = view.findViewById(R.id.tabTV);
            ImageView divider=view.findViewById(R.id.divider);
            if(i==storeCategoryModelArrayList.size()-1)
                divider.setVisibility(View.INVISIBLE);
            tabText.setText(mFragmentNamesList.get(i));
            if (i==0){
                tabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_xsmall));
                tabText.setTypeface(null, Typeface.BOLD);
            }
            else {
                tabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_msmall));
            }
            tab.setCustomView(view);
            tabLayout.addTab(tab);
        }
    }

    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentNamesList.add(title);
    }


    /**
     * Uses the id and session_id stored in preferences, empty strings if absent; on success it
     * fills the cache and builds the tabs.
     */
    private void getStoreRewards() {
        WitsAPIController.getStoreRewardsList(StorageUtils.getDataFromPreferences("id", "", context)
                , StorageUtils.getDataFromPreferences("session_id", "", context),
                new Callback<StoreMainResponse>() {
                    @Override
                    public void onResponse(Call<StoreMainResponse> call, Response<StoreMainResponse> response) {
                        StoreMainResponse storeMainResponse = response.body();
                        if (storeMainResponse != null) {
                            if (Constants.FLAGS.SUCCESS == GeneralUtils.returnFlag(storeMainResponse.getFlag())) {
                                ArrayList<StoreCategoryModel> storeCategoryModelArrayList = new ArrayList<>();

                                StoreCategoryModel storeCategoryModel;
                                ArrayList<StoreCategoryItemModel> buyGemsItems=new ArrayList<>();
                                // Three fixed packs of 100, 200 and 500 are built locally rather
                                // than read from the response, each with its own SKU string, a
                                // drawable id stored as text and price text.
                                StoreCategoryItemModel storeCategoryItemModel1=new StoreCategoryItemModel("-1", "100", "point_100_2_",
                                        String.valueOf(R.drawable.gems100),"1.99","","","");

                                StoreCategoryItemModel storeCategoryItemModel2=new StoreCategoryItemModel("-1", "200", "point_200_4_",
                                        String.valueOf(R.drawable.gems200),"3.99","","","");

                                StoreCategoryItemModel storeCategoryItemModel3=new StoreCategoryItemModel("-1", "500", "point_500_8_",
                                        String.valueOf(R.drawable.gems300),"9.99","","","");

                                buyGemsItems.add(storeCategoryItemModel1);buyGemsItems.add(storeCategoryItemModel2);buyGemsItems.add(storeCategoryItemModel3);
                                // The gems category goes first, so it is always tab 0 and the
                                // fragment the tutorial targets.
                                storeCategoryModel=new StoreCategoryModel("-1",context.getString(R.string.buy_gems),buyGemsItems);
                                storeCategoryModelArrayList.add(storeCategoryModel);

                                // Server categories follow the gems category in the order the
                                // response lists them.
                                storeCategoryModelArrayList.addAll(storeMainResponse.getCategoryModelList());

                                MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
                                // Caching here is what makes later init calls skip the request.
                                mainStorageUtil.setStoreCategoryModels(storeCategoryModelArrayList);

                                setupViewPager(storeCategoryModelArrayList);

                            } else {
                                // A non-success flag is handed to GeneralUtils with the server's
                                // message; no tabs are built.
                                GeneralUtils.handleFlag(context, GeneralUtils.returnFlag(storeMainResponse.getFlag()), storeMainResponse.getMessage());
                            }
                        } else {
                            GeneralUtils.handleError(context);
                        }
                    }

                    @Override
                    public void onFailure(Call<StoreMainResponse> call, Throwable t) {
                        // Closes any loading dialog before reporting the failure; no tabs are
                        // built.
                        GeneralUtils.dismissDialog();
                        GeneralUtils.handleError(context);
                    }
                });
    }

    public void setITEM_SKUAndPoints(String sku,String p){
        ITEM_SKU=sku;
        points=p;
    }

    //In App Purchase
    public void purchaseItem(){
        // The helper is set up asynchronously; only after setup succeeds is the purchase flow
        // launched for ITEM_SKU with 10001 and mPurchaseFinishedListener. A setup failure is only
        // logged, with no message to the user.
        FlurryAgent.logEvent(getResources().getString(R.string.Store_Purchase_Gems));
        mHelper = new IabHelper(context,"YOUR_BASE64_PUBLIC_KEY");
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("check", "Problem setting up In-app Billing: " + result);
                } else {
                    try {
                        // The result of this flow reaches the helper through onActivityResult
                        // below.
                        mHelper.launchPurchaseFlow((Activity) context, ITEM_SKU, 10001, mPurchaseFinishedListener,
                                "mypurchasetoken");
                    } catch (Exception ef) {
                        ef.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A failure shows a toast. A success is consumed only when its SKU equals the current
     * ITEM_SKU; the loading dialog shown before consuming is left open for the next step.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                result.getResponse();
                Toast.makeText(context, R.string.call_fail_error, Toast.LENGTH_SHORT).show();
            } else if (purchase.getSku().equals(ITEM_SKU)) {
                try {
                    GeneralUtils.showLoading(context);
                    mHelper.consumeAsync(purchase,mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * After consumption, go_premium_ leads to updateToPremium(false); any other SKU credits gems
     * through inAppPurchase. A failed consume only shows a toast.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(com.brarenor.witsandroidapp.inappUtils.Purchase purchase, com.brarenor.witsandroidapp.inappUtils.IabResult result) {
            if (result.isSuccess()) {
                if (ITEM_SKU.equals("go_premium_")){
                    updateToPremium(false);
                }else {
                    inAppPurchase();
                }
            } else {
                Toast.makeText(context, R.string.call_fail_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /*==============================================
         * inApp
         *===============================================*/

    private void inAppPurchase() {
        // Sends the stored id, session_id and the points set by setITEM_SKUAndPoints; a success
        // response carries the new balance as data.current_points.
        WitsAPIController.inAppPurchase(StorageUtils.getDataFromPreferences("id", "", context),
                StorageUtils.getDataFromPreferences("session_id", "", context),points, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String res = response.body().string();
                            Log.i("WITS", "response is: " + res);
                            JSONObject json = new JSONObject(res);
                            Constants.FLAGS flag = GeneralUtils.returnFlag(json.getInt("flag"));

                            if (flag == Constants.FLAGS.SUCCESS) {
                                String points = json.getJSONObject("data").getString("current_points");

                                // Example: current_points "250" for a non-premium user gives 350
                                // stored and shown, then updateToPremium(true); for a premium user
                                // 250 is kept as is.
                                boolean becamePremium = GeneralUtils.isPremiumUser(context);
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("becamePremium", "" + becamePremium);
                                params.put("gems", points);
                                FlurryAgent.logEvent(getResources().getString(R.string.InApp_Purchase), params);

                                // non-premium buyers get 100 bonus gems with their upgrade
                                if (!becamePremium) {
                                    // A non-integer current_points throws here; the outer catch
                                    // only prints it, so balance and label stay unchanged.
                                    points = String.valueOf(Integer.parseInt(points) + 100);
                                }

                                // The new balance goes to the shared userModel, preferences and
                                // the label, so onResume and later screens see it.
                                userModel.setGems(points);
                                GeneralUtils.updateCurrencyInPreferences(context,"gems",points);
                                lblAvailableGems.setText(points + " " + context.getString(R.string.gemsAvailable));

                                // Any gem purchase by a non-premium user also triggers the
                                // upgrade, with isFromInApp true so the balance just set is kept.
                                if (!GeneralUtils.isPremiumUser(context)) {
                                    updateToPremium(true);
                                }

                            } else {
                                // Non-success flags are handed to GeneralUtils with the server
                                // message.
                                GeneralUtils.handleFlag(context, flag, json.getString("message"));
                            }

                        } catch (Exception e) {
                            // Parse or I/O errors are only printed; nothing on screen changes.
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
    }

    /**
     * Shows the loading dialog only if one isn't already open, e.g. from the purchase listener,
     * then asks the server to mark the account premium.
     */
    private void updateToPremium(final boolean isFromInApp) {
        if (!GeneralUtils.isLoadingShown())
            GeneralUtils.showLoading(context);

        WitsAPIController.updatePremiumKey(StorageUtils.getDataFromPreferences("id", "", context),
                StorageUtils.getDataFromPreferences("session_id", "", context),
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Dismissed before parsing so the dialog closes on every outcome,
                        // including the catch branch.
                        GeneralUtils.dismissDialog();
                        try {
                            String res = response.body().string();
                            Log.i("WITS", "response is : " + res);
                            JSONObject jsonObject = new JSONObject(res);
                            Constants.FLAGS flag = GeneralUtils.returnFlag(jsonObject.getInt("flag"));

                            if (flag == Constants.FLAGS.SUCCESS) {
                                Map<String, String> params = new HashMap<String, String>();
                                // Analytics record whether the upgrade came from a gem purchase
                                // ("In App") or the premium option ("Option").
                                params.put("from",(isFromInApp==true)?"In App":"Option");
                                FlurryAgent.logEvent(getResources().getString(R.string.Store_Upgrade_To_Preimum), params);

                                // Only the direct premium purchase sets the balance to exactly
                                // 100; the gem path already stored its own total.
                                if (isFromInApp == false) {
                                    userModel.setGems("100");
                                    GeneralUtils.updateCurrencyInPreferences(context,"gems","100");
                                    lblAvailableGems.setText("100" + " " + context.getString(R.string.gemsAvailable));
                                }

                                refreshActivityForPremium();
                            } else {
                                // A generic failure text is shown rather than a server message.
                                GeneralUtils.handleFlag(context, flag, context.getString(R.string.call_fail_error));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            GeneralUtils.handleError(context);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        GeneralUtils.dismissDialog();
                        GeneralUtils.handleError(context);
                    }
                });
    }

    /**
     * Marks the user premium in preferences and in the cached user model, hides the banner, then
     * restarts MainActivity.
     */
    private void refreshActivityForPremium(){
        layoutUpgradeToPremium.setVisibility(View.GONE);
        StorageUtils.saveDataInPreferences("is_premium","1",context);
        MainStorageUtil mainStorageUtil=MainStorageUtil.getInstance(context);
        mainStorageUtil.getUserModel().setIsPremium("1");

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                GeneralUtils.dismissDialog();
                Intent intent=new Intent(context, MainActivity.class);
                // NEW_TASK with CLEAR_TASK removes the existing activities, so the restarted
                // MainActivity is the only one; setDoCloseApp(false) runs before finish().
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("fragment_to_open",5);
                ((MainActivity)context).setDoCloseApp(false);
                context.startActivity(intent);
                ((Activity)context).finish();
            }
        });
    }

    //On activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (data == null) { return; }

        // Results with null data return early. When mHelper is null nothing is passed on, not even
        // to super; otherwise super only sees results the helper reports as unhandled.
        if (mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the helper
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the label from userModel so balance changes made while the screen was hidden,
        // such as through updateGems, show up.
        if(userModel!=null)
            lblAvailableGems.setText(userModel.getGems() + " " + context.getString(R.string.gemsAvailable));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Updates only the shared userModel and the label; unlike inAppPurchase it does not write the
     * balance to preferences.
     */
    public void updateGems(String gems){
        userModel.setGems(gems);
        lblAvailableGems.setText(gems + " " + context.getString(R.string.gemsAvailable));
    }


    /**
     * Shows the overlay and appends the view; views added here are not removed anywhere in this
     * class.
     */
    public void addView(View view){
        dummyView.setVisibility(View.VISIBLE);
        dummyView.addView(view);
    }

    /**
     * The first call ever sets is_store_tutorial_viewed to "true", reads mainFrame's window
     * position and passes it to the first tab so it can position the tutorial on its first item.
     * Later calls only show MainActivity's overlay again while dummyView is still visible.
     */
    public void setIsClicked(){
        if (StorageUtils.getDataFromPreferences("is_store_tutorial_viewed", "false", context).equals("false")) {
            StorageUtils.saveDataInPreferences("is_store_tutorial_viewed", "true", context);
            int[] firstPosition = new int[2];
            mainFrame.getLocationInWindow(firstPosition);
            dummyView.setVisibility(View.VISIBLE);
            if (mFragmentList.size()>0){
                StoreTABFragment storeTABFragment = (StoreTABFragment) mFragmentList.get(0);
                storeTABFragment.onFirstItemVisible(firstPosition);
            }

            ((MainActivity)context).setTutorialOverlayVisibility(View.VISIBLE);
        }
        if (dummyView.getVisibility()==View.VISIBLE){
            ((MainActivity)context).setTutorialOverlayVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when a visible overlay was dismissed by simulating its click, so the caller can
     * stop there; otherwise it hides MainActivity's overlay and returns false.
     */
    public boolean handleTutorial(){
        if (dummyView!=null && dummyView.getVisibility()== View.VISIBLE) {
            dummyView.performClick();
            return true;
        }else {
            ((MainActivity) context).setTutorialOverlayVisibility(View.GONE);
            return false;
        }
    }

}
