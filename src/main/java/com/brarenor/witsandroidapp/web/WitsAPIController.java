/*
 * Turns WitsAPI into static calls that the rest of the app makes with plain strings and a Retrofit
 * Callback. init builds a single WitsAPI proxy lazily and holds it in the static apiInstance. Each
 * wrapper fills in the server's method name from API_METHODS, adds any fixed values, and enqueues
 * the Call, so the request runs asynchronously and the callback fires later. Most wrappers read
 * apiInstance directly, so getApiInstance must have been called first; only getGameResult and
 * getActiveTournaments build the proxy themselves. Nothing is returned, and results and errors
 * reach the caller only through its Callback.
 */
package com.brarenor.witsandroidapp.web;

import com.brarenor.witsandroidapp.modelClasses.OfflinePlayRequest;
import com.brarenor.witsandroidapp.modelClasses.ResultModel;
import com.brarenor.witsandroidapp.modelClasses.UserInterestRequest;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.ActiveTournamentsResponse;
import com.brarenor.witsandroidapp.modelClasses.response.IsUserRegisteredToTournamentResponse;
import com.brarenor.witsandroidapp.modelClasses.response.LoginRegisterResponse;
import com.brarenor.witsandroidapp.modelClasses.response.RankMainResponse;
import com.brarenor.witsandroidapp.modelClasses.response.ShowFriendsResponse;
import com.brarenor.witsandroidapp.modelClasses.response.StoreMainResponse;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Has no instance state; everything it keeps is the static apiInstance.
 */
public class WitsAPIController {

    /**
     * Null until init succeeds, and it stays null if init fails; every wrapper in this class reads
     * it.
     */
    private static WitsAPI apiInstance;

    /**
     * Builds the Retrofit stack once. Gson converts bodies both ways, serverUrl may override the
     * base address, and every request passes through HeaderInterceptor on a fresh OkHttpClient.
     */
    private static void init() {
        try {
            // Retrofit instance
            Retrofit.Builder builder = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(serverUrl("http://game-server.example/api/functions/api/"));

            // As an application interceptor, HeaderInterceptor sees each request before OkHttp
            // sends it.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new HeaderInterceptor())
                    .build();

            // Must be set before build(); otherwise Retrofit would fall back to a default
            // OkHttpClient without the interceptor.
            builder.client(httpClient);

            // Retrofit API instance
            Retrofit mRetrofit = builder.build();

            // create returns a dynamic proxy that turns each annotated WitsAPI method into a Call.
            apiInstance = mRetrofit.create(WitsAPI.class);

        } catch (Throwable throwable) {
            // Any failure, such as a base address that Retrofit rejects for not ending in a slash,
            // is only printed. apiInstance then stays null, and getApiInstance returns null.
            throwable.printStackTrace();
        }
    }

    /**
     * The address to reach the game server at: the system property "wits.server" (scheme, host and
     * port, such as http://127.0.0.1:8080) replaces the given address's own, when it is set.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("wits.server");
        // The pattern matches the scheme and host up to the first slash after them, so the path
        // /api/functions/api/ is kept and only the server part is swapped. A url that does not
        // match comes back unchanged.
        return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

    /**
     * Builds the proxy on first use; after a failed init, every later call tries init again.
     */
    public static WitsAPI getApiInstance() {
        if (apiInstance == null) {
            init();
        }
        return apiInstance;
    }

    /**
     * Maps each operation to the string the server expects in the method query parameter.
     */
    public enum API_METHODS {

