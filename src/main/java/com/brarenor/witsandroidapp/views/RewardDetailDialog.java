/*
 * Shows one store item in a full-screen dialog with a transparent window background, and decides
 * whether the item can be bought. The constructor does all the work. It loads the item's image
 * through the shared ImageLoader and fills in the price, name and description. It then compares
 * the user's stored gem count from MainStorageUtil with the unlock price, showing either the buy
 * button or a lock icon. Pressing buy closes the dialog and hands control to the Delegate.
 */
package com.brarenor.witsandroidapp.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.StoreCategoryItemModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RewardDetailDialog extends Dialog {

    ImageLoader imgLoader;
    DisplayImageOptions options;

    public RewardDetailDialog(Context context, StoreCategoryItemModel item, Delegate delegate) {
        super(context, R.style.DialogTheme_FullScreen);
        // Window features must be requested before setContentView adds content; Android throws if
        // a feature is requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_reward_detail);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The shared ImageLoader must already be initialised with a configuration, or displayImage
        // throws.
        imgLoader = ImageLoader.getInstance(); // Get singleton instance
        // A white placeholder covers loading, empty and failed images; RGB_565 uses two bytes per
        // pixel instead of the four of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        ImageView rewardDetailImageView = findViewById(R.id.detailImg);
        imgLoader.displayImage(item.getImage(), rewardDetailImageView, options);

        TextView currencyCountTextView = findViewById(R.id.tvCurrencyCount);
        currencyCountTextView.setText(String.valueOf(item.getUnlockPrice()));

        TextView rewardNameTextView = findViewById(R.id.txtRewardName);
        rewardNameTextView.setText(item.getName());

        TextView rewardDescTextView = findViewById(R.id.txtRewardDesc);
        rewardDescTextView.setText(item.getDescription());

        Button buyButton = findViewById(R.id.buyButton);
        ImageView lockedImage = findViewById(R.id.lockedImage);

        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        // A missing user, a null gem string or an empty gem string all count as zero gems, so such
        // a user sees every priced item locked.
        int currencyCount = userModel != null && userModel.getGems() != null && !userModel.getGems().isEmpty() ? Integer.parseInt(userModel.getGems()) : 0;
        String unlockPrice = item.getUnlockPrice();

        // With no unlock price, neither view is touched and both keep their layout visibility.
        // Example: 120 gems against a price of 100 shows the buy button; a price of 150 shows the
        // lock instead.
        if (unlockPrice != null && !unlockPrice.isEmpty()) {
            if (currencyCount >= Integer.parseInt(unlockPrice)) {
                lockedImage.setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
            } else {
                lockedImage.setVisibility(View.VISIBLE);
                buyButton.setVisibility(View.GONE);
            }
        }

        // Dismissal comes before the callback, so the dialog is already closing when the delegate
        // runs; the tag passed is always empty.
        buyButton.setOnClickListener(view -> {
            dismiss();
            delegate.callback("");
        });

    }
}
