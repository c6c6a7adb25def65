/*
 * Shows a screen for challenging one friend on a topic, then hands off to matchmaking. The
 * arguments read in init fill the friend's name and picture and the fields that are later copied
 * into the launch intent, so init (run from onCreateView) must come before any click is handled.
 * The send click logs an analytics event, checks the stored user's currency, builds a message from
 * the input or a default, and starts FindOpponentActivity with the challenge details. The context
 * kept from onAttach is used for strings, storage and preferences throughout.
 */
package com.brarenor.witsandroidapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.FindOpponentActivity;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class SendChallengeRequestFragment extends Fragment implements View.OnClickListener{

    /**
     * Host context kept from onAttach; init and onClick read strings, stored user data and
     * preferences through it.
     */
    Context context;
    String friendId;
    String friendName;
    String type;
    String typeId;
    String topicName;
    String categoryName;
    /**
     * Where the challenge screen was opened from, passed unchanged to analytics; it stays null
     * when no arguments were given.
     */
    String isFrom = null;
    EditText etSendChallengeMsg;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_send_challenge_request, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        TextView friendNameTv = (TextView)view.findViewById(R.id.friendName);
        ImageView userImage = (ImageView)view.findViewById(R.id.userImage);
        ImageView friendImage = (ImageView)view.findViewById(R.id.friendImage);
        etSendChallengeMsg = (EditText)view.findViewById(R.id.etSendChallengeMsg);
        Button btnSendChallenge = (Button)view.findViewById(R.id.btnSendChallenge);
        TextView lblSendChallengeHeader = (TextView)view.findViewById(R.id.lblSendChallengeHeader);
        btnSendChallenge.setOnClickListener(this);
        ImageLoader imageLoader = ImageLoader.getInstance();

        // One option set serves both avatars: the pic drawable covers loading, empty and failed
        // URLs, and images are cached in memory and on disk as RGB_565, which uses two bytes per
        // pixel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        Bundle args = getArguments();
        // Without arguments the friend fields stay unset and the friend's name and picture are not
        // filled in.
        if(args != null) {
            friendName = args.getString("display_name");
            String friendImageUrl = args.getString("profile_image");
            friendId = args.getString("friend_id");
            type = args.getString("type");
            typeId = args.getString("type_id");
            topicName = args.getString("topic_name");
            categoryName = args.getString("category_name");
            isFrom = args.getString("is_from");

            friendNameTv.setText(friendName.toUpperCase());
            imageLoader.displayImage(friendImageUrl, friendImage, options);
        }
        // "[?]" is replaced by the topic name, "[/]" by the currency name
        lblSendChallengeHeader.setText(context.getString(R.string.sendChallengeHeader).replace("[?]", topicName));
        // The currency word follows premium state: "gems" for premium users, "points" otherwise.
        // It is the input's hint, so an untouched input sends the default message.
        etSendChallengeMsg.setHint(context.getString(R.string.sendChallengeTextDesc).replace("[?]", topicName).replace("[/]", (GeneralUtils.isPremiumUser(context) ? "gems" : "points")));
        MainStorageUtil storage = MainStorageUtil.getInstance(context);
        // The user's own avatar comes from stored user data, not from the arguments, and is
        // skipped when no user is stored.
        if(storage.getUserModel() != null) {
            imageLoader.displayImage(storage.getUserModel().getProfileImage(), userImage, options);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSendChallenge)
        {
            // Logged before the currency check, so the event is recorded even when the challenge
            // goes no further.
            sendAnalyticsForChallenge(isFrom);
            UserModel model = MainStorageUtil.getInstance(context).getUserModel();

            // Passes both gems and points to the helper; on false the click ends here and no
            // intent is started.
            if(!GeneralUtils.checkCurrencyAvailability(context, model.getGems(), model.getPoints()))
            {
                return;
            }

            String msg = etSendChallengeMsg.getText().toString();
            // Only a fully empty input falls back; whitespace alone counts as a message. Example:
            // stored display name Sam and topic History give Sam, then the challengeMsgDefault
            // text, then History, joined by single spaces.
            if(msg.isEmpty())
            {
                String userName = StorageUtils.getDataFromPreferences("display_name" , "", context);
                msg = userName + " " + context.getString(R.string.challengeMsgDefault) + " " + topicName ;
            }

            // The opponent screen receives the argument values unchanged, plus a fixed match_type
            // of challenge and a request_type worked out from the stored game type.
            Intent i = new Intent(context, FindOpponentActivity.class);
            i.putExtra("type",type) ;
            i.putExtra("type_id",typeId) ;
            i.putExtra("topic_name",topicName) ;
            i.putExtra("request_type",StorageUtils.getRequestTypeFromGameType(context));
            i.putExtra("match_type","challenge") ;
            i.putExtra("friend_id" ,friendId) ;
            i.putExtra("category_name" ,categoryName) ;
            i.putExtra("custom_message",msg) ;
            startActivity(i) ;
        }
    }

    private void sendAnalyticsForChallenge(String from) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("from", from);
        // The premium flag is sent as the text true or false through string concatenation; the
        // from value may be null, which HashMap accepts.
        params.put("isPremium", GeneralUtils.isPremiumUser(getContext()) + "");
        FlurryAgent.logEvent(getResources().getString(R.string.Challenge_Friend), params);
    }

}