        REGISTER("userSignUP"),
        SOCIAL_LOGIN("userSocialLogin"),
        LOGIN_EMAIL("userLogin"),
        RESET_PASSWORD("userPasswordReset"),
        GET_HOME_CONTENT("getHomeContent"),
        SHOW_FRIENDS("showFriends"),
        SEARCH_FRIENDS("searchFriends"),
        /**
         * handleFriendRequest chooses among the four friend constants using a request keyword.
         */
        SEND_FRIEND_REQUEST("sendFriendRequest"),
        ACCEPT_FRIEND_REQUEST("acceptFriendRequest"),
        DELETE_FRIEND("deleteFriend"),
        REJECT_FRIEND_REQUEST("rejectFriendRequest"),
        /**
         * Both pending-match constants go through handleOfflineRequest, and getPendingMatchData
         * picks between them.
         */
        GET_PENDING_MATCH_DATA("getPendingMatchData"),
        CANCEL_PENDING_MATCH("cancelPendingEncounter"),
        GAME_RESULT("gameContestResult"),
        TOPIC_RANK("rankingByCountry"),
        GLOBAL_RANK("globalRanking"),
        GET_STORE_REWARDS("getRewardsList"),
        CLAIM_REWARD("claimRewardLatest"),
        IN_APP_POINTS_PURCHASE("inAppPointsPurchase"),
        UPDATE_PREMIUM("updatePremiumKey"),
        GET_PROFILE("getProfile"),
        UPDATE_PROFILE("updateProfile"),
        NOTIFICATION_REGISTRATION("notificationRegistration"),
        /**
         * Used by getSearchRank, not by globalRank.
         */
        GLOBAL_SEARCH("globalRankingSearch"),
        SAVE_INTERESTED_TOPICS("saveInterestedTopics"),
        LOGOUT("userLogOut"),
        GET_TOURNAMENT_DETAILS("getActiveTournaments"),
        REGISTER_TO_TOURNAMENT("registerUserToTournament"),
        IS_USER_REGISTERED_TO_TOURNAMENT("getRegisterTournamentUser");

        /**
         * Read by every wrapper when it builds its Call.
         */
        public String methodName;

        API_METHODS(String apiMethodName) {
            methodName = apiMethodName;
        }
    }

    /**
     * The password ends up in the form body through WitsAPI. The app version and device type are
     * fixed strings added here, not taken from the caller.
     */
    public static void signUp(String display_name,
                              String email,
                              String user_name_id,
                              String country_name,
                              String city_name,
                              String is_file,
                              String birthday,
                              String language,
                              String password,
                              String device_id,
                              Callback<LoginRegisterResponse> callback) {

        // Arguments follow the WitsAPI order, where password comes after language.
        Call<LoginRegisterResponse> responseCall = apiInstance.signUp(API_METHODS.REGISTER.methodName, display_name, email, user_name_id,
                country_name, city_name, is_file, birthday, language, password,
                "17.9", "android", device_id);

        // enqueue runs the request asynchronously, and on Android Retrofit delivers the callback
        // on the main thread.
        responseCall.enqueue(callback);
    }

    public static void socialLogin(String profile_image,
                                   String display_name,
                                   String email,
                                   String user_name_id,
                                   String country_name,
                                   String city_name,
                                   String birthday,
                                   String language,
                                   String has_session,
                                   String device_id,
                                   Callback<LoginRegisterResponse> callback) {
        // is_file is always "false" and request_type is a fixed value, so callers cannot send a
        // file or choose request_type through this method.
        Call<LoginRegisterResponse> responseCall = apiInstance.socialLogin(API_METHODS.SOCIAL_LOGIN.methodName, profile_image, display_name, email, user_name_id,
                country_name, city_name, "false", birthday, language, has_session, "facebook",
                "17.9", "android", device_id);

        // Like every wrapper, this returns right after enqueueing, before any reply arrives.
        responseCall.enqueue(callback);

    }

    public static void login(String email,
                             String password,
                             String language,
                             String has_session,
                             String device_id,
                             Callback<LoginRegisterResponse> callback) {

        // The argument order differs from this method's parameters: has_session is passed before
        // language to match the WitsAPI signature.
        Call<LoginRegisterResponse> responseCall = apiInstance.login(API_METHODS.LOGIN_EMAIL.methodName, email, password, has_session, language,
                "17.9", "android", device_id);

        responseCall.enqueue(callback);
    }

    public static void forgotPassword(String email,
                                      String language,
                                      String device_id,
                                      Callback<ResponseBody> callback) {

        // Adds the same fixed app version and device type as signUp and login.
        Call<ResponseBody> responseCall = apiInstance.forgotPassword(API_METHODS.RESET_PASSWORD.methodName, email, language,
                "17.9", "android", device_id);
        responseCall.enqueue(callback);

    }

