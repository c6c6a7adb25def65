/*
 * Shows the stored user's friends, received friend requests and sent requests, with a search box
 * and pull-to-refresh. On view creation the header is filled from the stored user and the list
 * from the stored friends. Each resume, refresh swipe or cleared search fetches the list again,
 * stores it and rebuilds the adapter. Full lists go through getProcessedModelList, which sorts
 * them and groups them under section headers, while search results are shown flat. The
 * friendModels field backs the adapter and is also changed by the friend dialog callback and by
 * incoming notifications, after which the adapter is rebuilt or notified.
 */
package com.brarenor.witsandroidapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.adapters.FriendsAdapter;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.NotificationModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.ShowFriendsResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.Constants.USER_STATUS;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsFragment extends Fragment {

    /**
     * Set in onAttach, which the framework calls before onCreate, so the Activity cast in onCreate
     * sees a value; it is also cast to MainActivity for the tutorial overlay calls.
     */
    Context context;
    UserModel userModel;

    SwipeRefreshLayout swipeRefreshLayout;


    TextView tvGemsCount;
    EditText etSearch;
    View friendDetailTutorial;

    RecyclerView mRecyclerView;

    ImageLoader imageLoader;
    DisplayImageOptions options;
    ImageView userImage, iconFlag;

    Dialog friendModeDialog;

    View swipeForMore;
    private String lastStr = "";

    /**
     * True while the first-run tutorial is pending; setIsClicked consumes it once and then clears
     * it.
     */
    boolean showTutorial = false;
    /**
     * Keeps at most one search request in flight; both search callbacks reset it.
     */
    boolean searchCallSent = false;

    FriendsAdapter adapter;
    /**
     * Rows currently shown: grouped with header rows after a full fetch, flat after a search.
     * Positions from the adapter and from the lookup methods index into this list, header rows
     * included.
     */
    ArrayList<FriendModel> friendModels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is already set here because onAttach runs first; ADJUST_PAN makes the window pan
        // instead of resize when the keyboard opens.
        super.onCreate(savedInstanceState);
        ((Activity) context).getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_friends, container, false);
        init(v);
        return v;
    }

    private void init(View v) {
        FlurryAgent.logEvent(getResources().getString(R.string.Friend_Screen));
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        friendDetailTutorial = v.findViewById(R.id.friendDetailTutorial);
        etSearch = v.findViewById(R.id.etSearch);

        userImage = v.findViewById(R.id.userImage);
        TextView userLevelView = v.findViewById(R.id.userLevel);
        tvGemsCount = v.findViewById(R.id.tvCurrencyCount);
        iconFlag = v.findViewById(R.id.iconFlag);
        ImageView currencyIcon = v.findViewById(R.id.iconCurrency);

        imageLoader = ImageLoader.getInstance();
        // One placeholder covers loading, empty URI and failure. RGB_565 stores two bytes per
        // pixel instead of four, halving bitmap memory at the cost of alpha.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
        userModel = mainStorageUtil.getUserModel();

        if (userModel != null) {
            imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
            // Premium users see gems and a rank derived from gems; others see points. The rank is
            // skipped when points hold the literal string "null".
            if (GeneralUtils.isPremiumUser(context)) {
                tvGemsCount.setText(userModel.getGems());
                currencyIcon.setImageResource(R.drawable.gem);
                userLevelView.setText(GeneralUtils.getRankFromPoints(context, userModel.getGems()));
            } else {
                tvGemsCount.setText(userModel.getPoints());
                currencyIcon.setImageResource(R.drawable.star);
                if (!userModel.getPoints().equals("null")) {
                    userLevelView.setText(GeneralUtils.getRankFromPoints(context, userModel.getPoints()));
                }
            }
            iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(userModel.getCountryName()));
        }

        mRecyclerView = v.findViewById(R.id.recyclerView);
        swipeForMore = v.findViewById(R.id.layout_swipe);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(manager);

        // Shows the stored list at once, before any network call; onResume then triggers a fresh
        // fetch.
        setAdapter(mainStorageUtil.getFriendModelArrayList());

        etSearch.addTextChangedListener(textWatcher);

        // The flag is stored as the string "false" or "true"; the default "false" means a first
        // visit shows the tutorial popup.
        if (StorageUtils.getDataFromPreferences("is_friends_tutorial_viewed", "false", context).equals("false")) {
            showTutorial = true;
            friendDetailTutorial.setVisibility(View.VISIBLE);
            View mainView = v.findViewById(R.id.popupContainer);
            TextView txtPopupTitle = v.findViewById(R.id.txtPopupTitle);
            TextView txtPopupDesc = v.findViewById(R.id.txtPopupDesc);

            mainView.setBackgroundResource(R.drawable.pop_3);
            txtPopupTitle.setText(context.getResources().getString(R.string.tutorial_friends_title));
            txtPopupDesc.setText(context.getResources().getString(R.string.tutorial_friends_desc));
        }

        // Tapping hides both the tutorial and the activity's overlay; handleTutorial reuses this
        // listener through performClick.
        friendDetailTutorial.setOnClickListener(view -> {
            showTutorial = false;
            friendDetailTutorial.setVisibility(View.GONE);
            ((MainActivity) context).setTutorialOverlayVisibility(View.GONE);
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.darkMustard, R.color.mustard, R.color.lighMustard);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Regroups the list with headers and builds a new adapter each time rather than notifying the
     * old one.
     */
    private void setAdapter(ArrayList<FriendModel> friendModelArrayList) {
        friendModels = getProcessedModelList(friendModelArrayList);
        adapter = new FriendsAdapter(context, friendModels, FriendsFragment.this);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Used for search results, which are shown as they arrive, with no sorting or headers.
     */
    private void setAdapterWithoutHeaders(ArrayList<FriendModel> friendModelArrayList) {
        friendModels = friendModelArrayList;
        adapter = new FriendsAdapter(context, friendModels, FriendsFragment.this);
        mRecyclerView.setAdapter(adapter);
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The watcher is detached while the box is cleared; otherwise setText("") would fire
            // onTextChanged, searchFriend would see an empty query and call onRefresh again,
            // looping.
            etSearch.removeTextChangedListener(textWatcher);
            etSearch.setText("");
            etSearch.addTextChangedListener(textWatcher);
            getFriendsList();
        }
    };

    /**
     * Shows the spinner and fetches the full list. A reply with a null body only stops the
     * spinner: the list stays as it was and no alert is shown.
     */
    private void getFriendsList() {
        swipeRefreshLayout.setRefreshing(true);
        Log.i("WITS", "Getting Friends List");

        String session_id = StorageUtils.getDataFromPreferences("session_id", "", context);
        String user_id = StorageUtils.getDataFromPreferences("id", "", context);


        WitsAPIController.getFriends(user_id, session_id, StorageUtils.getLanguage(context), new Callback<ShowFriendsResponse>() {
            @Override
            public void onResponse(Call<ShowFriendsResponse> call, Response<ShowFriendsResponse> response) {
                swipeRefreshLayout.setRefreshing(false);
                GeneralUtils.dismissDialog();
                if (response.body() != null) {
                    // Returns after the spinner stops when the fragment is no longer attached, so
                    // nothing is stored or shown.
                    if (!isAdded()) {
                        return;
                    }
                    MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
                    // The stored copy is what init shows on the next view creation.
                    mainStorageUtil.setFriendModelArrayList(response.body().getFriendModelArrayList());
                    setAdapter(response.body().getFriendModelArrayList());
                    mainStorageUtil.updateFriendRequestsBadgeCount(-1);
                }
            }

            @Override
            public void onFailure(Call<ShowFriendsResponse> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                // As in onResponse, a detached fragment has nothing to show it on.
                if (!isAdded()) {
                    return;
                }

                if (!GeneralUtils.isNetworkAvailable(context))
                    GeneralUtils.showAlert(context, getResources().getString(R.string.internet_not_connected));
                else {

                    GeneralUtils.showAlert(context, getResources().getString(R.string.call_fail_error));
                }
            }
        });


    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole current text of the box rather than the changed span.
            searchFriend(etSearch.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void searchFriend(String searchQuery) {
        Log.i("WITS", "Searching List");
        // A blank or spaces-only query means "show everything": the keyboard is hidden and the
        // full list is fetched again.
        if (searchQuery.trim().isEmpty()) {
            GeneralUtils.hideKeyboard((Activity) context);
            refreshListener.onRefresh();
            return;
        }
        // Keystrokes made while a search is pending start no request; that text is searched only
        // if the box changes again after the reply.
        if (searchCallSent) {
            return;
        }

        searchCallSent = true;
        String session_id = StorageUtils.getDataFromPreferences("session_id", "", context);
        String user_id = StorageUtils.getDataFromPreferences("id", "", context);
        WitsAPIController.getSearchFriends(user_id, session_id, StorageUtils.getLanguage(context), searchQuery, new Callback<ShowFriendsResponse>() {
            @Override
            public void onResponse(Call<ShowFriendsResponse> call, Response<ShowFriendsResponse> response) {
                GeneralUtils.dismissDialog();

                searchCallSent = false;

                // Results that come after the search box was cleared are dropped.
                if (response.body() != null && !etSearch.getText().toString().trim().isEmpty()) {
                    setAdapterWithoutHeaders(response.body().getFriendModelArrayList());
                }
            }

            @Override
            public void onFailure(Call<ShowFriendsResponse> call, Throwable t) {
                searchCallSent = false;
                if (!isAdded()) {
                    return;
                }
                if (!GeneralUtils.isNetworkAvailable(context))
                    GeneralUtils.showAlert(context, getResources().getString(R.string.internet_not_connected));
                else
                    GeneralUtils.showAlert(context, getResources().getString(R.string.call_fail_error));


            }
        });


    }

    /**
     * position indexes friendModels including headers; for a grouped list [header, R1, header,
     * F1], tapping F1 passes 3.
     */
    public void handleFriendsModeDialog(final int position) {
        DialogUtils.handleFriendsModelDialog(context, friendModels.get(position), new Delegate() {
            @Override
            public void callback(String data) {
                // Sending a request or accepting one updates the row's status in place; deleting a
                // friend or rejecting a request removes the row.
                if (data.equals("add_friend")) {
                    friendModels.get(position).setStatus(USER_STATUS.FRIEND_REQUEST_SENT.value);
                    FlurryAgent.logEvent(getResources().getString(R.string.Friend_Request_Sent));
                } else if (data.equals("friend_request")) {
                    friendModels.get(position).setStatus(USER_STATUS.ALREADY_FRIENDS.value);
                    FlurryAgent.logEvent(getResources().getString(R.string.Friend_Request_Accepted));
                } else if (data.equals("already_friends")) {
                    friendModels.remove(position);
                } else if (data.equals("friend_request_delete")) {
                    FlurryAgent.logEvent(getResources().getString(R.string.Friend_Request_Rejected));
                    friendModels.remove(position);
                }

                // With an empty search box the list is regrouped, so a changed row moves to its
                // new section and headers are rebuilt (old header rows are skipped by
                // getProcessedModelList). During a search only the rows are redrawn.
                if (etSearch.getText().toString().isEmpty()) {
                    setAdapter(friendModels);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header from the stored user, then reloads the full list on every resume,
        // which also clears any search text.
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (userModel != null) {
            if (GeneralUtils.isPremiumUser(context)) {
                tvGemsCount.setText(userModel.getGems());
            } else {
                tvGemsCount.setText(userModel.getPoints());
            }
            imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
            iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(userModel.getCountryName()));
        }
        refreshListener.onRefresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // context is null before onAttach, so hints arriving then are ignored. Only the header
            // is updated here, not the list.
            if (context != null) {
                UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
                if (userModel != null) {
                    if (GeneralUtils.isPremiumUser(context)) {
                        tvGemsCount.setText(userModel.getGems());
                    } else {
                        tvGemsCount.setText(userModel.getPoints());
                    }
                    imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
                    iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(userModel.getCountryName()));
                }
            }
        }
    }

    /**
     * Posts the change to the UI thread so friendModels and the adapter are only changed there.
     */
    public void reload(final NotificationModel notificationModel) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUserState(notificationModel);
            }
        });
    }

    private void updateUserState(final NotificationModel notificationModel) {
        // Type 1 replaces any existing row for that user with a new received-request row appended
        // at the end; setAdapter then sorts it by date_time and moves it into the requests group.
        // Type 420 marks an existing row as friends and ignores unknown users. Any other type only
        // rebuilds the list.
        if (notificationModel.getNotificationType() == 1) {
            String friendRequestTypeStatus = USER_STATUS.FRIEND_REQUEST_RECEIVED.value;
            int modelPosition = doesModelExistsInList(notificationModel.getUserId());
            if (modelPosition >= 0) {
                friendModels.remove(modelPosition);
            }
            FriendModel model = new FriendModel(notificationModel.getUserId(), "0", notificationModel.getUserName(),
                    notificationModel.getProfileImage(),
                    ""
                    , "", notificationModel.getUserName(), friendRequestTypeStatus, notificationModel.getCountry(), null);
            friendModels.add(model);
        } else if (notificationModel.getNotificationType() == 420) {
            String statusOfRequest = USER_STATUS.ALREADY_FRIENDS.value;
            int position = isFriendAlreadyExists(notificationModel.getUserId());
            if (position > -1) {
                friendModels.get(position).setStatus(statusOfRequest);
            }
        }
        setAdapter(friendModels);

    }

    /**
     * Returns the index in friendModels, header rows counted, or -1 when the list is not built or
     * the id is absent. Only rows whose type is null or NORMAL are compared, so header rows never
     * match.
     */
    public int isFriendAlreadyExists(String id) {
        if (friendModels == null)
            return -1;

        int position = 0;

        for (FriendModel model : friendModels) {
            if (model.getType() == null || model.getType() == Constants.MODEL_TYPE.NORMAL) {
                if (model.getId().equals(id)) {
                    return position;
                }
            }

            position++;
        }


        return -1;
    }


    /**
     * Returns true when it closed a visible tutorial, letting the caller treat the event as
     * consumed.
     */
    public boolean handleTutorial() {
        if (friendDetailTutorial != null && friendDetailTutorial.getVisibility() == View.VISIBLE) {
            friendDetailTutorial.performClick();
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    /**
     * Redraws the rows. On a first visit it also saves the viewed flag and shows the tutorial with
     * the activity overlay; afterwards showTutorial is false, so later calls only redraw.
     */
    public void setIsClicked() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (showTutorial) {
            showTutorial = false;
            StorageUtils.saveDataInPreferences("is_friends_tutorial_viewed", "true", context);
            friendDetailTutorial.setVisibility(View.VISIBLE);
            ((MainActivity) context).setTutorialOverlayVisibility(View.VISIBLE);
        }
    }


    /**
     * Clearing the box goes through the text watcher, which runs searchFriend with empty text and
     * so reloads the full list.
     */
    public void getNewArguments(Bundle args) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        etSearch.setText("");

    }

    /**
     * Sorts the argument in place, newest date_time first, then moves rows into three blocks
     * (received, sent, friends) and builds a new list with a header before each block. A null
     * argument gives an empty list.
     */
    public ArrayList<FriendModel> getProcessedModelList(ArrayList<FriendModel> list) {
        ArrayList<FriendModel> friendModels = new ArrayList<>();
        if (list != null) {
            Collections.sort(list, new Comparator<FriendModel>() {
                @Override
                public int compare(FriendModel o1, FriendModel o2) {
                    return GeneralUtils.getCalenderFromTime(o2.getDate_time()).compareTo(GeneralUtils.getCalenderFromTime(o1.getDate_time()));
                }
            });

            int friendRequestReceivedPosition = 0;
            int friendRequestSentPosition = 0;
            int alreadyFriendsPosition = 0;

            // Moving a row from index to an earlier slot skips nothing: the removal shifts later
            // rows left and the insert shifts them back, so the row at index+1 is still examined
            // next. Example: statuses [F, R, S, R] become [R, R, F, S] after this pass.
            for (int index = 0; index < list.size(); index++) {
                FriendModel model = list.get(index);
                if (model.getType() != Constants.MODEL_TYPE.HEADER && model.getStatus().equals(USER_STATUS.FRIEND_REQUEST_RECEIVED.value)) {
                    list.remove(index);
                    list.add(friendRequestReceivedPosition, model);
                    friendRequestReceivedPosition++;
                }
            }

            friendRequestSentPosition = friendRequestReceivedPosition;


            // Starts after the received block, which is already in place. Continuing the example,
            // [R, R, F, S] becomes [R, R, S, F]; the friends pass then leaves it as it is.
            for (int index = friendRequestReceivedPosition; index < list.size(); index++) {
                FriendModel model = list.get(index);
                if (model.getType() != Constants.MODEL_TYPE.HEADER && model.getStatus().equals(USER_STATUS.FRIEND_REQUEST_SENT.value)) {
                    list.remove(index);
                    list.add(friendRequestSentPosition, model);
                    friendRequestSentPosition++;
                }
            }

            alreadyFriendsPosition = friendRequestSentPosition;


            for (int index = friendRequestSentPosition; index < list.size(); index++) {
                FriendModel model = list.get(index);
                if (model.getType() != Constants.MODEL_TYPE.HEADER && model.getStatus().equals(USER_STATUS.ALREADY_FRIENDS.value)) {
                    list.remove(index);
                    list.add(alreadyFriendsPosition, model);
                    alreadyFriendsPosition++;
                }
            }


            // A row whose status matches none of the three keeps the previous row's header name
            // and falls under that section. If such a row comes before any section, an empty-named
            // header is added before it, once for each such row.
            String headerName = "";
            String checkHeaderName = "";

            for (FriendModel model : list) {

                // Header rows from an earlier processed list are dropped, so regrouping
                // friendModels does not duplicate headers.
                if (model.getType() == Constants.MODEL_TYPE.HEADER) {
                    continue;
                }

                if (model.getStatus().equals(USER_STATUS.FRIEND_REQUEST_RECEIVED.value)) {
                    headerName = getString(R.string.friend_requests);
                } else if (model.getStatus().equals(USER_STATUS.FRIEND_REQUEST_SENT.value)) {
                    headerName = getString(R.string.pending_requests);
                } else if (model.getStatus().equals(USER_STATUS.ALREADY_FRIENDS.value)) {
                    headerName = getString(R.string.friends);
                }


                if (headerName.isEmpty() || !checkHeaderName.equals(headerName)) {
                    checkHeaderName = headerName;
                    friendModels.add(new FriendModel(Constants.MODEL_TYPE.HEADER, headerName));
                } else {
                    // Only rows after the first in a section are set to NORMAL; the first keeps
                    // its original type, possibly null, which is why the lookups also accept null.
                    model.setType(Constants.MODEL_TYPE.NORMAL);
                }
                friendModels.add(model);
            }


        }

        return friendModels;
    }

    /**
     * Public entry for callers outside the fragment; it clears the search and fetches the full
     * list the same way a swipe does.
     */
    public void onRefresh() {
        refreshListener.onRefresh();
    }

    /**
     * Same lookup as isFriendAlreadyExists; updateUserState uses it to drop a user's old row
     * before adding the new one.
     */
    private int doesModelExistsInList(String uid) {
        if (friendModels != null) {
            for (int index = 0; index < friendModels.size(); index++) {
                FriendModel model = friendModels.get(index);
                if (model.getType() == null || model.getType() == Constants.MODEL_TYPE.NORMAL) {
                    if (model.getId().equals(uid)) {
                        return index;
                    }
                }
            }
        }

        return -1;
    }


}
