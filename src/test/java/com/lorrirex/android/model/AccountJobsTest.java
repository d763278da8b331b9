package com.lorrirex.android.model;

import static com.lorrirex.android.AppTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.ChangePasswordActivity;
import com.lorrirex.android.ui.ConnectActivity;
import com.lorrirex.android.ui.EditUserActivity;
import com.lorrirex.android.ui.LoginActivity;
import com.lorrirex.android.ui.LoginHelpActivity;
import com.lorrirex.android.ui.SignupActivity;
import com.lorrirex.android.ui.UserActivity;
import com.lorrirex.backend.BackendServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs, each through its screen, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private BackendServer mServer;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		// Seeding comes first, since it drops the shared client and current user; startBackend
		// then sets api.base.url for the requests that follow.
		AppTestSupport.seed();
		mServer = AppTestSupport.startBackend();
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// stopBackend also copes with a null server, in case setUp failed before one was started.
		AppTestSupport.stopBackend(mServer);
	}

	private static RestClient client() {
		return RestClient.getSharedClient("https://production.travelguide.example", RuntimeEnvironment.getApplication());
	}

	/** The access token the shared client adds to its requests, or null. */
	private static String clientToken() {
		// Reads the parameters on a request built for "/"; the result is null when none of them is
		// named access_token.
		for (NameValuePair p : client().requestWithResourcePath("/", null).getParams()) {
			if (p.getName().equals("access_token")) {
				return p.getValue();
			}
		}
		return null;
	}

	private Account[] accounts() {
		return AccountManager.get(mContext).getAccountsByType("com.lorrirex.android");
	}

	private String userRow(String column) {
		// Only the first row counts; with no user row, as after log-out, the result is null.
		Cursor c = mContext.getContentResolver().query(GGProviderContract.Users.CONTENT_URI, new String[] { column }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The signed-in user as the backend stand-in holds it. */
	private String serverUser() {
		// An I/O failure is rethrown unchecked, so this can run inside await's BooleanSupplier,
		// which cannot throw checked exceptions.
		try (InputStream in = new URL(mServer.getBaseUrl() + "/users/" + userRow("user_id") + ".json?access_token=" + clientToken()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Opens the screen, types into its fields (id, text, ...), presses the button and waits for the screen to finish. */
	private static void press(Class<? extends Activity> screen, int button, Object... fields) {
		// fields must alternate id and text: ("login_edit", "newflyer", "password_edit",
		// "pass1234") fills two fields.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		activity.findViewById(button).performClick();
		// Finishing is the screen's sign that the job succeeded; on a timeout the assertion
		// message carries the latest toast.
		await(activity::isFinishing);
	}

	private void logIn() {
		press(LoginActivity.class, R.id.login_login_button, R.id.login_login_edit, BackendServer.SEED_LOGIN,
				R.id.login_password_edit, BackendServer.SEED_PASSWORD);
	}

	@Test
	public void signUpStoresUserAccountAndToken() {
		press(SignupActivity.class, R.id.signup_signup_button, R.id.signup_login_edit, "newflyer",
				R.id.signup_password_edit, "pass1234", R.id.signup_email_edit, "newflyer@example.com");
		assertEquals("newflyer", userRow("login"));
		assertEquals(1, accounts().length);
		assertEquals("newflyer", accounts()[0].name);
		assertNotNull(clientToken());
		// The token the client sends must be the one stored in the user row.
		assertEquals(userRow("access_token"), clientToken());
	}

	@Test
	public void logInStoresUserAccountAndToken() {
		logIn();
		assertEquals(BackendServer.SEED_LOGIN, userRow("login"));
		assertEquals(BackendServer.SEED_LOGIN, accounts()[0].name);
		assertNotNull(clientToken());
		assertEquals(userRow("access_token"), clientToken());
		assertTrue(User.getCurrentUser(mContext).isAuthenticated());
	}

	@Test
	public void logInRecreatedThenLeftWhileSendingEndsWithTheTypedLogin() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		((EditText) login.findViewById(R.id.login_login_edit)).setText(BackendServer.SEED_LOGIN);
		((EditText) login.findViewById(R.id.login_password_edit)).setText(BackendServer.SEED_PASSWORD);
		// The request is in flight from here; its answer is only handled when the test idles the
		// looper.
		login.findViewById(R.id.login_login_button).performClick();
		// Recreated, then left before the answer, which arrives only once the test idles.
		LoginActivity recreated = controller.recreate().get();
		// The disabled button shows the recreated screen took over the pending request rather than
		// starting fresh.
		assertFalse(recreated.findViewById(R.id.login_login_button).isEnabled());
		controller.pause().stop();
		await(recreated::isFinishing);
		// Even though it stopped before the answer, the recreated screen still returns the typed
		// login as its result.
		assertEquals(BackendServer.SEED_LOGIN, shadowOf(recreated).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
	}

	@Test
	public void loginHelpFindsUserNameAndResetsPassword() {
		press(LoginHelpActivity.class, R.id.lookup_login_button, R.id.login_help_email_edit, BackendServer.SEED_EMAIL);
		// Looking up the user name and resetting the password are two separate screens, each
		// pressed in turn.
		press(LoginHelpActivity.class, R.id.reset_password_button, R.id.login_help_email_edit, BackendServer.SEED_EMAIL);
		// No toast appeared at all, so neither job reported an error.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The reset replaced the old password.
		assertFalse(User.loginSynchronously(BackendServer.SEED_LOGIN, BackendServer.SEED_PASSWORD, mContext));
	}

	@Test
	public void editUserPutsNewLoginAndEmail() {
		logIn();
		press(EditUserActivity.class, R.id.user_done_button, R.id.user_edit_login_edit, "frequent",
				R.id.user_edit_email_edit, "frequent@example.com");
		assertEquals("frequent", userRow("login"));
		assertEquals("frequent@example.com", userRow("email_address"));
		assertTrue(User.loginSynchronously("frequent", BackendServer.SEED_PASSWORD, mContext));
	}

	@Test
	public void changePasswordPutsNewPassword() {
		logIn();
		press(ChangePasswordActivity.class, R.id.change_password_button, R.id.change_password_new_password_edit, "newsecret");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(User.loginSynchronously(BackendServer.SEED_LOGIN, "newsecret", mContext));
	}

	@Test
	public void logOutRemovesAccountUserAndToken() {
		logIn();
		press(UserActivity.class, R.id.user_logout_button);
		assertNull(userRow("login"));
		assertNull(clientToken());
		// Logging out leaves exactly one account, named "default", rather than none.
		assertEquals(1, accounts().length);
		assertEquals("default", accounts()[0].name);
		assertFalse(User.getCurrentUser(mContext).isAuthenticated());
	}

	@Test
	public void facebookConnectionIsSavedAndSynced() {
		logIn();
		Robolectric.buildActivity(ConnectActivity.class).setup().get().findViewById(R.id.facebook_connect_button).performClick();
		// The Facebook token is already in the user row straight after the click, before any
		// waiting.
		String token = userRow("facebook_access_token");
		assertNotNull(token);
		await(() -> serverUser().contains(token));
		((GGApplication) mContext).onLowMemory();
		// onLowMemory drops the cached current user, so this reads a rebuilt user, showing that
		// the connection was stored and not just held in memory.
		assertTrue(User.getCurrentUser(mContext).getFacebookAdapter().isAuthenticated());
	}

	@Test
	public void editUserAnsweredWhileAwayEndsItsProgress() {
		logIn();
		ActivityController<EditUserActivity> controller = Robolectric.buildActivity(EditUserActivity.class).setup();
		EditUserActivity edit = controller.get();
		((EditText) edit.findViewById(R.id.user_edit_email_edit)).setText("away@example.com");
		edit.findViewById(R.id.user_done_button).performClick();
		// The user leaves before the answer, which arrives only once the test idles.
		controller.pause().stop();
		// The screen still finishes when the answer arrives after it stopped.
		await(edit::isFinishing);
	}
}