    public static void getHomeContent(String user_id,
                                      String session_id,
                                      String language,
                                      String device_id,
                                      Callback<LoginRegisterResponse> callback) {
        // Still sends the fixed version and device type, which the later session-based calls do
        // not.
        Call<LoginRegisterResponse> responseCall = apiInstance.getHomeContent(API_METHODS.GET_HOME_CONTENT.methodName,
                user_id, session_id, language, "17.9",
                "android", device_id);
        responseCall.enqueue(callback);
    }

    public static void getFriends(String user_id,
                                  String session_id,
                                  String language,
                                  Callback<ShowFriendsResponse> callback) {
        // Sends only the method value, the session pair and language.
        Call<ShowFriendsResponse> responseCall = apiInstance.getFriends(API_METHODS.SHOW_FRIENDS.methodName,
                user_id, session_id, language);
        responseCall.enqueue(callback);
    }

    public static void getSearchFriends(String user_id,
                                        String session_id,
                                        String language,
                                        String search_keyword,
                                        Callback<ShowFriendsResponse> callback) {
        // Same route and reply type as getFriends, plus search_keyword.
        Call<ShowFriendsResponse> responseCall = apiInstance.searchFriends(API_METHODS.SEARCH_FRIENDS.methodName,
                user_id, session_id, language, search_keyword);
        responseCall.enqueue(callback);
    }

    public static void getSearchRank(String user_id,
                                     String session_id,
                                     String language,
                                     String search_keyword,
                                     String ranking_type,
                                     Callback<RankMainResponse> callback) {
        // Sends GLOBAL_SEARCH through searchGlobalRank, so its reply parses as RankMainResponse
        // like the other ranking calls.
        Call<RankMainResponse> responseCall = apiInstance.searchGlobalRank(API_METHODS.GLOBAL_SEARCH.methodName,
                user_id, session_id, language, search_keyword, ranking_type);
        responseCall.enqueue(callback);
    }

    /**
     * request selects the server operation; for example, "send_request" sends sendFriendRequest
     * and "accept_friend" sends acceptFriendRequest.
     */
    public static void handleFriendRequest(String user_id,
                                           String session_id,
                                           String language,
                                           String friend_id,
                                           String request,
                                           Callback<ResponseBody> callback) {

        // Any other keyword leaves methodName empty, and the request still goes out with an empty
        // method value; a null request throws NullPointerException at the first equals.
        String methodName = "";

        if (request.equals("accept_friend")) {
            methodName = API_METHODS.ACCEPT_FRIEND_REQUEST.methodName;
        } else if (request.equals("send_request")) {
            methodName = API_METHODS.SEND_FRIEND_REQUEST.methodName;

        } else if (request.equals("delete_request")) {
            methodName = API_METHODS.DELETE_FRIEND.methodName;
        } else if (request.equals("reject_request")) {
            methodName = API_METHODS.REJECT_FRIEND_REQUEST.methodName;
        }

        // All four operations share this one WitsAPI method, and only methodName changes.
        Call<ResponseBody> responseCall = apiInstance.handleFriendOperations(methodName,
                user_id, session_id, language, friend_id);
        responseCall.enqueue(callback);
    }

    /**
     * isFinal picks the script: false posts to saveOfflineGameResult.php and true to
     * submitFinalResult.php, with the same object sent as the JSON body either way.
     */
    public static void sendOfflineResult(boolean isFinal, OfflinePlayRequest dataModel, Callback<ResponseBody> callback) {
        Call<ResponseBody> responseCall;
        if (!isFinal)
            responseCall = apiInstance.submitOfflineRequest(dataModel);
        else
            responseCall = apiInstance.submitFinalOfflineRequest(dataModel);
        responseCall.enqueue(callback);
    }

    public static void getGameResult(String user_id,
                                     String session_id,
                                     String contest_id,
                                     String opponentId,
                                     Callback<ResultModel> callback) {
        // Builds the proxy itself when it is missing, so this call does not depend on
        // getApiInstance having run.
        if (apiInstance == null) {
            init();
        }
        Call<ResultModel> responseCall = apiInstance.gameResult(API_METHODS.GAME_RESULT.methodName,
                user_id, session_id, contest_id, opponentId);
        responseCall.enqueue(callback);
    }

