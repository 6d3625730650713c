/*
 * Wraps one private SharedPreferences file and caches nothing. Each getter reads the file, and
 * each setter writes with apply(), which updates memory at once and disk in the background. The
 * user is stored as Gson JSON, so every read builds a new User and changes survive only after
 * setUser. The many user getters and logout are plain aliases of getUser and clearSession.
 */
package org.zenvenix.creator.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;

import org.zenvenix.creator.restapi.model.User;

/**
 * The session kept in SharedPreferences: the signed-in user (tokens, roles, CDN signature), the
 * chosen application, player mode, remember-me credentials, the analytics client and counts of
 * logged events. Clearing the session keeps remember-me and the analytics client.
 */
public class AppSessionManager {

    /**
     * Name of the preferences file that holds every key below.
     */
    private static final String PREFS = "creator_session";
    private static final String USER = "user";
    private static final String LOGGED_IN = "logged_in";
    private static final String NORMAL_USER = "normal_user";
    private static final String PLAYER_MODE = "player_mode";
    private static final String APPLICATION_ID = "application_id";
    private static final String APPLICATION_TITLE = "application_title";
    private static final String TOUR_ID = "tour_id";
    private static final String TOUR_URL = "tour_url";
    private static final String STEP_COUNT = "step_count";
    private static final String SSO_ENABLED = "sso_enabled";
    private static final String REMEMBER_ME = "remember_me";
    private static final String SAVED_EMAIL = "saved_email";
    private static final String SAVED_PASSWORD = "saved_password";
    private static final String APP_CLIENT_ID = "app_client_id";
    private static final String APP_CLIENT_SECRET = "app_client_secret";
    /**
     * Prefix for event counters: the event "home" is counted under "event_home".
     */
    private static final String EVENT = "event_";

    private final Context context;
    private final SharedPreferences preferences;

    public AppSessionManager(Context context) {
        // Keeps the application context, so holding this manager never keeps an activity alive.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public User getUser() {
        // Gson gives null when no user is stored, so callers must handle null.
        return new Gson().fromJson(preferences.getString(USER, null), User.class);
    }

    public void setUser(User user) {
        // Serializes the whole user each time, so changing one token rewrites the entire entry.
        preferences.edit().putString(USER, new Gson().toJson(user)).apply();
    }

    public void saveUser(User user) {
        setUser(user);
    }

    public User getUserInfo() {
        return getUser();
    }

    public User getCurrentUser() {
        return getUser();
    }

    public User getUserData() {
        return getUser();
    }

    public User getSession() {
        return getUser();
    }

    public User getSessionData() {
        return getUser();
    }

