/*
 * Runs once per process to point static fields at the database nodes users, rates, skills and
 * notifications and at the storage folders avatars, thumbs and posts. Other classes read these, as
 * well as the context, main screen, user screen and window kept here. All of them stay null until
 * onCreate, or the matching screen's onCreate, has run. Two static helpers check for an active
 * network and put a window into sticky immersive mode.
 */
package ru.prileria.rateme;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FirebaseStorage;

import ru.prileria.rateme.util.Storage;

/**
 * Application class: shared database and storage references, the running screens and helpers.
 */
public class App extends Application {

    public static Context context;
    /**
     * Set by MainActivity and UserProfile in their onCreate (the window by MainActivity only) and
     * never cleared here, so they may still point at a screen that has closed.
     */
    public static MainActivity activity;
    public static UserProfile userActivity;
    public static Window window;

    public static DatabaseReference usersReference, ratesReference, skillsReference, notificationReference;
    public static StorageReference avatarsStorage, thumbsStorage, postsStorage;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // A push can start the process without AuthActivity, which otherwise initialises Storage.
        Storage.init(context);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        usersReference = root.child("users");
        ratesReference = root.child("rates");
        skillsReference = root.child("skills");
        notificationReference = root.child("notifications");
        StorageReference storage = FirebaseStorage.getInstance().getReference();
        avatarsStorage = storage.child("avatars");
        thumbsStorage = storage.child("thumbs");
        postsStorage = storage.child("posts");
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no network, so the result is false rather
        // than an exception.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * Hides the navigation and status bars in sticky immersive mode.
     */
    public static void hideNavigation(Window window) {
        // The LAYOUT_ flags lay content out as if the bars were already hidden, so it does not
        // jump when a swipe brings them back; IMMERSIVE_STICKY makes that swipe show them only
        // briefly.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
