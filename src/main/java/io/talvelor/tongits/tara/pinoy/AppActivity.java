/*
 * Connects a Cocos2d-x game's native layer to the Android platform services it needs: Facebook
 * login, Firebase Remote Config, Unity Ads rewarded video, and device and app identity. The
 * activity's onCreate runs initialize, which stores the instance in the static me field, pushes
 * environment, package and version values into native code, wires the Facebook callback and starts
 * the remote config fetch. Native code then drives the static entry points, which all go through
 * me, so none of them may run before onCreate. Results flow back into the game only through the
 * onNative* methods, from login callbacks, the config fetch listener and the Unity Ads listener.
 */
package io.talvelor.tongits.tara.pinoy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import io.talvelor.tongits.tara.pinoy.constants.ErrorCode;
import io.talvelor.tongits.tara.pinoy.utils.AndroidUtils;
import io.talvelor.tongits.tara.pinoy.utils.Base64;
import io.talvelor.tongits.tara.pinoy.utils.Base64DecoderException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity implements IUnityAdsListener {
    /**
     * Cache age for the remote config fetch: 12 * 60 * 60 = 43200 seconds, so a fetch within
     * twelve hours of the last one can be served from cache.
     */
    private static final long    CONFIG_EXPIRE_SECOND             = 12 * 60 * 60;
    private static final String  LOADING_APP_CONFIG_KEY           = "sagasa_preload_configuration";
    private static final String  TAG                              = "SAGASA";
    private static final String  UNITY_VIDEO_REWARD_PLACEMENT_ID  = "rewardedVideo";
    private static final String  REWARD_VIDEO_TIMESTAMP_KEY       = "last_timestamp_view_videoreward";

    /**
     * The single live activity, set in initialize; every static method dereferences it, so calling
     * them before onCreate fails with a null pointer.
     */
    private static AppActivity me;
    private        CallbackManager           callbackManager;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Receives Facebook login results that CallbackManager dispatches from onActivityResult and
     * turns each outcome into exactly one native call, either a successful login or a failure
     * code.
     */
    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "session open");
            AccessToken accessToken = loginResult.getAccessToken();
            // A success without a token is reported to native code as a cancel, not as an error.
            if (accessToken != null) {
                Log.v(TAG, "UserID : " + accessToken.getUserId());
                onNativeLoginFacebook(accessToken.getToken(), accessToken.getUserId());
            } else {
                Log.d(TAG, "session is closed");
                onNativeLoginFailed(ErrorCode.FACEBOOK_LOGIN_CANCEL.getErrorCode());
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "session closed");
            onNativeLoginFailed(ErrorCode.FACEBOOK_LOGIN_CANCEL.getErrorCode());
        }

        @Override
        public void onError(FacebookException exception) {
            Log.e(TAG, "Facebook Exception => ", exception);
            onNativeLoginFailed(ErrorCode.FACEBOOK_LOGIN_ERROR.getErrorCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initialize();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // RGBA8888 with a 16-bit depth and 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);

        return glSurfaceView;
    }

    @Override
    public void onResume() {
        // Records an app activation with the Facebook event logger on each resume, before the
        // engine resumes.
        AppEventsLogger.activateApp(this.getApplication());
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login results come back as activity results; callbackManager is created during onCreate,
        // so it is set by the time any result arrives.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initialize() {
        // Assigned first so that the static helpers and listeners triggered by the following steps
        // can already reach this instance.
        me = this;
        createAndLoadRewardedAd();
        onNativeSetEnvironment(false);
        onNativeSetBundleID("io.talvelor.tongits.tara.pinoy");
        doRetrieveAppVersion();
        testPrintFacebookKeyHash();
        setupFacebook();
        // Native setup values are pushed before the config fetch starts, and the Facebook callback
        // is registered before any login can be requested.
        doInitPreloadConfiguration();
    }

    public static void doLoadRemoteConfiguration() {
        me.onNativeDoLoadRemoteConfiguration();
    }

    public static void doOpenFanpageAndroid() {
        String facebookUrl    = "https://www.facebook.com/Example-Game-Page-1000000000000000";
        String facebookPageUri = "fb://page/1000000000000000";
        Uri    uri            = Uri.parse(facebookPageUri);
        Intent intent         = new Intent(Intent.ACTION_VIEW, uri);
        // Asks the package manager whether any installed app can open the page link directly.
        List<ResolveInfo> activities = me.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Fall back to the web page when no Facebook app can handle the page link
        if (activities.isEmpty()) {
            intent.setData(Uri.parse(facebookUrl));
        }

        me.startActivity(intent);
    }

    public static void loginByFacebook() {
        // Reuses a current, unexpired token without any UI; otherwise starts the login flow, whose
        // result arrives later through callback.
        if (Optional.fromNullable(AccessToken.getCurrentAccessToken()).isPresent()
                && !AccessToken.getCurrentAccessToken().isExpired()) {
            Log.v(TAG, "UserID : " + AccessToken.getCurrentAccessToken().getUserId());
            me.onNativeLoginFacebook(AccessToken.getCurrentAccessToken().getToken(), AccessToken.getCurrentAccessToken().getUserId());
        } else {
            List<String> permissionNeeds = Arrays.asList("email", "public_profile");
            LoginManager.getInstance().logInWithReadPermissions(me, permissionNeeds);
        }
    }

    public static void logoutByFacebook() {
        // Logging out is skipped when no token is held.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * The id is handed to native code and printed; nothing is stored here.
     */
    public static void loginByDevice() {
        String deviceId = me.doRetrieveDeviceId();
        me.onNativeSetDeviceID(deviceId);
        System.out.println("deviceID : " + deviceId);
    }

    public static void getUserIdFromJwt(String jwt) {
        // Splits the token on dots, dropping empty pieces and trimming whitespace, and decodes the
        // second piece as the body; for "aaa.bbb.ccc" that is "bbb", decoded with the URL-safe
        // Base64 alphabet.
        List<String> jwtSegments = Splitter.on('.').omitEmptyStrings().trimResults().splitToList(jwt);
        try {
            String jwtBody = new String(Base64.decodeWebSafe(jwtSegments.get(1)));

            try {
                JSONObject jwtJson = new JSONObject(jwtBody);
                // The "sub" claim is read as a long; a body that is not JSON, lacks "sub" or holds
                // a non-numeric value reports 0 instead, as does a Base64 decode failure.
                me.onNativeSetUserIdFromJwt(jwtJson.getLong("sub"));
            } catch (JSONException e) {
                me.onNativeSetUserIdFromJwt(0L);
            }

        } catch (Base64DecoderException e) {
            me.onNativeSetUserIdFromJwt(0L);
        }
    }

    public static void showVideoAds() {
        // Unity Ads is shown from the UI thread; when the placement is not ready the call does
        // nothing and native code is not told.
        me.runOnUiThread(() -> {
            if (UnityAds.isReady(UNITY_VIDEO_REWARD_PLACEMENT_ID)) {
                UnityAds.show(me, UNITY_VIDEO_REWARD_PLACEMENT_ID);
            }
        });
    }

    /**
     * Implemented in native code; these are the only way results travel from Java back into the
     * game.
     */
    public native void onNativeSetEnvironment(boolean isDevelopment);

    public native void onNativeSetBundleID(String packageName);

    public native void onNativeSetDeviceID(String deviceId);

    public native void onNativeSetUserIdFromJwt(long userId);

    public native void onNativeSetAppConfig(String jsonConfig);

    public native void onNativeLoginFacebook(String accessToken, String userId);

    public native void onNativeLoginFailed(int errorCode);

    public native void onNativeSetAppVersion(String versionName);

    public native void onNativeDoLoadRemoteConfiguration();

    public native void onNativeClaimVideoAds(String rewardType);

    public native void onNativeShowVideoAdsButton();

    private void doRetrieveAppVersion() {
        try {
            // The version name is only passed on when package info is returned; a lookup failure
            // just prints the stack trace.
            Optional<PackageInfo> packageInfoOptional = Optional.fromNullable(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA));
            if(packageInfoOptional.isPresent()) {
                System.out.println("Sagasa :: AppVerion : " + packageInfoOptional.get().versionName);
                onNativeSetAppVersion(packageInfoOptional.get().versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HardwareIds")
    private String doRetrieveDeviceId() {
        // Prefers a deviceId saved in private preferences and falls back to the platform
        // ANDROID_ID when none is saved or it is empty.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("tara_prefs", Activity.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("deviceId", "");
        if(deviceId.isEmpty())
            deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    private void setupFacebook() {
        // Must run before any login request so LoginManager has the callback to deliver results
        // to.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this.callback);
    }

    private void testPrintFacebookKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // For each signing certificate, logs the Base64 of its SHA digest under the tag
            // "KeyHash:"; lookup and algorithm errors are ignored and nothing is logged.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private void doInitPreloadConfiguration(){
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // Defaults from the XML resource make getString return a value even before any fetch
        // succeeds.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        long cacheExpiration = CONFIG_EXPIRE_SECOND;
        // Developer mode is turned off just above, so this reads back that setting; with it off
        // the 43200-second cache age is kept, and only when it is on is the cache bypassed with 0.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Fetched values only take effect once activated, which happens only
                            // after a successful fetch.
                            mFirebaseRemoteConfig.activateFetched();
                        }
                        // Runs whether or not the fetch succeeded; on failure native code gets the
                        // previously active value or the XML default.
                        onNativeSetAppConfig(mFirebaseRemoteConfig.getString(LOADING_APP_CONFIG_KEY));
                    }
                });
    }

    private void createAndLoadRewardedAd() {
        // Registers this activity as the ads listener, so readiness, start, finish and error
        // events come to the methods below; the last argument turns test mode off.
        UnityAds.initialize(this, getString(R.string.unity_game_ids), this, false);
    }

    /**
     * With no stored timestamp a view is always allowed; otherwise the gap in seconds must reach
     * the configured minimum, e.g. with a minimum of 300 and a last view at 1000, a call at 1250
     * gives 250 and returns false, while one at 1300 gives 300 and returns true.
     */
    public static boolean canViewVideoReward() {
        if(AndroidUtils.getInstance().hasKey(REWARD_VIDEO_TIMESTAMP_KEY)) {
            int         minSecondsBetweenViews = me.getResources().getInteger(R.integer.time_to_view_reward_seconds);
            long lastTimestamp        = AndroidUtils.getInstance().get(REWARD_VIDEO_TIMESTAMP_KEY, Long.class);
            long timestamp            = TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime());

            return timestamp - lastTimestamp >= minSecondsBetweenViews;
        }
        return true;
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        // The native button is only offered once the cooldown has passed; a ready event during the
        // cooldown is dropped.
        if(canViewVideoReward()) {
            onNativeShowVideoAdsButton();
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        // Stores the start time in seconds, the unit canViewVideoReward compares against, so the
        // cooldown counts from when a video starts rather than when it finishes.
        AndroidUtils.getInstance().put(REWARD_VIDEO_TIMESTAMP_KEY, TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime()));
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // Only a fully completed view of the rewarded placement grants a reward; skipped or
        // errored views and other placements give nothing.
        if(placementId.equals(UNITY_VIDEO_REWARD_PLACEMENT_ID) && finishState == UnityAds.FinishState.COMPLETED) {
            me.onNativeClaimVideoAds("VIDEO_ADS");
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        // Errors are only logged; native code is not told and the ad button state is left
        // unchanged.
        Log.e(TAG, "onUnityAdsError");
    }
}