    public static void getRankByTopic(String user_id,
                                      String session_id,
                                      String type_id,
                                      String country,
                                      Callback<RankMainResponse> callback) {
        Call<RankMainResponse> responseCall = apiInstance.rankByTopic(API_METHODS.TOPIC_RANK.methodName,
                user_id, session_id, type_id, country);
        // type_id and country are passed through unchanged.
        responseCall.enqueue(callback);
    }

    public static void getGlobalRank(String user_id,
                                     String session_id,
                                     String page_no,
                                     String language,
                                     String ranking_type,
                                     Callback<RankMainResponse> callback) {
        Call<RankMainResponse> responseCall = apiInstance.globalRank(API_METHODS.GLOBAL_RANK.methodName,
                user_id, session_id, page_no, language, ranking_type);
        // Each page_no value is a separate request; nothing here remembers the last page.
        responseCall.enqueue(callback);
    }


    public static void getStoreRewardsList(String user_id,
                                           String session_id,
                                           Callback<StoreMainResponse> callback) {
        // Sends only the session pair with GET_STORE_REWARDS.
        Call<StoreMainResponse> responseCall = apiInstance.storeRewards(API_METHODS.GET_STORE_REWARDS.methodName,
                user_id, session_id);
        responseCall.enqueue(callback);
    }

    public static void claimReward(String user_id,
                                   String session_id,
                                   String reward_id,
                                   String language,
                                   Callback<ResponseBody> callback) {
        // The raw reply reaches the callback unparsed.
        Call<ResponseBody> responseCall = apiInstance.claimRewards(API_METHODS.CLAIM_REWARD.methodName,
                user_id, session_id, reward_id, language);
        responseCall.enqueue(callback);
    }

    public static void inAppPurchase(String user_id,
                                     String session_id,
                                     String purchased_point,
                                     Callback<ResponseBody> callback) {
        // purchased_point is forwarded as given.
        Call<ResponseBody> responseCall = apiInstance.inAppPurchase(API_METHODS.IN_APP_POINTS_PURCHASE.methodName,
                user_id, session_id, purchased_point);
        responseCall.enqueue(callback);
    }

    public static void updatePremiumKey(String user_id,
                                        String session_id,
                                        Callback<ResponseBody> callback) {
        // Only the session pair is sent.
        Call<ResponseBody> responseCall = apiInstance.updatePremiumKey(API_METHODS.UPDATE_PREMIUM.methodName,
                user_id, session_id);
        responseCall.enqueue(callback);
    }

    public static void getProfile(String user_id,
                                  String session_id,
                                  String language,
                                  Callback<UserModel> callback) {
        // The reply is parsed straight into UserModel.
        Call<UserModel> responseCall = apiInstance.getProfile(API_METHODS.GET_PROFILE.methodName,
                user_id, session_id, language);
        responseCall.enqueue(callback);
    }

    /**
     * Sends either a multipart upload or plain query values, depending on is_file.
     */
    public static void updateProfile(String user_id,
                                     String session_id,
                                     String profile_image,
                                     String display_name,
                                     String country,
                                     String language,
                                     String user_name_id,
                                     String is_file,
                                     String birthday,
                                     Callback<ResponseBody> callback) {
        Call<ResponseBody> responseCall;

        // Only the exact lowercase string "true" selects the upload. Any other value, including
        // "TRUE", sends profile_image as text, and a null is_file throws.
        if (is_file.equals("true")) {
            // In this branch, profile_image is read as a local file path.
            File file = new File(profile_image);
            // The file is not opened here; OkHttp reads it while writing the request, so it must
            // still exist when the call runs.
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            // This form name, not the @Part annotation, names the upload on the wire, and the
            // file's own name is sent as the filename.
            MultipartBody.Part body = MultipartBody.Part.createFormData("profile_image", file.getName(), requestBody);

            responseCall = apiInstance.updateProfileWithImage(API_METHODS.UPDATE_PROFILE.methodName,
                    user_id, session_id, body,
                    display_name, country, language, is_file, user_name_id, birthday);
        } else {
            // profile_image goes as a query string, and is_file is forwarded just as in the upload
            // branch.
            responseCall = apiInstance.updateProfileWithoutImage(API_METHODS.UPDATE_PROFILE.methodName,
                    user_id, session_id, profile_image, display_name, country, language, is_file,
                    user_name_id, birthday);
        }
        responseCall.enqueue(callback);
    }

