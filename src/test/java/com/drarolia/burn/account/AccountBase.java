/*
 * Shared base for the account tests: it holds the backend rule, clears the app's static state
 * before each test, and seeds backend users and tokens by writing straight into the server's
 * state. The remaining helpers drive activities. They start them through the full lifecycle, set
 * text and click views, and wait on the main looper for a toast or a started activity. A subclass
 * typically seeds state with user() or signIn(), starts a screen, acts on it, then checks both the
 * screen and st().
 */
package com.drarolia.burn.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Article;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.SysApp;
import com.drarolia.burn.entity.ThirdBind;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.fragment.MyFragment;
import com.drarolia.burn.server.BackendRule;
import com.drarolia.burn.server.BackendServer;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.service.UserService;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the account tests: the backend, clean singletons, a seeded user and small UI steps. */
abstract class AccountBase {
    /**
     * The phone number signIn() registers, and the one a signed-in profile shows before it has a
     * nickname.
     */
    static final String PHONE = "13800138000";

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void resetStatics() throws Exception {
        // In each of these classes, every field whose type is the class itself is set to null;
        // set(null, …) addresses a static field.
        for (Class<?> c : new Class<?>[]{Login.class, UserInfo.class, SysApp.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        MyFragment.loginback = false;
        SystemConfig.tokenchange_card = false;
        SystemConfig.tokenchange_member = false;
        // The weight a test sees when the profile supplies none;
        // tabSkipsEmptyWeightAndDropsProfileAfterLeaving expects 60.
        SystemConfig.member_weight = 60;
        AccountService.errorMessage = "";
        UserService.errorMessage = "";
        LoginActivity.source = "";
        LoginActivity.target = "";
        LoginActivity.targetID = "";
        LoginActivity.instance = null;
        Article.setList(null);
        ThirdBind.setThirdBindArrayList(null);
    }

    /**
     * The server's live state: a test's edits here change what the backend answers next.
     */
    BackendServer.State st() {
        return backend.server().state();
    }

    /**
     * Linear search over all users; returns null when no user has the phone.
     */
    BackendServer.User byPhone(String phone) {
        for (BackendServer.User u : st().users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** A registered user with a password, as the backend keeps it. */
    BackendServer.User user(String phone, String password) {
        BackendServer.User u = new BackendServer.User();
        // Ids count up from the map size: the first user gets 20000 and the second 20001.
        u.userId = String.valueOf(20000 + st().users.size());
        u.phone = phone;
        u.password = password;
        // Keyed by id, so a second call with the same phone adds a separate user.
        st().users.put(u.userId, u);
        return u;
    }

    /** Signs the user in as a finished phone login leaves things: a live token held and saved, the account saved. */
    BackendServer.User signIn() {
        BackendServer.User u = user(PHONE, "secret1");
        BackendServer.Token t = new BackendServer.Token();
        // Token strings come from the id, e.g. tok-20000 and ref-20000.
        t.access = "tok-" + u.userId;
        t.refresh = "ref-" + u.userId;
        t.userId = u.userId;
        // The server keeps the token valid for one hour from now.
        t.expiresAt = System.currentTimeMillis() + 3600000L;
        st().tokens.put(t.access, t);
        // The client side of the login: token, lifetime in seconds and login time, held by Login.
        Login.getInstance().setAccess_token(t.access);
        Login.getInstance().setExpires_in("7200");
        Login.getInstance().setLoginTime(System.currentTimeMillis());
        // commit() writes synchronously, so the saved account is in place before any screen
        // starts.
        prefs().edit().putString("username", PHONE + "@burn").putString("password", "secret1").commit();
        UserInfo.getInstance().setUserId(u.userId);
        UserInfo.getInstance().setAccount(PHONE);
        return u;
    }

    /** Makes the server forget every issued token, as when they expire. */
    void expireTokens() {
        // The tokens stay in the map; only expiresAt drops to 0, past any current time.
        for (BackendServer.Token t : st().tokens.values()) {
            t.expiresAt = 0;
        }
    }

    /**
     * The preferences file where the saved account (username and password) is kept.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("native_info_user_private", Context.MODE_PRIVATE);
    }

    static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() leaves the activity resumed and visible.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> c) {
        return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        // performClick runs the click listener synchronously on the test thread.
        a.findViewById(id).performClick();
    }

    static void waitToast(String text) throws Exception {
        // Passes as soon as the latest toast has the text.
        Ui.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity this one started, skipping permission requests. */
    static Intent next(Activity a) {
        // Each call takes the next recorded intent off the queue; the result is null once none are
        // left.
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && i.getComponent() == null) {
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }

    /** Waits for the next activity this one starts. */
    static Intent awaitNext(Activity a) throws Exception {
        // One-slot array so the lambda can hand out the intent it found.
        Intent[] found = new Intent[1];
        // next() runs inside the condition, so every poll takes one more intent off the queue.
        Ui.waitFor(() -> (found[0] = next(a)) != null);
        return found[0];
    }

    /** Starts the activity the intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Intent intent) throws Exception {
        // Loads the class named in the intent's component and starts it with the same intent, so
        // its extras arrive as the app sent them.
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }
}
