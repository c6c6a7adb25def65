/*
 * Shows store items in a RecyclerView grid, one layout_store_grid_item cell per
 * StoreCategoryItemModel, and turns taps into actions on the StoreTABFragment. Items whose id is
 * "-1" show a money_bag icon and a Buy label; their image field holds a drawable resource id shown
 * without the card, and their name is parsed as an integer amount. Other items are rewards: their
 * remote image is loaded into the card, and a tap opens a detail dialog for premium users. The
 * cell of the "-1" item named "200" gets a generated view id, which is kept in dynamicId and
 * passed to the fragment through viewAdded.
 */
package com.brarenor.witsandroidapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.fragments.StoreTABFragment;
import com.brarenor.witsandroidapp.modelClasses.StoreCategoryItemModel;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreTabAdapter extends RecyclerView.Adapter<StoreTabAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    List<StoreCategoryItemModel> data = Collections.emptyList();
    ImageLoader imageLoader;
    DisplayImageOptions options;
    StoreTABFragment fragment;
    int userGems = 0;
    /**
     * Holds the last view id generated in onBindViewHolder and is returned by getDynamicId; it
     * stays 0 until the "-1" item named "200" has been bound.
     */
    int dynamicId = 0;

    public StoreTabAdapter(Context context, List<StoreCategoryItemModel> data, StoreTABFragment fragment, int userGems) {
        this.context = context;
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.userGems = userGems;
        this.imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()

                .showImageOnLoading(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_store_grid_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Odd positions hide the inclined line and even positions show it, so the line appears on
        // every other cell, for example at positions 0, 2 and 4.
        if (position % 2 != 0) {
            holder.line.setVisibility(View.INVISIBLE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }

        holder.tvRequiredGems.setText(data.get(position).getUnlockPrice());

        if (data.get(position).getId().equals("-1")) {
            holder.iconCurrency.setImageResource(R.drawable.money_bag);
            // For "-1" items the image string must be an integer resource id; any other text makes
            // parseInt throw NumberFormatException.
            int iconResId = Integer.parseInt(data.get(position).getImage());

            holder.iconStoreWithoutShadow.setImageResource(iconResId);
            // INVISIBLE keeps the card's space in the layout while the plain icon is shown; the
            // reward branch hides the plain icon with GONE instead.
            holder.cardView.setVisibility(View.INVISIBLE);
            holder.iconStoreWithoutShadow.setVisibility(View.VISIBLE);
            holder.btnBuy.setText(context.getString(R.string.buy));
        } else {
            imageLoader.displayImage(data.get(position).getImage(), holder.iconStore, options);
            holder.cardView.setVisibility(View.VISIBLE);
            holder.iconStoreWithoutShadow.setVisibility(View.GONE);
            holder.btnBuy.setText(context.getString(R.string.redeem));
        }

        if (data.get(position).getId().equals("-1") && data.get(position).getName().equals("200")) {
            // View.generateViewId exists only from API 17 (JELLY_BEAN_MR1), so older devices use
            // the GeneralUtils version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                dynamicId = GeneralUtils.generateViewId();

            } else {
                dynamicId = View.generateViewId();

            }
            // Each bind of this item generates a fresh id, so binding the cell again replaces
            // dynamicId and calls viewAdded again.
            holder.storeItemContainer.setId(dynamicId);
            fragment.viewAdded(holder.storeItemContainer);
        }

        holder.storeItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reward items, whose id is not "-1", need a premium user; for anyone else an
                // alert is shown.
                if (!data.get(position).getId().equals("-1")) {
                    if (GeneralUtils.isPremiumUser(context)) {
                        StoreCategoryItemModel model = data.get(position);

                        String unlockPrice = model.getUnlockPrice();
                        // A reward with a null or empty unlock price does nothing on tap and logs
                        // no event.
                        if (unlockPrice != null && !unlockPrice.isEmpty()) {
                            // The Flurry event is logged before the detail dialog opens, with the
                            // price under gems, the id under reward_id and the name under
                            // reward_name.
                            Map<String, String> rewardDetail = new HashMap<>();
                            rewardDetail.put("gems", model.getUnlockPrice());
                            rewardDetail.put("reward_id", model.getId());
                            rewardDetail.put("reward_name", model.getName());

                            FlurryAgent.logEvent(context.getResources().getString(R.string.Store_Reward_Detail), rewardDetail);
                            fragment.openDetailDialog(model, position);
                        }
                    } else {
                        GeneralUtils.showAlert(context, context.getString(R.string.premiumUserError));
                    }

                } else {

                    // Non-premium users get 100 less than the amount in the item's name: "200"
                    // gives 100, and "100" gives 0. A positive amount passes the description and
                    // the amount, as a string, to setITEM_SKUAndPoints; zero or less calls
                    // goPremium instead.
                    int amount = Integer.parseInt(data.get(position).getName());
                    if (!GeneralUtils.isPremiumUser(context)) {
                        amount = amount - 100;
                    }
                    if (amount > 0) {
                        fragment.setITEM_SKUAndPoints(data.get(position).getDescription(), String.valueOf(amount));
                    } else {
                        fragment.goPremium();
                    }
                }

            }
        });


    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public int getDynamicId() {
        return dynamicId;
    }

    class ViewHolder extends RecyclerView.ViewHolder {


        ImageView iconStore;
        ImageView iconCurrency;
        TextView tvRequiredGems;
        View storeItemContainer;
        View line;
        CardView cardView;
        ImageView iconStoreWithoutShadow;
        TextView btnBuy;
        View itemParent;

        public ViewHolder(View itemView) {
            super(itemView);

            line = itemView.findViewById(R.id.line_inclined);
            iconStore = (ImageView) itemView.findViewById(R.id.iconStore);
            iconCurrency = (ImageView) itemView.findViewById(R.id.iconCurrency);
            tvRequiredGems = (TextView) itemView.findViewById(R.id.tvRequiredGems);
            storeItemContainer = itemView.findViewById(R.id.storeItemContainer);
            cardView = (CardView) itemView.findViewById(R.id.layout_image_shadow);
            iconStoreWithoutShadow = (ImageView) itemView.findViewById(R.id.iconStoreWithoutShadow);
            btnBuy = (TextView) itemView.findViewById(R.id.btnBuy);
            itemParent = itemView.findViewById(R.id.itemParent);
        }

    }
}
