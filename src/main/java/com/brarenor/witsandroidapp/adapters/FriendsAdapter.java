/*
 * Shows a friends list in a RecyclerView that mixes two kinds of row: friend rows and labelled
 * separator rows. getItemViewType maps each FriendModel's type to an int and falls back to NORMAL.
 * onCreateViewHolder inflates the friend layout for NORMAL and the separator layout for any other
 * value. onBindViewHolder then fills the matching holder: name, image loaded through Universal
 * Image Loader and flag for a friend, or the label text for a separator. Tapping a friend row
 * hands its position back to the FriendsFragment through handleFriendsModeDialog.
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
import com.brarenor.witsandroidapp.fragments.FriendsFragment;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private List<FriendModel> data = Collections.emptyList();
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private FriendsFragment fragment;

    public FriendsAdapter(Context context, List<FriendModel> data, FriendsFragment fragment) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        imageLoader = ImageLoader.getInstance();
        this.fragment = fragment;
        // Shared display options: the pic drawable is shown while loading, for an empty URI and on
        // failure; images are cached in memory and on disk and decoded as RGB_565, which uses two
        // bytes per pixel.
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any value other than NORMAL's gets a separator row.
        if (viewType == Constants.MODEL_TYPE.NORMAL.getValue()) {
            view = inflater.inflate(R.layout.layout_friend_list_item, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(view);
            return itemViewHolder;
        } else {
            view = inflater.inflate(R.layout.seperator, parent, false);
            HeaderViewHolder headerViewHolder = new HeaderViewHolder(view);
            return headerViewHolder;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FriendModel currentData = data.get(position);
        // The holder's class picks the branch here, not the model's type; the two agree because
        // the holder was created from the same getItemViewType result.
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.friendName.setText(currentData.getDisplayName().toUpperCase());
            imageLoader.displayImage(currentData.getProfileImage(), viewHolder.friendImage, options);
            // For a null country, setImageResource is not called and getFlagFromCountryName only
            // ever receives a non-null name.
            if (currentData.getCountry() != null) {
                viewHolder.iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(currentData.getCountry()));
            }

            viewHolder.friendItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position passed on is the one captured at bind time, which is the row's
                    // index into data when it was bound.
                    fragment.handleFriendsModeDialog(position);
                }
            });
        } else {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.title.setText(currentData.getLabel());
        }

    }

    @Override
    public int getItemViewType(int position) {
        FriendModel model = data.get(position);
        // A null entry counts as a NORMAL row, and so does a non-null model whose type is null.
        if (model != null) {
            Constants.MODEL_TYPE modelType = model.getType();
            if (modelType == null) {
                modelType = Constants.MODEL_TYPE.NORMAL;
            }
            return modelType.getValue();
        } else {
            return Constants.MODEL_TYPE.NORMAL.getValue();
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return data != null ? data.size() : 0;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView friendImage;
        TextView friendName;
        ImageView iconFlag;
        View friendItemContainer;

        ItemViewHolder(View itemView) {
            super(itemView);
            friendImage = (ImageView) itemView.findViewById(R.id.friendImage);
            friendName = (TextView) itemView.findViewById(R.id.friendName);
            iconFlag = (ImageView) itemView.findViewById(R.id.iconFlag);
            friendItemContainer = itemView.findViewById(R.id.friendItemContainer);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.lable);
        }
    }
}