    public static void notificationRegistration(String user_id,
                                                String session_id,
                                                String notification_key,
                                                String which_os,
                                                String device_id,
                                                Callback<ResponseBody> callback) {
        // All values are forwarded exactly as the caller gives them.
        Call<ResponseBody> responseCall = apiInstance.notificationRegistration(API_METHODS.NOTIFICATION_REGISTRATION.methodName,
                user_id, session_id, notification_key, which_os, device_id);
        responseCall.enqueue(callback);
    }

    public static void saveInterestedTopics(UserInterestRequest dataModel, Callback<ResponseBody> callback) {
        // Adds no method name; the request object is sent as it is.
        Call<ResponseBody> responseCall = apiInstance.saveInterestedTopics(dataModel);
        responseCall.enqueue(callback);
    }

    /**
     * apiCall "accept" fetches pending match data, while any other value, such as "cancel",
     * cancels the pending encounter.
     */
    public static void getPendingMatchData(String apiCall,
                                           String user_id,
                                           String session_id,
                                           String p_encounter_id,
                                           String language,
                                           Callback<ResponseBody> callback) {
        Call<ResponseBody> responseCall;
        String methodName;
        // A null apiCall throws here, before any request is built.
        if (apiCall.equals("accept"))
            methodName = API_METHODS.GET_PENDING_MATCH_DATA.methodName;
        else
            methodName = API_METHODS.CANCEL_PENDING_MATCH.methodName;
        // Both choices go through the same WitsAPI method; only the method value differs.
        responseCall = apiInstance.handleOfflineRequest(methodName, user_id, session_id, p_encounter_id, language);
        responseCall.enqueue(callback);
    }

    public static void logout(String user_id,
                              String session_id,
                              Callback<ResponseBody> callback) {
        // Sends only the session pair with LOGOUT.
        Call<ResponseBody> responseCall = apiInstance.logout(API_METHODS.LOGOUT.methodName,
                user_id, session_id);
        responseCall.enqueue(callback);
    }

    public static void getActiveTournaments(String user_id,
                                              String sessionId,
                                              Callback<ActiveTournamentsResponse> callback) {
        // Goes through getApiInstance when the proxy is missing, so this can be the first call
        // made on this class.
        if (apiInstance == null) {
            apiInstance = WitsAPIController.getApiInstance();
        }
        Call<ActiveTournamentsResponse> responseCall = apiInstance.getActiveTournament(API_METHODS.GET_TOURNAMENT_DETAILS.methodName, user_id);
        responseCall.enqueue(callback);
    }

    public static void isUserRegisteredToTournament(String user_id,
                                                    String tournamentId,
                                                    Callback<IsUserRegisteredToTournamentResponse> callback) {
        // Sends only the user and tournament ids with the method value.
        Call<IsUserRegisteredToTournamentResponse> responseCall = apiInstance.isUserRegisteredToTournament(API_METHODS.IS_USER_REGISTERED_TO_TOURNAMENT.methodName, user_id, tournamentId);
        responseCall.enqueue(callback);
    }

    public static void registerUserToTournament(String user_id,
                                                String tournamentId,
                                                Callback<IsUserRegisteredToTournamentResponse> callback) {
        // Same parameters and reply type as isUserRegisteredToTournament; only the method constant
        // differs.
        Call<IsUserRegisteredToTournamentResponse> responseCall = apiInstance.registerUserToTournament(API_METHODS.REGISTER_TO_TOURNAMENT.methodName, user_id, tournamentId);
        responseCall.enqueue(callback);
    }
}
