/*
 * Declares the game server's HTTP endpoints for Retrofit; WitsAPIController turns them into a live
 * implementation and calls them. Almost every call is a POST to page.php/, where the method query
 * parameter picks the operation and the other values also travel as URL query parameters, leaving
 * the body empty. The two offline result calls and saveInterestedTopics instead send a
 * Gson-serialized object as the body. Each method returns an unexecuted Call, and nothing is sent
 * until the controller enqueues it. Replies are parsed into the named model types, or left as a
 * raw ResponseBody for the caller to read.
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

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface WitsAPI {

    // The password travels in the form body, not in the URL that logs record.
    @FormUrlEncoded
    @POST("page.php/")
    Call<LoginRegisterResponse> signUp(@Query("method") String apiMethod,
                                       @Query("display_name") String display_name,
                                       @Query("email") String email,
                                       @Query("user_name_id") String user_name_id,
                                       @Query("country_name") String country,
                                       @Query("city_name") String city_name,
                                       @Query("is_file") String is_file,
                                       @Query("birthday") String birthday,
                                       @Query("language") String language,
                                       @Field("password") String password,
                                       @Query("app_version") String app_version,
                                       @Query("device_type") String device_type,
                                       @Query("device_id") String device_id);

    @POST("page.php/")
    Call<LoginRegisterResponse> socialLogin(@Query("method") String apiMethod,
                                            @Query("profile_image") String profile_image,
                                            @Query("display_name") String display_name,
                                            @Query("email") String email,
                                            @Query("user_name_id") String user_name_id,
                                            @Query("country_name") String country,
                                            @Query("city_name") String city_name,
                                            @Query("is_file") String is_file,
                                            @Query("birthday") String birthday,
                                            @Query("language") String language,
                                            @Query("has_session") String has_session,
                                            @Query("request_type") String request_type,
                                            @Query("app_version") String app_version,
                                            @Query("device_type") String device_type,
                                            @Query("device_id") String device_id);

    @FormUrlEncoded
    @POST("page.php/")
    Call<LoginRegisterResponse> login(@Query("method") String apiMethod,
                                      @Query("email") String email,
                                      @Field("password") String password,
                                      @Query("has_session") String has_session,
                                      @Query("language") String language,
                                      @Query("app_version") String app_version,
                                      @Query("device_type") String device_type,
                                      @Query("device_id") String device_id);

    /**
     * Returns the raw body, so whatever the server replies is left for the callback to read and
     * interpret.
     */
    @POST("page.php/")
    Call<ResponseBody> forgotPassword(@Query("method") String apiMethod,
                                      @Query("email") String email,
                                      @Query("language") String language,
                                      @Query("app_version") String app_version,
                                      @Query("device_type") String device_type,
                                      @Query("device_id") String device_id);

    /**
     * Reuses LoginRegisterResponse for the home content reply, and sends the session pair together
     * with the same version and device values as the login calls.
     */
    @POST("page.php/")
    Call<LoginRegisterResponse> getHomeContent(@Query("method") String apiMethod,
                                               @Query("user_id") String user_id,
                                               @Query("session_id") String session_id,
                                               @Query("language") String language,
                                               @Query("app_version") String app_version,
                                               @Query("device_type") String device_type,
                                               @Query("device_id") String device_id);

    @POST("page.php/")
    Call<ShowFriendsResponse> getFriends(@Query("method") String apiMethod,
                                         @Query("user_id") String user_id,
                                         @Query("session_id") String session_id,
                                         @Query("language") String language);

    /**
     * Uses the same page.php route and reply type as getFriends; only the method value and the
     * extra search_keyword differ.
     */
    @POST("page.php/")
    Call<ShowFriendsResponse> searchFriends(@Query("method") String apiMethod,
                                            @Query("user_id") String user_id,
                                            @Query("session_id") String session_id,
                                            @Query("language") String language,
                                            @Query("search_keyword") String search_keyword);

    /**
     * ranking_type is forwarded unchanged, and the reply shares RankMainResponse with rankByTopic
     * and globalRank.
     */
    @POST("page.php/")
    Call<RankMainResponse> searchGlobalRank(@Query("method") String apiMethod,
                                            @Query("user_id") String user_id,
                                            @Query("session_id") String session_id,
                                            @Query("language") String language,
                                            @Query("search_keyword") String search_keyword,
                                            @Query("ranking_type") String ranking_type);

    /**
     * One signature serves several friend operations; the method value alone decides which one the
     * server runs for friend_id.
     */
    @POST("page.php/")
    Call<ResponseBody> handleFriendOperations(@Query("method") String apiMethod,
                                              @Query("user_id") String user_id,
                                              @Query("session_id") String session_id,
                                              @Query("language") String language,
                                              @Query("friend_id") String friend_id);

    /**
     * Posts to its own script instead of page.php. It sends no query parameters, only the request
     * object serialized by Gson as a JSON body.
     */
    @POST("saveOfflineGameResult.php/")
    Call<ResponseBody> submitOfflineRequest(@Body OfflinePlayRequest requestModel);

    /**
     * Takes the same body type as submitOfflineRequest but goes to a different script; the
     * controller chooses between the two with a flag.
     */
    @POST("submitFinalResult.php/")
    Call<ResponseBody> submitFinalOfflineRequest(@Body OfflinePlayRequest requestModel);

    /**
     * The reply is parsed straight into ResultModel rather than a wrapper response; contest_id and
     * opponent_id are sent alongside the session pair.
     */
    @POST("page.php/")
    Call<ResultModel> gameResult(@Query("method") String apiMethod,
                                 @Query("user_id") String user_id,
                                 @Query("session_id") String session_id,
                                 @Query("contest_id") String contest_id,
                                 @Query("opponent_id") String opponent_id);

    /**
     * Unlike the other rank calls, this sends type_id and country and no language.
     */
    @POST("page.php/")
    Call<RankMainResponse> rankByTopic(@Query("method") String apiMethod,
                                       @Query("user_id") String user_id,
                                       @Query("session_id") String session_id,
                                       @Query("type_id") String type_id,
                                       @Query("country") String country);

    /**
     * page_no travels as a string, and no paging state is kept here, so every page is a separate
     * call with its own number.
     */
    @POST("page.php/")
    Call<RankMainResponse> globalRank(@Query("method") String apiMethod,
                                      @Query("user_id") String user_id,
                                      @Query("session_id") String session_id,
                                      @Query("page_no") String page_no,
                                      @Query("language") String language,
                                      @Query("ranking_type") String ranking_type);

    /**
     * Only the method and the session pair are sent, and the reply parses into StoreMainResponse.
     */
    @POST("page.php/")
    Call<StoreMainResponse> storeRewards(@Query("method") String apiMethod,
                                         @Query("user_id") String user_id,
                                         @Query("session_id") String session_id);

    /**
     * reward_id names the item to claim; the raw reply is left for the caller, with language
     * passed through.
     */
    @POST("page.php/")
    Call<ResponseBody> claimRewards(@Query("method") String apiMethod,
                                    @Query("user_id") String user_id,
                                    @Query("session_id") String session_id,
                                    @Query("reward_id") String reward_id,
                                    @Query("language") String language);

    /**
     * purchased_point is sent as the caller gives it; nothing at this layer parses or checks it.
     */
    @POST("page.php/")
    Call<ResponseBody> inAppPurchase(@Query("method") String apiMethod,
                                     @Query("user_id") String user_id,
                                     @Query("session_id") String session_id,
                                     @Query("purchased_point") String purchased_point);

    /**
     * Sends only the method and the session pair, and returns the raw reply.
     */
    @POST("page.php/")
    Call<ResponseBody> updatePremiumKey(@Query("method") String apiMethod,
                                        @Query("user_id") String user_id,
                                        @Query("session_id") String session_id);

    /**
     * Parses the reply directly into UserModel rather than into a response wrapper.
     */
    @POST("page.php/")
    Call<UserModel> getProfile(@Query("method") String apiMethod,
                               @Query("user_id") String user_id,
                               @Query("session_id") String session_id,
                               @Query("language") String language);

    /**
     * Used when is_file is not "true": profile_image is then a plain query string like the other
     * fields.
     */
    @POST("page.php/")
    Call<ResponseBody> updateProfileWithoutImage(@Query("method") String apiMethod,
                                                 @Query("user_id") String user_id,
                                                 @Query("session_id") String session_id,
                                                 @Query("profile_image") String profile_image,
                                                 @Query("display_name") String display_name,
                                                 @Query("country") String country,
                                                 @Query("language") String language,
                                                 @Query("is_file") String is_file,
                                                 @Query("user_name_id") String user_name_id,
                                                 @Query("birthday") String birthday);

    @Multipart
    @POST("page.php/")
    Call<ResponseBody> updateProfileWithImage(@Query("method") String apiMethod,
                                              @Query("user_id") String user_id,
                                              @Query("session_id") String session_id,
                                              @Part MultipartBody.Part profile_image,
                                              @Query("display_name") String display_name,
                                              @Query("country") String country,
                                              @Query("language") String language,
                                              @Query("is_file") String is_file,
                                              @Query("user_name_id") String user_name_id,
                                              @Query("birthday") String birthday);

    /**
     * which_os, notification_key and device_id are forwarded exactly as the caller gives them.
     */
    @POST("page.php/")
    Call<ResponseBody> notificationRegistration(@Query("method") String apiMethod,
                                                @Query("user_id") String user_id,
                                                @Query("session_id") String session_id,
                                                @Query("notification_key") String notification_key,
                                                @Query("which_os") String which_os,
                                                @Query("device_id") String device_id);

    /**
     * Posts to page.php with only a JSON body and no method query parameter, unlike every other
     * page.php call here.
     */
    @POST("page.php/")
    Call<ResponseBody> saveInterestedTopics(@Body UserInterestRequest userInterestRequest);

    /**
     * Serves both accepting and cancelling a pending encounter; the method value makes the choice.
     */
    @POST("page.php/")
    Call<ResponseBody> handleOfflineRequest(@Query("method") String apiMethod,
                                            @Query("user_id") String user_id,
                                            @Query("session_id") String session_id,
                                            @Query("p_encounter_id") String p_encounter_id,
                                            @Query("language") String language);

    /**
     * Only the session pair goes with the method value.
     */
    @POST("page.php/")
    Call<ResponseBody> logout(@Query("method") String apiMethod,
                              @Query("user_id") String user_id,
                              @Query("session_id") String session_id);

    /**
     * Sends the user id without any session_id.
     */
    @POST("page.php/")
    Call<ActiveTournamentsResponse> getActiveTournament(@Query("method") String apiMethod,
                                                        @Query("user_id") String userId);


    /**
     * Shares its response type with isUserRegisteredToTournament.
     */
    @POST("page.php/")
    Call<IsUserRegisteredToTournamentResponse> registerUserToTournament(@Query("method") String apiMethod,
                                                                        @Query("user_id") String userId,
                                                                        @Query("tournament_id") String tournament_id);


    /**
     * Takes the same parameters as registerUserToTournament; only the method value differs.
     */
    @POST("page.php/")
    Call<IsUserRegisteredToTournamentResponse> isUserRegisteredToTournament(@Query("method") String apiMethod,
                                                                            @Query("user_id") String userId,
                                                                            @Query("tournament_id") String tournament_id);
}
