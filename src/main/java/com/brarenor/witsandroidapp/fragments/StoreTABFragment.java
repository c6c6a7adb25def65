/*
 * Shows one store category as a two-column grid and handles what its items trigger. Reward claims
 * go through a detail dialog, then a confirmation dialog, then the claim API call; on success the
 * stored gem count and the parent's gem display are both updated. Purchases and going premium are
 * not handled here but passed to the parent StoreMainFragment. A tutorial highlight and popup are
 * placed over the first item once the grid has been laid out, using a view from viewAdded and a
 * position from onFirstItemVisible.
 */
package com.brarenor.witsandroidapp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.adapters.StoreTabAdapter;
import com.brarenor.witsandroidapp.modelClasses.StoreCategoryItemModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.GridSpacingItemDecoration;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.views.RewardDetailDialog;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoreTABFragment extends Fragment {

    String titleStr;
    RecyclerView recyclerView;
    Context context;

    /**
     * Starts empty, so the adapter always gets a non-null list even when getInstance receives null
     * items.
     */
    ArrayList<StoreCategoryItemModel> storeList = new ArrayList<>();
    String ITEM_SKU;
    StoreMainFragment parentFragment;
    String points;
    View dynamicView;
    /**
     * Window coordinates of the first visible item; the layout listener reads only the y value at
     * index 1.
     */
    int[] location;

    /**
     * Sets the fields directly rather than through an arguments bundle. The item list is copied
     * into a new ArrayList, so later adds or removes on the caller's list do not change this grid.
     */
    public static StoreTABFragment getInstance(String title, ArrayList<StoreCategoryItemModel> storeCatItems, StoreMainFragment parentFragment) {
        StoreTABFragment storeTABFragment = new StoreTABFragment();
        storeTABFragment.titleStr = title;
        storeTABFragment.parentFragment = parentFragment;
        if (storeCatItems != null) {
            storeTABFragment.storeList = new ArrayList<>(storeCatItems);
        }
        return storeTABFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for init, the API callback and the dialogs, all of which run after attach.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store_tab, container, false);
        init(v);
        return v;
    }

    private void init(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        // Gems stays 0 when there is no stored user or the gems string is null or empty; a
        // non-numeric string makes parseInt throw NumberFormatException.
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        int gems = 0;
        if (userModel != null) {
            if (userModel.getGems() != null && !userModel.getGems().isEmpty()) {
                gems = Integer.parseInt(userModel.getGems());
            }
        }

        // The adapter receives this fragment along with the list and the gem count.
        StoreTabAdapter adapter = new StoreTabAdapter(context, storeList, this, gems);
        // Two columns per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 2);
        TextView title = (TextView) v.findViewById(R.id.tvTitle);
        title.setText(titleStr);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, R.dimen.item_offset));
    }

    /**
     * Shows the loading dialog, then reads the user id and session id from preferences (both
     * default to an empty string) and the language. It sends them with the reward id to
     * claimReward; the callback either applies the new balance or reports the error.
     */
    public void claimStoreItem(String id) {
        GeneralUtils.showLoading(context);
        String userId = StorageUtils.getDataFromPreferences("id", "", context);
        String sessionId = StorageUtils.getDataFromPreferences("session_id", "", context);
        String languageId = StorageUtils.getLanguage(context);
        WitsAPIController.claimReward(userId, sessionId, id, languageId, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Dismissed before parsing, so the loading dialog closes on every path. A reply
                // that cannot be read shows the general error.
                GeneralUtils.dismissDialog();
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    // Turns the numeric flag in the reply into a Constants.FLAGS value, so success
                    // and each error case can be told apart.
                    Constants.FLAGS flag = GeneralUtils.returnFlag(object.getInt("flag"));
                    if (flag == Constants.FLAGS.SUCCESS) {
                        JSONObject dataObject = object.getJSONObject("data");
                        // "Gems" in the data object is the balance after the claim. It is saved to
                        // preferences first and then pushed to the parent, so the stored value and
                        // the displayed value agree.
                        String currentGems = dataObject.getString("Gems");
                        GeneralUtils.updateCurrencyInPreferences(context, "gems", currentGems);
                        parentFragment.updateGems(currentGems);
                        DialogUtils.showRewardUnlockDialog(context , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                DialogUtils.dismiss();
                            }
                        });
                    } else {
                        // Any flag other than SUCCESS is passed to handleFlag together with the
                        // server's message.
                        GeneralUtils.handleFlag(context, flag, object.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GeneralUtils.handleError(context);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network or transport failure closes the loading dialog and shows the general
                // error, the same as an unreadable reply.
                GeneralUtils.dismissDialog();
                GeneralUtils.handleError(context);
            }
        });
    }

    /**
     * Keeps the SKU and points here, hands them to the parent, and only then calls purchaseItem on
     * the parent.
     */
    public void setITEM_SKUAndPoints(String iTEM_SKU, String points) {
        this.ITEM_SKU = iTEM_SKU;
        this.points = points;
        parentFragment.setITEM_SKUAndPoints(iTEM_SKU, points);
        parentFragment.purchaseItem();
    }

    /**
     * Uses the fixed SKU "go_premium_" with empty points for the parent's purchase flow.
     */
    public void goPremium() {
        parentFragment.setITEM_SKUAndPoints("go_premium_", "");
        parentFragment.purchaseItem();
    }

    /**
     * Whatever string the detail dialog's delegate passes back is ignored; any callback opens the
     * confirmation for this item.
     */
    public void openDetailDialog(final StoreCategoryItemModel item , int position){
        RewardDetailDialog rewardDetailDialog = new RewardDetailDialog(context , item, new Delegate() {
            @Override
            public void callback(String value) {
                showConfirmationDialog(item);
            }
        });
        rewardDetailDialog.show();
    }

    /**
     * OK closes the dialog, logs a Flurry event with the item's unlock price, id and name, and
     * then starts the claim. Cancel only closes the dialog.
     */
    private void showConfirmationDialog(final StoreCategoryItemModel item) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(context.getString(R.string.confirmation))
                .setMessage(context.getString(R.string.redeemConfirmation) + " " + item.getName() + "?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Map<String, String> reward = new HashMap<>();
                        reward.put("gems", item.getUnlockPrice());
                        reward.put("reward_id", item.getId());
                        reward.put("reward_name", item.getName());
                        FlurryAgent.logEvent(getResources().getString(R.string.Store_Redeem_Reward), reward);
                        claimStoreItem(item.getId());
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The view stored here anchors both the highlight and the popup in the layout listener.
     */
    public void viewAdded(View v) {
        this.dynamicView = v;
    }

    /**
     * If recyclerView is still null because the view has not been created, no listener is
     * registered and the tutorial is not shown.
     */
    public void onFirstItemVisible(int[] location) {
        this.location = location;
        if (recyclerView != null) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Removes itself first, so each registration runs the placement once. Below API 16
     * (JELLY_BEAN) the older, deprecated removal method is used. Nothing is added when dynamicView
     * is null.
     */
    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            if (dynamicView != null) {
                int[] singleCoordinates = new int[2];
                dynamicView.getLocationInWindow(singleCoordinates);
                View highlightView = LayoutInflater.from(context).inflate(R.layout.layout_tutorial_store_grid_item, null, false);
                RelativeLayout.LayoutParams highlightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Left margin comes from dynamicView's x. The top margin is the first item's y
                // plus the heading bar height converted from dp. For example, a y of 300 and a
                // converted height of 112 px give a top margin of 412.
                highlightParams.setMargins(
                        singleCoordinates[0],
                        location[1] + GeneralUtils.dpToPx(context.getResources().getInteger(R.integer.headingBarHeight)),
                        0,
                        0);
                highlightView.setLayoutParams(highlightParams);
                parentFragment.addView(highlightView);

                View view = LayoutInflater.from(context).inflate(R.layout.layout_popup, null, false);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView title = (TextView) view.findViewById(R.id.txtPopupTitle);
                TextView desc = (TextView) view.findViewById(R.id.txtPopupDesc);
                title.setText(context.getResources().getString(R.string.tutorial_store_title));
                desc.setText(context.getResources().getString(R.string.tutorial_store_desc));
                // The popup is offset from dynamicView by 16 small paddings to the left and 10
                // upward. For example, a converted padding of 8 px places it 128 px left and 80 px
                // above that view. Here the y value comes from dynamicView, not from location.
                layoutParams.setMargins(
                        singleCoordinates[0] - (GeneralUtils.dpToPx(context.getResources().getInteger(R.integer.default_padding_small)) * 16),
                        singleCoordinates[1] - (GeneralUtils.dpToPx(context.getResources().getInteger(R.integer.default_padding_small)) * 10),
                        0,
                        0);
                view.setLayoutParams(layoutParams);
                parentFragment.addView(view);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Takes the listener off if the layout pass never happened before the fragment was
        // destroyed.
        removeListener();
    }

    public void removeListener() {
        // Skipped when the view was never created.
        if (recyclerView != null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        }
    }
}
