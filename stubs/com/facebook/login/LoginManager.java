// Stand-in for Facebook's login manager. No sign-in service is here: the login screen is opened for a result
// (nothing answers it), and the result intent that comes back carries EXTRA_TOKEN and EXTRA_USER_ID, or
// EXTRA_ERROR, or is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    public static final int REQUEST_CODE = 0xFB01;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";
    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Only opens an intent with a custom action. The Facebook SDK instead opens its own login
     * activity or browser flow.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent login = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(login, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data != null && data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else {
                AccessToken token = null;
                if (data != null && data.hasExtra(EXTRA_TOKEN)) {
                    token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID),
                            new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
                    AccessToken.setCurrentAccessToken(token);
                }
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    /**
     * Clears only the token, whereas the Facebook SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
