/*
 * Shows a ranking list in a RecyclerView, with one layout_rank_list_item row per FriendModel
 * giving name, profile image, gems, country flag and a rank number. The rank shown is either the
 * row's position plus one or the model's own rank, chosen by the handleCount flag given to the
 * constructor. Tapping a row whose id differs from the userId given to the constructor sends that
 * row's position, as a string, to the Delegate. Taps on the user's own row do nothing.
 */
package com.brarenor.witsandroidapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.views.Delegate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

public class RankAdapter extends RecyclerView.Adapter<RankAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private List<FriendModel> data = Collections.emptyList();
    private ImageLoader imageLoader;
    private Delegate delegate;
    private DisplayImageOptions options;
    private String userId;
    /**
     * When true, ranks are numbered from the list order; when false, each model's stored rank is
     * shown.
     */
    boolean handleCount = false;

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvFriendName;
        TextView tvCurrency;
        ImageView iconFlag;
        ImageView userImage;
        TextView tvRankCount;
        View container;

        ViewHolder(View itemView) {
            super(itemView);
            tvFriendName = (TextView) itemView.findViewById(R.id.txtName);
            tvCurrency = (TextView) itemView.findViewById(R.id.tvCurrencyCount);
            iconFlag = (ImageView) itemView.findViewById(R.id.iconFlag);
            userImage = (ImageView) itemView.findViewById(R.id.friendImage);
            tvRankCount = (TextView) itemView.findViewById(R.id.txtRank);
            container = itemView.findViewById(R.id.container);
        }
    }

    public RankAdapter(Context context, List<FriendModel> data, String userId, Delegate delegate, boolean handleCount) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        imageLoader = ImageLoader.getInstance();
        this.delegate = delegate;
        this.userId = userId;
        this.handleCount = handleCount;
        // Placeholder and caching setup: the pic drawable for loading, empty and failed images,
        // caching in memory and on disk, and RGB_565 decoding.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_rank_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Positions at or beyond data.size() leave the row unbound instead of throwing.
        if (position < data.size()) {
            final FriendModel friendModel = data.get(position);
            holder.tvFriendName.setText(friendModel.getDisplayName());
            imageLoader.displayImage(friendModel.getProfileImage(), holder.userImage, options);
            holder.tvCurrency.setText(friendModel.getGems());
            holder.iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(friendModel.getCountry()));
            // findViewById returns null when the layout has no container view, and in that case
            // the row gets no click listener.
            if (holder.container != null) {
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // To check own profile
                        if (!friendModel.getId().equals(userId)) {
                            // The delegate receives the index, not the id, so the receiver has to
                            // look the model up in the same list.
                            delegate.callback(String.valueOf(position));
                        }
                    }
                });
            }
            if (handleCount) {
                // For example, the third row (position 2) shows 3, whatever rank the model
                // carries.
                holder.tvRankCount.setText(String.valueOf(position + 1));
            } else {
                holder.tvRankCount.setText(String.valueOf(friendModel.getRank()));
            }
        }
    }

    @Override
    public int getItemCount() {

        int size = 0;
        // A null list and an empty list both give zero rows.
        if (data != null && data.size() > 0) {
            size = data.size();
        }
        return size;
    }
}
