package ru.prileria.rateme;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared steps of the job tests: users sign up through AuthActivity, and screens open the way the
 * app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    private static final AtomicInteger users = new AtomicInteger();

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Runs what the main thread has queued until nothing is left. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(getMainLooper()).idle();
        }
    }

    /** A fresh email, so each test's accounts are new in the process-wide back end. */
    public static String newEmail() {
        return "user" + users.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Taps the first view under root that shows this text, as a finger on that word would. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        idle();
    }

    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<TextView> texts(View root, int id) {
        List<TextView> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View root, int id, List<TextView> found) {
        if (root.getId() == id && root instanceof TextView && root.isShown()) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), id, found);
            }
        }
    }

    /** The texts of the shown views with this id, in screen order. */
    public static List<String> shown(View root, int id) {
        List<String> out = new ArrayList<>();
        for (TextView view : texts(root, id)) {
            out.add(String.valueOf(view.getText()));
        }
        return out;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The activity that the app started last, opened from the intent it started it with. */
    public static <T extends Activity> T opened(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static AuthActivity openApp() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        idle();
        return auth;
    }

    /** Signs a new user up through AuthActivity's sign-up flow and returns MainActivity. */
    public static MainActivity signUp(String email, String first, String last, String country, String city) {
        AuthActivity auth = openApp();
        View form = auth.getWindow().getDecorView();
        type(form, R.id.email, email);
        type(form, R.id.password, "secret1");
        tap(form, "Sign up");
        View names = dialog().findViewById(R.id.name).getRootView();
        type(names, R.id.name, first);
        type(names, R.id.surname, last);
        tap(names, "Next");
        View location = dialog().findViewById(R.id.country).getRootView();
        type(location, R.id.country, country);
        type(location, R.id.city, city);
        location.findViewById(R.id.ok).performClick();
        idle();
        return opened(MainActivity.class);
    }

    /** Logs in through AuthActivity's form and returns the MainActivity it opens. */
    public static MainActivity logIn(String email) {
        FirebaseAuth.getInstance().signOut();
        View form = openApp().getWindow().getDecorView();
        type(form, R.id.email, email);
        type(form, R.id.password, "secret1");
        tap(form, "Log in");
        return opened(MainActivity.class);
    }

    /** What the back end holds at this location now. */
    public static DataSnapshot read(DatabaseReference reference) {
        final DataSnapshot[] read = new DataSnapshot[1];
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return read[0];
    }

    public static Object read(String path) {
        return read(FirebaseDatabase.getInstance().getReference().child(path)).getValue();
    }

    /** How many live listeners the back end holds for all screens, closed ones included. */
    public static int listeners() throws ReflectiveOperationException {
        Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        return ((List<?>) registrations.get(FirebaseDatabase.getInstance())).size();
    }

    public static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }
}