    public boolean isLoggedIn() {
        // Only the flag written by setLoggedIn; it is not checked against the stored user.
        return preferences.getBoolean(LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(LOGGED_IN, loggedIn).apply();
    }

    /** A stored user with an access token: the session survives the app being closed. */
    public boolean hasSession() {
        // Unlike isLoggedIn, this checks the stored user: no user or no access token gives false.
        User user = getUser();
        return user != null && user.getAccesstoken() != null;
    }

    public boolean isNormalUser() {
        return preferences.getBoolean(NORMAL_USER, false);
    }

    public void setNormalUser(boolean normalUser) {
        preferences.edit().putBoolean(NORMAL_USER, normalUser).apply();
    }

    /** The organization owner holds the role in every application. */
    public boolean hasGlobalRole() {
        User user = getUser();
        // Reads original_role, not role, so switching role leaves the answer unchanged.
        return user != null && "owner".equals(user.getOriginal_role());
    }

    public boolean isPlayerMode() {
        return preferences.getBoolean(PLAYER_MODE, false);
    }

    public void setUserMode(boolean playerMode) {
        // Writes the flag isPlayerMode reads.
        preferences.edit().putBoolean(PLAYER_MODE, playerMode).apply();
    }

    public String getApplicationId() {
        return preferences.getString(APPLICATION_ID, null);
    }

    public void setApplicationId(String applicationId) {
        preferences.edit().putString(APPLICATION_ID, applicationId).apply();
    }

    public String getApplicationName() {
        return preferences.getString(APPLICATION_TITLE, null);
    }

    public void setApplicationTitle(String title) {
        preferences.edit().putString(APPLICATION_TITLE, title).apply();
    }

    public String getTourId() {
        return preferences.getString(TOUR_ID, null);
    }

    /** The screen guides are made on: the activity last shown. */
    public String getTourUrl() {
        // Reads the key saveLastActivityName writes; null until an activity is saved.
        return preferences.getString(TOUR_URL, null);
    }

    public void saveLastActivityName(String activityName) {
        preferences.edit().putString(TOUR_URL, activityName).apply();
    }

    public int getStepCount() {
        // 0 when no count is stored.
        return preferences.getInt(STEP_COUNT, 0);
    }

    public void setStepCount(int stepCount) {
        preferences.edit().putInt(STEP_COUNT, stepCount).apply();
    }

    public boolean isSsoEnabled() {
        return preferences.getBoolean(SSO_ENABLED, false);
    }

    /** A single sign-on session has no password to go back to. */
    public boolean isBackToLoginHidden() {
        return isSsoEnabled();
    }

    public boolean isRememberMeEnabled() {
        return preferences.getBoolean(REMEMBER_ME, false);
    }

    /** Turning remember-me off forgets the saved credentials. */
    public void setRememberMe(boolean rememberMe) {
        // The flag and the removals go into one editor, so they are applied together.
        SharedPreferences.Editor editor = preferences.edit().putBoolean(REMEMBER_ME, rememberMe);
        if (!rememberMe) {
            // Runs only when remember-me is turned off; turning it on leaves saved credentials as
            // they are.
            editor.remove(SAVED_EMAIL).remove(SAVED_PASSWORD);
        }
        editor.apply();
    }

    public void saveCredentials(String email, String password) {
        // Writes both values in one apply, whatever the remember-me flag says.
        preferences.edit().putString(SAVED_EMAIL, email).putString(SAVED_PASSWORD, password).apply();
    }

    public String getSavedEmail() {
        return preferences.getString(SAVED_EMAIL, null);
    }

    public String getSavedPassword() {
        return preferences.getString(SAVED_PASSWORD, null);
    }

    public String getAppClientId() {
        return preferences.getString(APP_CLIENT_ID, null);
    }

    public String getAppClientSecret() {
        return preferences.getString(APP_CLIENT_SECRET, null);
    }

    public void setAppClientId(String clientId) {
        preferences.edit().putString(APP_CLIENT_ID, clientId).apply();
    }

    public void setAppClientSecret(String clientSecret) {
        preferences.edit().putString(APP_CLIENT_SECRET, clientSecret).apply();
    }

    public String getBuildType() {
        // Tests FLAG_DEBUGGABLE of the installed app: a debuggable build gives "debug", any other
        // "release".
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
    }

    /** Counts each time an event (a screen shown) happens. */
    public void logEvent(String event) {
        // Reads and increments in one step, with a missing counter read as 0: a second
        // logEvent("home") turns event_home from 1 to 2.
        preferences.edit().putInt(EVENT + event, preferences.getInt(EVENT + event, 0) + 1).apply();
    }

    public void clearSession() {
        // Besides what the class doc says is kept, the last activity name and the event counters
        // also survive.
        preferences.edit().remove(USER).remove(LOGGED_IN).remove(NORMAL_USER).remove(PLAYER_MODE)
                .remove(APPLICATION_ID).remove(APPLICATION_TITLE).remove(TOUR_ID).remove(STEP_COUNT)
                .remove(SSO_ENABLED).apply();
    }

    public void logout() {
        // Clears local state only; it makes no server call.
        clearSession();
    }
}
