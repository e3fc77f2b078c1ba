/*
 * Robolectric tests that drive the sign-in screen, then check the stored UID, the users/<uid>
 * node, the latest toast and which activity starts next. Each test makes its account with
 * newEmail. Sign-in from the form is reached by signing up and then signing out. In the failure
 * cases each toast is checked in turn, and then no user may be signed in and no activity may have
 * started.
 */
package ru.prileria.rateme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.prileria.rateme.util.Storage;

/** Sign up, log in, auto log-in and no connection, all from AuthActivity. */
public class AuthActivityTest extends Screens {

    @Test
    public void signUpCreatesTheAccountAndOpensMain() {
        String email = newEmail();
        signUp(email, "Ann", "Lee", "Norway", "Oslo");
        String uid = uid();
        assertEquals(uid, Storage.getString("UID", ""));
        Map<String, Object> expected = new HashMap<>();
        expected.put("email", email);
        expected.put("name", "Ann Lee");
        expected.put("country", "Norway");
        expected.put("city", "Oslo");
        // The node must equal this map exactly, so sign-up has to seed 100 points with zero rates
        // and views, and any extra child written at sign-up fails the test.
        expected.put("points", 100L);
        expected.put("rates", 0L);
        expected.put("views", 0L);
        assertEquals(expected, read("users/" + uid));
    }

    @Test
    public void signUpRejectsWrongInput() {
        String taken = newEmail();
        signUp(taken, "Ann", "Lee", "Norway", "Oslo");
        FirebaseAuth.getInstance().signOut();
        View form = openApp().getWindow().getDecorView();

        // The email is left empty, and the fill-the-fields toast comes before any password-length
        // check.
        type(form, R.id.password, "secret1");
        tap(form, "Sign up");
        toast(R.string.please_fill_the_fields);
        type(form, R.id.email, taken);
        // A five-character password is rejected as too short, while the six-character "secret"
        // below moves on to the name dialog.
        type(form, R.id.password, "12345");
        tap(form, "Sign up");
        toast(R.string.need_longer_password);

        type(form, R.id.password, "secret");
        tap(form, "Sign up");
        // The name and location dialogs each give the same toast whichever of their two fields is
        // blank.
        View names = dialog().findViewById(R.id.name).getRootView();
        type(names, R.id.surname, "Lee");
        tap(names, "Next");
        toast(R.string.incorrect_field_data);
        type(names, R.id.name, "Ann");
        type(names, R.id.surname, "");
        tap(names, "Next");
        toast(R.string.incorrect_field_data);
        type(names, R.id.surname, "Lee");
        tap(names, "Next");

        View location = dialog().findViewById(R.id.country).getRootView();
        type(location, R.id.city, "Oslo");
        tapOk(location);
        toast(R.string.incorrect_field_data);
        type(location, R.id.country, "Norway");
        type(location, R.id.city, "");
        tapOk(location);
        toast(R.string.incorrect_field_data);
        type(location, R.id.city, "Oslo");
        tapOk(location);
        // Every field passes now, but the email already belongs to the account made at the start,
        // so creating the user fails.
        toast(R.string.creating_user_error);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logInStoresTheUidAndOpensMain() {
        String email = newEmail();
        signUp(email, "Ann", "Lee", "Norway", "Oslo");
        String uid = uid();
        FirebaseAuth.getInstance().signOut();
        // With the stored UID cleared, the final assertion proves that the log-in itself writes
        // the UID again.
        Storage.clear("UID");
        View form = openApp().getWindow().getDecorView();
        type(form, R.id.email, email);
        type(form, R.id.password, "secret1");
        tap(form, "Log in");
        opened(MainActivity.class);
        assertEquals(uid, uid());
        assertEquals(uid, Storage.getString("UID", ""));
    }

    @Test
    public void logInRejectsWrongInput() {
        String email = newEmail();
        signUp(email, "Ann", "Lee", "Norway", "Oslo");
        FirebaseAuth.getInstance().signOut();
        View form = openApp().getWindow().getDecorView();
        type(form, R.id.email, email);
        // A wrong but non-empty password gives signing_in_error, while an empty password or an
        // empty email gives incorrect_field_data instead.
        type(form, R.id.password, "secret2");
        tap(form, "Log in");
        toast(R.string.signing_in_error);
        type(form, R.id.password, "");
        tap(form, "Log in");
        toast(R.string.incorrect_field_data);
        type(form, R.id.email, "");
        type(form, R.id.password, "secret1");
        tap(form, "Log in");
        toast(R.string.incorrect_field_data);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signedInUserGoesStraightToMain() {
        signUp(newEmail(), "Ann", "Lee", "Norway", "Oslo");
        String uid = uid();
        // A pending notification is written first so the test can check that opening the app as a
        // signed-in user deletes it.
        FirebaseDatabase.getInstance().getReference().child("notifications").child(uid).setValue("You were rated");
        idle();
        // With the UID cleared, the final assertion shows that the automatic log-in stores it
        // again.
        Storage.clear("UID");
        openApp();
        opened(MainActivity.class);
        assertNull(read("notifications/" + uid));
        assertEquals(uid, Storage.getString("UID", ""));
    }

    @Test
    public void noConnectionShowsNoInternet() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes App.hasConnection return false, which the test expects to
        // open NoInternet.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openApp();
        NoInternet screen = opened(NoInternet.class);
        assertNotNull(find(screen.getWindow().getDecorView(), app.getString(R.string.no_internet)));
    }

    private static void tapOk(View root) {
        root.findViewById(R.id.ok).performClick();
        idle();
    }

    /**
     * The toast record is reset after each check so the next check cannot pass on a stale toast.
     */
    private static void toast(int text) {
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

}
