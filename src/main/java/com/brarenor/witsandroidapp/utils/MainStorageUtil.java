/*
 * Holds the app's in-memory session data in one shared instance: categories, favourite topics,
 * friends, two encounter lists, store categories, the active tournament and the global ranking.
 * getHomeContent fetches the home payload and, on success, fills these fields through their
 * setters and saves the user to preferences. When called from the home screen it also refreshes
 * the favourite topics, seeds the database categories and notifies the delegate. Getters return
 * the held lists themselves, so callers' changes and clearAll's emptying show up on both sides.
 * Tournament name and image are mirrored to preferences so getActiveTournamentModel can rebuild a
 * placeholder when none is in memory.
 */
package com.brarenor.witsandroidapp.utils;

import android.content.Context;

import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.db.DatabaseHelper;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.OfflineEncounter;
import com.brarenor.witsandroidapp.modelClasses.StoreCategoryModel;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.LoginRegisterResponse;
import com.brarenor.witsandroidapp.modelClasses.response.RankMainResponse;
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import java.util.ArrayList;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainStorageUtil {

    ArrayList<CategoryModel> categoryList;
    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    static MainStorageUtil mainStorageUtil;
    ArrayList<TopicsModel> userTopicsList;
    ArrayList<FriendModel> friendModelArrayList;
    ArrayList<OfflineEncounter> myEncountersList;
    ArrayList<OfflineEncounter> pendingEncountersList;
    UserModel userModel;
    DatabaseHelper db;
    ArrayList<StoreCategoryModel> storeCategoryModels;
    /**
     * Receives the "user_language" callback after a home-screen load. It is called without a null
     * check, so it must be set before getHomeContent runs with isFromHome true.
     */
    Delegate delegate;
    ActiveTournamentModel activeTournamentModel;

    /**
     * Starts at 0 and goes back to 0 in clearAll and whenever a non-null active tournament is set.
     */
    int isUserRegisteredToTournament = 0;
    ArrayList<FriendModel> globalRankingList;

    /**
     * Only the first call uses its context, to build the instance; later calls return that same
     * instance and ignore the argument.
     */
    public static MainStorageUtil getInstance(Context context) {
        if (mainStorageUtil == null) {
            mainStorageUtil = new MainStorageUtil(context);
        }
        return mainStorageUtil;
    }

    private MainStorageUtil(Context context) {
        categoryList = new ArrayList<CategoryModel>();
        userTopicsList = new ArrayList<>();
        friendModelArrayList = new ArrayList<FriendModel>();
        myEncountersList = new ArrayList<OfflineEncounter>();
        pendingEncountersList = new ArrayList<OfflineEncounter>();
        storeCategoryModels = new ArrayList<StoreCategoryModel>();
        globalRankingList = new ArrayList<FriendModel>();
        // The database helper gets the application context, so the long-lived instance does not
        // keep the caller's context.
        db = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * A null argument leaves the current list in place. Otherwise a shallow copy is stored, so
     * later adds or removes on the caller's list do not show up here.
     */
    public void setCategoriesList (ArrayList<CategoryModel> categoryArrayList) {
        if (categoryArrayList != null) {
            this.categoryList = new ArrayList<CategoryModel>(categoryArrayList);
        }
    }

    public ArrayList<CategoryModel> getCategoryModelArrayList () {
        return this.categoryList;
    }

    public UserModel getUserModel(){

        return userModel;
    }

    public void setUserModel(UserModel userModel){
        this.userModel = userModel;
    }

    /**
     * The user in memory or, when there is none (as after a restart), the stored login, which is
     * then kept in memory for the next screen. Null only when neither holds a user.
     */
    public UserModel getUserModelOrStoredLogin(Context context) {
        if (userModel == null)
            userModel = StorageUtils.getUserModel(context);
        return userModel;
    }

    public void setUserTopicsList (ArrayList<TopicsModel> userTopicList) {
        if (userTopicList != null)
            userTopicsList = new ArrayList<>(userTopicList);
    }

    public ArrayList<TopicsModel> getUserTopicsList () {
        return userTopicsList;
    }

    public ArrayList<FriendModel> getFriendModelArrayList () {
        return this.friendModelArrayList;
    }

    /**
     * Stores the given list itself, null included. clearAll will empty the caller's list too, and
     * the friend methods below skip their work when it is null.
     */
    public void setFriendModelArrayList (ArrayList<FriendModel> friendModelArrayList) {
        this.friendModelArrayList = friendModelArrayList;
    }

    public ArrayList<OfflineEncounter> getMyEncountersList () { return this.myEncountersList; }

    /**
     * Copies the list. A null argument makes the ArrayList constructor throw NullPointerException.
     */
    public void setMyEncountersList (ArrayList<OfflineEncounter> encounterArrayList) {
        this.myEncountersList = new ArrayList<>(encounterArrayList);
    }

    public ArrayList<OfflineEncounter> getPendingEncountersList () { return this.pendingEncountersList; }

    public void setPendingEncountersList (ArrayList<OfflineEncounter> encounterArrayList) {
        this.pendingEncountersList = new ArrayList<>(encounterArrayList);
    }

    public DatabaseHelper getDataBaseHandler() {
        return db;
    }

    public void setDelegate(Delegate delegate) {

        this.delegate = delegate;
    }

    /**
     * Sends the stored user id and session id (empty strings if none were saved), the language and
     * the device id. The result arrives later in the Retrofit callback. isFromHome controls both
     * the loading dialog and the extra steps after success.
     */
    public void getHomeContent(final Context context, final boolean isFromHome) {
        if(isFromHome)
            GeneralUtils.showLoading(context);
        String deviceID = GeneralUtils.getDeviceId(context);
        WitsAPIController.getHomeContent(StorageUtils.getDataFromPreferences("id", "", context),
                StorageUtils.getDataFromPreferences("session_id", "", context), StorageUtils.getLanguage(context) ,deviceID, new Callback<LoginRegisterResponse>() {
                    @Override
                    public void onResponse(Call<LoginRegisterResponse> call, Response<LoginRegisterResponse> response) {
                        // Retrofit sets errorBody only for a non-successful HTTP response. In that
                        // case the dialog closes, a failure message shows and nothing is stored.
                        if (response.errorBody() != null) {
                            GeneralUtils.dismissDialog();
                            GeneralUtils.handleFlag(context, Constants.FLAGS.FAIL,
                                    context.getResources().getString(R.string.call_fail_error));
                            return;
                        }
                        if (response.body() != null) {
                            LoginRegisterResponse mainResponse = response.body();
                            // Only a SUCCESS flag updates state. Any other flag is passed to
                            // handleFlag with the server's message.
                            Constants.FLAGS flagStatus = GeneralUtils.returnFlag(mainResponse.getFlag());
                            if (flagStatus == Constants.FLAGS.SUCCESS) {
                                setCategoriesList(mainResponse.getCategoryModelList());
                                // The user is written to preferences as well as memory, so
                                // getUserModelOrStoredLogin can recover it after memory is lost.
                                StorageUtils.saveLoginObject(mainResponse.getUserModel(), context);
                                setUserModel(mainResponse.getUserModel());
                                setFriendModelArrayList(mainResponse.getFriendModelList());
                                setMyEncountersList(mainResponse.getMyPendingEncounters());
                                setPendingEncountersList(mainResponse.getPendingEncountersList());
                                setGlobalRankingList(mainResponse.getRankingByGlobalList());

                                // Only the first active tournament is kept. A null or empty list
                                // leaves the current tournament and its stored name and image
                                // unchanged.
                                ArrayList<ActiveTournamentModel> tempList = mainResponse.getActiveTournamentsList();
                                if (tempList != null && tempList.size() > 0) {
                                    ActiveTournamentModel activeTournamentModel = tempList.get(0);
                                    if (activeTournamentModel != null)
                                        setActiveTournamentModel(context ,activeTournamentModel);
                                }
                                // This must come after setCategoriesList, because updateUserTopics
                                // matches against categoryList.
                                if (isFromHome) {
                                    updateUserTopics(context);
                                    // Categories are written to the database only when it holds
                                    // none (count ≤ 0), so later loads do not write them again.
                                    if(getDataBaseHandler().getCategoryCount() <= 0) {
                                        getDataBaseHandler().saveCategory(mainResponse.getCategoryModelList());
                                    }
                                    GeneralUtils.dismissDialog();
                                    delegate.callback("user_language");
                                }
                            } else {
                                GeneralUtils.dismissDialog();
                                GeneralUtils.handleFlag(context, GeneralUtils.returnFlag(mainResponse.getFlag()),
                                        mainResponse.getMessage());
                            }
                        } else {
                            // A response with neither an error body nor a body only closes the
                            // dialog.
                            GeneralUtils.dismissDialog();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginRegisterResponse> call, Throwable t) {
                        // An alert appears only when there is no network. Other failures just
                        // close the dialog.
                        GeneralUtils.dismissDialog();
                        if (!GeneralUtils.isNetworkAvailable(context))
                            GeneralUtils.showAlert(context, context.getResources().getString(R.string.internet_not_connected));
                    }
                });
    }

    /**
     * Requests the ranking with the fixed arguments "1" and "PREMIUM". globalRankingList is
     * replaced only when the response holds a non-null list. On failure, one of two alerts shows
     * depending on connectivity.
     */
    private void getGlobalRank(final Context context) {
        WitsAPIController.getGlobalRank(StorageUtils.getDataFromPreferences("id", "", context),
                StorageUtils.getDataFromPreferences("session_id", "", context)
                , "1", StorageUtils.getLanguage(context) ,
                "PREMIUM", new Callback<RankMainResponse>() {
                    @Override
                    public void onResponse(Call<RankMainResponse> call, Response<RankMainResponse> response) {
                        GeneralUtils.dismissDialog();
                        if (response.body() != null) {
                            RankMainResponse rankMainResponse = response.body();
                            if (rankMainResponse.getRankByGlobalList() != null)
                                globalRankingList = rankMainResponse.getRankByGlobalList();
                        }
                    }

                    @Override
                    public void onFailure(Call<RankMainResponse> call, Throwable t) {
                        if (!GeneralUtils.isNetworkAvailable(context)) {
                            GeneralUtils.showAlert(context, context.getResources().getString(R.string.internet_not_connected));
                        } else {
                            GeneralUtils.showAlert(context, context.getResources().getString(R.string.call_fail_error));
                        }
                    }
                });
    }

    public ArrayList<StoreCategoryModel> getStoreCategoryModels() {
        return storeCategoryModels;
    }

    /**
     * Copies the list. A null argument throws NullPointerException.
     */
    public void setStoreCategoryModels(ArrayList<StoreCategoryModel> storeCategoryModelsList) {
        this.storeCategoryModels = new ArrayList<>(storeCategoryModelsList);
    }

    /**
     * Empties the lists in place, so any list a caller got from a getter is emptied too.
     * userModel, globalRankingList and delegate are left as they are. Nulling the tournament makes
     * the next getActiveTournamentModel rebuild it from preferences.
     */
    public void clearAll() {
        if (categoryList != null) {
            categoryList.clear();
        }
        if (userTopicsList != null) {
            userTopicsList.clear();
        }
        if (friendModelArrayList != null) {
            friendModelArrayList.clear();
        }
        if (myEncountersList != null) {
            myEncountersList.clear();
        }
        if (pendingEncountersList != null) {
            pendingEncountersList.clear();
        }
        if (storeCategoryModels != null) {
            storeCategoryModels.clear();
        }
        if (activeTournamentModel != null)
            activeTournamentModel = null;
        isUserRegisteredToTournament = 0;
    }

    /*
    * returns: the index of the friend in the list, or -1 if the friend is not in it
    * */
    public int isFriendAlreadyExists(String id){
        // index follows the iterator's position. For friend ids [a, b, c], looking up "b" returns
        // 1 and "d" returns -1. Each friend must have a non-null id, since getId() is
        // dereferenced.
        int index = 0;
        if (friendModelArrayList == null)
            return -1;
        Iterator<FriendModel> iterator = friendModelArrayList.iterator();
        while (iterator.hasNext()){
            FriendModel friendModel = iterator.next();
            if (friendModel.getId().equals(id))
                return index;
            index++;
        }
        return  -1;
    }

    /**
     * Looks in myEncountersList for the first encounter with the given id and removes it by
     * position. If no id matches, nothing changes.
     */
    public void removePendingEncounter(String pEncounterId){
        if (friendModelArrayList == null){
            return;
        }
        boolean isFound = false;
        int index = 0;
        // The break leaves index on the match. Removing only after the loop avoids the
        // ConcurrentModificationException that removing inside a for-each would raise.
        for (OfflineEncounter offlineEncounter: myEncountersList) {
            if (offlineEncounter.getpEncounterId().equals(pEncounterId)) {
                isFound = true;
                break;
            }
            ++index;
        }

        if (isFound)
            myEncountersList.remove(index);
    }

    /**
     * Same search and removal as above, but on pendingEncountersList.
     */
    public void removeMyPendingEncounter(String pEncounterId){
        if (friendModelArrayList == null){
            return;
        }
        boolean isFound = false;
        int index = 0;
        for (OfflineEncounter offlineEncounter: pendingEncountersList) {
            if (offlineEncounter.getpEncounterId().equals(pEncounterId)) {
                isFound = true;
                break;
            }
            ++index;
        }

        if (isFound)
            pendingEncountersList.remove(index);
    }

    /**
     * Flattens the topics of every category into one list, then swaps each favourite topic for the
     * category topic with the same id, so favourites carry the latest server data. For example, a
     * favourite with id 5 is replaced by category topic 5. Favourites with no match stay as they
     * are. If two categories hold the same id, the later one wins.
     */
    public void updateUserTopics (Context context) {
        ArrayList<TopicsModel> allTopicsList = new ArrayList<>();
        for (int i = 0; i < categoryList.size(); i++) {
            allTopicsList.addAll(categoryList.get(i).getTopicsModelArrayList());
        }

        for (int i = 0; i < allTopicsList.size(); i++) {
            TopicsModel topicsModel = allTopicsList.get(i);
            for (int j = 0; j < userTopicsList.size(); j++) {
                if (userTopicsList.get(j).getId().equals(topicsModel.getId())) {
                    userTopicsList.set(j, topicsModel);
                    break;
                }
            }
        }

        // The updated favourites are saved under "user_fav_topics_list" so they outlive the
        // in-memory list.
        StorageUtils.saveTopicsList(context, "user_fav_topics_list", userTopicsList);
    }

    /**
     * update the status of a user
     * */
    public void updateFriendStatus(String friendId, String type) {
        // Every entry with a matching id is handled, since there is no break. "add_friend" marks a
        // request as sent, and "friend_request" marks the pair as friends. "already_friends" and
        // "friend_request_delete" remove the entry through the iterator, which is allowed during
        // iteration. Any other type changes nothing.
        if (friendModelArrayList != null) {
            Iterator<FriendModel> iterator = friendModelArrayList.iterator();
            while (iterator.hasNext()) {
                FriendModel friend = iterator.next();
                if(friend.getId().equals(friendId)){
                    if (type.equals("add_friend"))
                        friend.setStatus(Constants.USER_STATUS.FRIEND_REQUEST_SENT.value);
                    else if (type.equals("friend_request"))
                        friend.setStatus(Constants.USER_STATUS.ALREADY_FRIENDS.value);
                    else if (type.equals("already_friends"))
                        iterator.remove();
                    else if (type.equals("friend_request_delete"))
                        iterator.remove();
                }
            }
        }
    }
    /**
     * add friend to friends list
     * */
    public void addFriend(FriendModel friend) {
        // The friend is not checked for duplicates; isFriendAlreadyExists can be used first. With
        // a null list the friend is dropped.
        if (friendModelArrayList != null) {
            friendModelArrayList.add(friend);
        }
    }

    /**
     * The encounter count is stored as a string. It is parsed, increased by one and written back,
     * so "3" becomes "4". A null or non-numeric value makes parseInt throw. The badge is updated
     * only when the current activity is MainActivity.
     */
    public void updatePendingEncounterBadgeCount() {
        if (mainStorageUtil != null) {
            UserModel userModel = mainStorageUtil.getUserModel();
            if (userModel != null) {
                int count = Integer.parseInt(userModel.getEncounterCount());
                ++count;
                userModel.setEncounterCount(String.valueOf(count));
                if (CustomApplication.currentActivityContext != null &&
                        CustomApplication.currentActivityContext instanceof MainActivity)
                    ((MainActivity) CustomApplication.currentActivityContext).setPendingEncounterCount(String.valueOf(count));
            }
        }
    }

    /**
     * The badge shows the number of pending requests in the friend list, plus one when value is 1.
     * For example, 2 pending with value 1 shows 3, and any other value shows 2. The count itself
     * is not stored.
     */
    public void updateFriendRequestsBadgeCount(int value) {
        if (mainStorageUtil != null) {
            ArrayList<FriendModel> friendModelArrayList = mainStorageUtil.getFriendModelArrayList();
            if (friendModelArrayList != null) {
                int count = GeneralUtils.getPendingRequestCount(friendModelArrayList);
                if (value == 1)
                    count = count + 1;
                if (CustomApplication.currentActivityContext != null &&
                        CustomApplication.currentActivityContext instanceof MainActivity)
                    ((MainActivity) CustomApplication.currentActivityContext).setFriendRequestCount(count);
            }
        }
    }

    /**
     * With no tournament in memory, builds one from the stored name and image (empty strings if
     * never saved) with status "0". It is cached, so later calls return the same object until a
     * setter or clearAll replaces it.
     */
    public ActiveTournamentModel getActiveTournamentModel(Context context) {
        if (activeTournamentModel == null) {
            String tournamentName = StorageUtils.getDataFromPreferences("Tournament_name", "", context);
            String tournamentImage = StorageUtils.getDataFromPreferences("Tournament_image", "", context);
            activeTournamentModel = new ActiveTournamentModel();
            activeTournamentModel.setRewardName(tournamentName);
            activeTournamentModel.setRewardImage(tournamentImage);
            activeTournamentModel.setStatus("0");
        }
        return activeTournamentModel;
    }

    /**
     * A null argument only clears the in-memory model and leaves preferences unchanged. A non-null
     * one also saves its name and image and resets the registration flag to 0.
     */
    public void setActiveTournamentModel(Context context, ActiveTournamentModel activeTournamentModel) {
        this.activeTournamentModel = activeTournamentModel;
        if (this.activeTournamentModel != null) {
            StorageUtils.saveDataInPreferences("Tournament_name", this.activeTournamentModel.getRewardName(), context);
            StorageUtils.saveDataInPreferences("Tournament_image", this.activeTournamentModel.getRewardImage(), context);
            setIsUserRegisteredToTournament(0);
        }

    }

    public int getIsUserRegisteredToTournament() {
        return isUserRegisteredToTournament;
    }

    public void setIsUserRegisteredToTournament(int value) {

        this.isUserRegisteredToTournament = value;
    }

    public ArrayList<FriendModel> getGlobalRankingList() {
        return globalRankingList;
    }

    /**
     * Stores the given reference itself; null is accepted and returned by the getter as is.
     */
    public void setGlobalRankingList(ArrayList<FriendModel> globalRankingList) {
        this.globalRankingList = globalRankingList;
    }
}
