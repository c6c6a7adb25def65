/*
 * Shows one type of global ranking as a paged list with pull-to-refresh, scroll-to-load and server
 * search. On creation it either restores the list and page cached in the parent GlobalRankFragment
 * or fetches page 1. getGlobalRank then replaces the list on page 1 and appends on later pages,
 * writing each result back to the parent. The scroll listener and the loading flag together decide
 * when the next page is requested, while searchCallSent keeps at most one search in flight.
 * Tapping a row goes through delegate to a friend dialog whose result updates that row's status.
 */
package com.brarenor.witsandroidapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.adapters.RankAdapter;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.response.RankMainResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GlobalRankTabFragment extends Fragment {
    Context context;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    RankAdapter adapter;
    String type;
    /**
     * True means another page may be requested. It is cleared before each page fetch so repeated
     * scroll events send one request, and set again when a page arrives with entries or fails.
     */
    private boolean loading = false;
    /**
     * This is the page the last request asked for; scrolling increments it before each fetch and a
     * refresh resets it to 1.
     */
    int page = 1;
    int visibleItemCount, totalItemCount, pastVisibleItems;
    EditText etSearch;
    /**
     * This is the list last passed to setAdapter or restored from the parent; appends and dialog
     * updates act on it by position.
     */
    ArrayList<FriendModel> friendModels;
    GlobalRankFragment parentFragment;
    boolean searchCallSent = false;

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            page = 1;
            // The watcher is detached while the box is cleared, because searchFunction on empty
            // text calls onRefresh again.
            etSearch.removeTextChangedListener(textWatcher);
            etSearch.setText("");
            getGlobalRank(page);
            etSearch.addTextChangedListener(textWatcher);
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every keystroke. While a search is in flight, later keystrokes are not sent;
            // when its reply comes, text typed meanwhile is searched.
            searchFunction(etSearch.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    };

    public GlobalRankTabFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub_global_rank, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        etSearch = view.findViewById(R.id.etSearch);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        final LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        swipeRefreshLayout.setColorSchemeResources(R.color.darkMustard, R.color.mustard, R.color.lighMustard);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            swipeRefreshLayout.setProgressViewOffset(false, 0, GeneralUtils.getToolbarHeight(context));
        }
        // loads the next page once the end of the list is reached
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Worked example: with first visible position 40, 10 visible rows and 50 items, 40
                // + 10 >= 50, so page goes from 5 to 6 and one request is sent; loading stays
                // false until that reply arrives.
                visibleItemCount = manager.getChildCount();
                totalItemCount = manager.getItemCount();
                pastVisibleItems = manager.findFirstVisibleItemPosition();
                if (loading) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loading = false;
                        page++;
                        getGlobalRank(page);
                    }
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        etSearch.setTag(false);
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etSearch.setTag(true);
            }
        });
        etSearch.addTextChangedListener(textWatcher);
        // Starts at page 1 unless the restore branch below replaces it with the parent's cached
        // page.
        page = 1;

        if (parentFragment != null) {
            // No parent, or an empty or missing cache, shows an empty list and loads page 1.
            // Otherwise the cached list and page are reused without a network call, and paging is
            // enabled again.
            if (parentFragment.getList(type) == null || parentFragment.getList(type).size() <= 0) {
                setAdapter(new ArrayList<>());
                getGlobalRank(page);
            } else {
                friendModels = parentFragment.getList(type);
                setAdapter(parentFragment.getList(type));
                page = parentFragment.getPage(type);
                loading = true;
            }
        } else {
            setAdapter(new ArrayList<>());
            getGlobalRank(page);
        }
    }

    private void setAdapter(ArrayList<FriendModel> list) {
        adapter = new RankAdapter(context, list, StorageUtils.getDataFromPreferences("id", "", context), delegate, false);
        recyclerView.setAdapter(adapter);
    }

    public void searchFunction(String textFilter) {
        Log.i("WITS", "Searching List");
        // Blank text, including text of only spaces, ends the search: the keyboard is hidden and
        // the full ranking is reloaded from page 1. The cast needs the context to be an Activity.
        if (textFilter.trim().isEmpty()) {
            GeneralUtils.hideKeyboard((Activity) context);
            refreshListener.onRefresh();
            return;
        }
        // Keystrokes made while a request is pending are dropped here; the reply handler below
        // catches up with the latest text.
        if (searchCallSent) {
            return;
        }
        searchCallSent = true;

        WitsAPIController.getSearchRank(StorageUtils.getDataFromPreferences("id", "", context), StorageUtils.getDataFromPreferences("session_id", "", context),
                StorageUtils.getLanguage(context), textFilter, type, new Callback<RankMainResponse>() {
                    @Override
                    public void onResponse(Call<RankMainResponse> call, Response<RankMainResponse> response) {
                        GeneralUtils.dismissDialog();
                        if (response.body() != null) {
                            // The previous list is emptied in place before the search results
                            // replace it.
                            if (friendModels != null) {
                                friendModels.clear();
                            }
                            if (response.body().getRankByGlobalList() != null) {
                                friendModels = response.body().getRankByGlobalList();
                                setAdapter(friendModels);
                            }
                            // Search results have no further pages; a refresh pages again.
                            loading = false;

                        }
                        // The flag is reset before the text check so the follow-up searchFunction
                        // call is not itself dropped. For example, a reply for "ab" that arrives
                        // while the box shows "abc" starts a search for "abc".
                        searchCallSent = false;
                        if (!etSearch.getText().toString().equals(textFilter))
                            searchFunction(etSearch.getText().toString());
                    }

                    @Override
                    public void onFailure(Call<RankMainResponse> call, Throwable t) {
                        GeneralUtils.dismissDialog();
                        if (!GeneralUtils.isNetworkAvailable(context))
                            GeneralUtils.showAlert(context, context.getResources().getString(R.string.internet_not_connected));
                        else
                            GeneralUtils.showAlert(context, context.getResources().getString(R.string.call_fail_error));
                        // On failure the flag is reset, but no follow-up search is sent for text
                        // typed in the meantime.
                        searchCallSent = false;
                    }
                });
    }


    private void getGlobalRank(int pageNo) {
        // The spinner shows for every page fetch, including the ones scrolling starts, and both
        // callbacks clear it.
        swipeRefreshLayout.setRefreshing(true);
        WitsAPIController.getGlobalRank(StorageUtils.getDataFromPreferences("id", "", context), StorageUtils.getDataFromPreferences("session_id", "", context),
                String.valueOf(pageNo), StorageUtils.getLanguage(context), type, new Callback<RankMainResponse>() {
                    @Override
                    public void onResponse(Call<RankMainResponse> call, Response<RankMainResponse> response) {
                        swipeRefreshLayout.setRefreshing(false);
                        GeneralUtils.dismissDialog();
                        if (response.body() != null) {
                            RankMainResponse rankResponse = response.body();
                            // Page 1, from a refresh or the first load, replaces the whole list
                            // and resets the parent's cache to just this page.
                            if (pageNo == 1) {
                                loading = true;
                                if (rankResponse.getRankByGlobalList() != null) {
                                    friendModels = rankResponse.getRankByGlobalList();
                                    setAdapter(rankResponse.getRankByGlobalList());
                                    if (parentFragment != null) {
                                        parentFragment.clearList(type);
                                        parentFragment.setList(friendModels, pageNo, type);
                                    }
                                }
                            } else {
                                // Later pages are appended to friendModels and the adapter is told
                                // to redraw. A null or empty page means the end was reached, so
                                // paging stops.
                                if (rankResponse.getRankByGlobalList() != null && rankResponse.getRankByGlobalList().size() > 0) {
                                    friendModels.addAll(rankResponse.getRankByGlobalList());
                                    adapter.notifyDataSetChanged();
                                    if (parentFragment != null) {
                                        // The parent gets a copy of the whole list so far together
                                        // with this page number, which init reuses as the starting
                                        // page.
                                        parentFragment.setList(friendModels, pageNo, type);
                                    }
                                    loading = true;
                                } else {
                                    loading = false;
                                }
                            }
                            // A zero flag with no entries at all also stops paging, which covers a
                            // page-1 reply that returned an empty list.
                            if (rankResponse.getFlag() == 0) {
                                if (friendModels != null && friendModels.size() == 0) {
                                    loading = false;
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<RankMainResponse> call, Throwable t) {
                        swipeRefreshLayout.setRefreshing(false);
                        // A later page that failed can be asked for again by scrolling.
                        if (pageNo > 1) {
                            // Stepping page back means the next scroll to the end increments it to
                            // pageNo again: a failed page 3 sets page to 2, and the retry asks for
                            // 3. A failed page 1 leaves page and loading as they were.
                            page = pageNo - 1;
                            loading = true;
                        }
                        if (!GeneralUtils.isNetworkAvailable(context)) {
                            GeneralUtils.showAlert(context, context.getResources().getString(R.string.internet_not_connected));
                        } else {
                            GeneralUtils.showAlert(context, context.getResources().getString(R.string.call_fail_error));
                        }
                    }
                });
    }

    /**
     * Expects data to be a row position written as decimal text; non-numeric text makes parseInt
     * throw.
     */
    Delegate delegate = new Delegate() {
        @Override
        public void callback(String data) {
            handleFriendsModeDialog(Integer.parseInt(data));
        }
    };

    /**
     * method to show friends dialog
     *
     * @param position of item
     */
    public void handleFriendsModeDialog(int position) {
        // position indexes friendModels, so the list must still match the rows shown when the
        // dialog closes. Each dialog result maps to the status that follows it; for example,
        // "add_friend" becomes FRIEND_REQUEST_SENT and "friend_request" becomes ALREADY_FRIENDS.
        // An unmatched result leaves the status unchanged but is still stored and still triggers
        // the refresh.
        DialogUtils.handleFriendsModelDialog(context, friendModels.get(position), new Delegate() {
            @Override
            public void callback(String data) {
                if (data.equals("add_friend")) {
                    friendModels.get(position).setStatus(Constants.USER_STATUS.FRIEND_REQUEST_SENT.value);
                } else if (data.equals("friend_request")) {
                    friendModels.get(position).setStatus(Constants.USER_STATUS.ALREADY_FRIENDS.value);
                } else if (data.equals("already_friends")) {
                    friendModels.get(position).setStatus(Constants.USER_STATUS.NO_RELATIONSHIP.value);
                } else if (data.equals("friend_request_delete")) {
                    friendModels.get(position).setStatus(Constants.USER_STATUS.NO_RELATIONSHIP.value);
                }
                // The raw dialog result is saved for the row's user id. Then the current activity,
                // which must be a MainActivity, is asked to refresh tab 1.
                MainStorageUtil.getInstance(context).updateFriendStatus(friendModels.get(position).getId(), data);
                ((MainActivity) CustomApplication.currentActivityContext).onRefreshTab(1);
            }
        });
    }

    /**
     * type and parentFragment are plain fields, not arguments, so an instance built through the
     * empty constructor has a null parent and falls back to fetching page 1 in init.
     */
    public static GlobalRankTabFragment getInstance(String type, GlobalRankFragment parentFragment) {
        GlobalRankTabFragment globalRankTabFragment = new GlobalRankTabFragment();
        globalRankTabFragment.type = type;
        globalRankTabFragment.parentFragment = parentFragment;
        return globalRankTabFragment;
    }


}
