package io.talvelor.tongits.tara.pinoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.unity3d.ads.UnityAds;

import io.talvelor.tongits.tara.pinoy.utils.AndroidUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private static final String PACKAGE = "io.talvelor.tongits.tara.pinoy";
    private static final String REWARD_KEY = "last_timestamp_view_videoreward";
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        // An installed app is always signed; Robolectric's package has no certificate until given one.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
                new Signature[] {new Signature("308201a2")};
        // The process-wide state that a new process would start without.
        LoginManager.getInstance().logOut();
        // AndroidUtils is one object per process, and its map is private and has no clear method,
        // so reflection is the only way to empty it. Without this, a reward timestamp stored by
        // one test would hold the cooldown in the next.
        Field values = AndroidUtils.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<?, ?>) values.get(AndroidUtils.getInstance())).clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Runs the work that start-up posted to the main thread, so the native calls it makes are
        // logged before any test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game's native side received, in order. */
    private static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        // The tag's entries keep the order they were logged in, so index 0 is the first call
        // native received.
        ShadowLog.getLogsForTag("GameNative").forEach(item -> calls.add(item.msg));
        return calls;
    }

    private static String lastNativeCall() {
        List<String> calls = nativeCalls();
        // Needs at least one logged call, or get(-1) throws IndexOutOfBoundsException.
        return calls.get(calls.size() - 1);
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    private Intent nextLoginScreen() {
        // Robolectric hands out each started intent once. A second call sees only a later start,
        // and with none it returns null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, started.intent.getAction());
        assertEquals(LoginManager.REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    /**
     * Only the middle segment matters to these tests. It is left unpadded, so decodeWebSafe must
     * accept input without padding, for example the payload {"sub":9}.
     */
    private static String jwt(String payload) {
        return "e30." + android.util.Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING) + ".sig";
    }

    @Test
    public void startTellsNativeTheEnvironmentAndReportsActivation() {
        assertTrue(shadowOf(activity).getContentView() instanceof Cocos2dxGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The first three native calls must arrive in exactly this order, before anything else the
        // activity sends.
        assertEquals("onNativeSetEnvironment(false)", nativeCalls().get(0));
        assertEquals("onNativeSetBundleID(" + PACKAGE + ")", nativeCalls().get(1));
        assertEquals("onNativeSetAppVersion(1.0.0)", nativeCalls().get(2));
        assertEquals(1, ShadowLog.getLogsForTag("KeyHash:").size());
        assertEquals("initialize gameId=1234567 testMode=false", lastLog("UnityAds"));
        assertEquals("activateApp " + PACKAGE, lastLog("AppEventsLogger"));
    }

    @Test
    public void facebookLoginOpensTheLoginScreenThenReusesTheToken() {
        AppActivity.loginByFacebook();
        nextLoginScreen();
        // The stub turns this OK result with token and user id into the current AccessToken, then
        // AppActivity passes both to native.
        shadowOf(activity).receiveResult(new Intent(LoginManager.ACTION_LOGIN), Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok").putExtra(LoginManager.EXTRA_USER_ID, "42"));
        assertEquals("onNativeLoginFacebook(tok, 42)", lastNativeCall());

        // Clearing the logs ensures the next assertion sees only the second login. The token from
        // the first login expires 60 days from now, so it is reused and no screen is started.
        ShadowLog.reset();
        AppActivity.loginByFacebook();
        assertEquals("onNativeLoginFacebook(tok, 42)", lastNativeCall());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void facebookLogoutMakesTheNextLoginAsk() {
        // An expiry at Long.MAX_VALUE never passes, so only the logout can make the next login
        // open the screen.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "42", new Date(Long.MAX_VALUE)));
        AppActivity.logoutByFacebook();
        AppActivity.loginByFacebook();
        nextLoginScreen();
        assertTrue(nativeCalls().stream().noneMatch(call -> call.startsWith("onNativeLoginFacebook")));
    }

    @Test
    public void facebookLoginFailuresAndAnExpiredToken() {
        Intent login = new Intent(LoginManager.ACTION_LOGIN);
        AppActivity.loginByFacebook();
        // A cancel reaches onCancel, which reports code 1. An error extra reaches onError, which
        // reports 2.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("onNativeLoginFailed(1)", lastNativeCall());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
        assertEquals("onNativeLoginFailed(2)", lastNativeCall());
        // An OK result without a token gives a LoginResult holding null, which AppActivity also
        // reports as code 1.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertEquals("onNativeLoginFailed(1)", lastNativeCall());

        // Discards the screen started by the first login, so that nextLoginScreen below checks the
        // one started after the expired token.
        shadowOf(activity).getNextStartedActivityForResult();
        // Date(0) is in the past, so isExpired is true. The login then asks again, and native gets
        // no login call: the last call is still the failure from before.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "42", new Date(0)));
        AppActivity.loginByFacebook();
        nextLoginScreen();
        assertEquals("onNativeLoginFailed(1)", lastNativeCall());
    }

    @Test
    public void deviceLoginPrefersTheStoredIdOverAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        AppActivity.loginByDevice();
        assertEquals("onNativeSetDeviceID(android-7)", lastNativeCall());

        // commit writes synchronously, so the very next loginByDevice already finds the stored id
        // and uses it instead of ANDROID_ID.
        activity.getSharedPreferences("tara_prefs", Activity.MODE_PRIVATE).edit().putString("deviceId", "stored-3").commit();
        AppActivity.loginByDevice();
        assertEquals("onNativeSetDeviceID(stored-3)", lastNativeCall());
    }

    @Test
    public void userIdFromJwtIsTheSubClaim() {
        AppActivity.getUserIdFromJwt(jwt("{\"sub\":42,\"name\":\"??>\"}"));
        assertEquals("onNativeSetUserIdFromJwt(42)", lastNativeCall());
    }

    @Test
    public void userIdFromJwtIsZeroWhenThePayloadIsNotBase64JsonWithANumericSub() {
        // The four cases are a middle segment that is not Base64 (one character cannot decode), a
        // payload that is not JSON, a sub that is a string, and no sub at all.
        for (String bad : new String[] {"e30.a.sig", jwt("not json"), jwt("{\"sub\":\"ana\"}"), jwt("{}")}) {
            // Setting a valid id of 9 first proves that each 0 comes from the bad token and was
            // not left over from the previous round.
            AppActivity.getUserIdFromJwt(jwt("{\"sub\":9}"));
            AppActivity.getUserIdFromJwt(bad);
            // The bad token is the assertion message, so a failure names the case.
            assertEquals(bad, "onNativeSetUserIdFromJwt(0)", lastNativeCall());
        }
    }

    @Test
    public void fanPageOpensInTheFacebookAppWhenOneResolvesItElseOnTheWeb() {
        AppActivity.doOpenFanpageAndroid();
        assertEquals("https", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        ResolveInfo facebookApp = new ResolveInfo();
        facebookApp.activityInfo = new android.content.pm.ActivityInfo();
        facebookApp.activityInfo.packageName = "com.facebook.katana";
        facebookApp.activityInfo.name = "PageActivity";
        // Robolectric resolves only the intents registered like this, so from now on the app link
        // is found and chosen.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000")), facebookApp);
        AppActivity.doOpenFanpageAndroid();
        assertEquals("fb://page/1000000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rewardedVideoShowsTheButtonPlaysAndClaims() {
        // No reward timestamp is stored yet, so a ready rewarded placement shows the button.
        activity.onUnityAdsReady("rewardedVideo");
        assertEquals("onNativeShowVideoAdsButton()", lastNativeCall());

        AppActivity.showVideoAds();
        // The stub plays the ad at once, start then finish COMPLETED. Draining the looper first
        // lets any work that showVideoAds posted to the main thread run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onNativeClaimVideoAds(VIDEO_ADS)", lastNativeCall());
        // A completed rewarded view stores the time of the claim, which starts the cooldown.
        assertTrue(AndroidUtils.getInstance().hasKey(REWARD_KEY));
    }

    @Test
    public void rewardButtonWaitsForTheCooldownAndOnlyACompletedRewardedViewClaims() {
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // Ten seconds ago is inside the cooldown, so this first ready call shows nothing. 600
        // seconds ago is past it, so the count of exactly one proves the cooldown is longer than
        // 10 seconds and shorter than 600.
        AndroidUtils.getInstance().put(REWARD_KEY, now - 10);
        activity.onUnityAdsReady("rewardedVideo");
        AndroidUtils.getInstance().put(REWARD_KEY, now - 600);
        activity.onUnityAdsReady("rewardedVideo");
        assertEquals(1, nativeCalls().stream().filter("onNativeShowVideoAdsButton()"::equals).count());

        // A skipped rewarded video, a completed interstitial and an error must each leave the
        // reward unclaimed.
        activity.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        activity.onUnityAdsFinish("interstitial", UnityAds.FinishState.COMPLETED);
        activity.onUnityAdsError(UnityAds.UnityAdsError.INTERNAL_ERROR, "no fill");
        assertTrue(nativeCalls().stream().noneMatch(call -> call.startsWith("onNativeClaimVideoAds")));
        assertEquals("onUnityAdsError", lastLog("SAGASA"));
    }

    @Test
    public void remoteConfigurationRequestReachesNative() {
        AppActivity.doLoadRemoteConfiguration();
        assertEquals("onNativeDoLoadRemoteConfiguration()", lastNativeCall());
    }

    @Test
    public void preloadConfigurationSendsTheDefaultsToNative() {
        // Start-up fetches with a 12-hour cache (43200 seconds). The stub fetch brings nothing
        // new, so the config native receives is the XML default.
        assertEquals("fetch cacheExpirationSeconds=43200", lastLog("FirebaseRemoteConfig"));
        assertTrue(nativeCalls().contains("onNativeSetAppConfig({\"version\":1})"));
    }
}
