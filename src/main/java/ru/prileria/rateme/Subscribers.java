/*
 * Lists the users who subscribe to the current user, with a search box that filters them by name.
 * A one-shot read of the subscribers node under the saved UID gives the subscriber keys. Each key
 * then gets its own one-shot read of that user's record. Every record that arrives is appended to
 * the shared list, and the list is redrawn with the current search text. Typing in the search
 * field redraws the same list, so both paths go through filterSubscribersList.
 */
package ru.prileria.rateme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import ru.prileria.rateme.references.User;
import ru.prileria.rateme.util.Storage;

public class Subscribers extends AppCompatActivity {

    private LinearLayout usersContainer;
    /**
     * Users in the order their reads complete. After the initial clear it is only appended to, so
     * the indices captured by the card listeners keep pointing at the same user.
     */
    private final ArrayList<User> subscribers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribers);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usersContainer = findViewById(R.id.users_container);

        App.usersReference.child(Storage.getString("UID", "")).child("subscribers").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot subsSnapshot) {
                // Clearing before the per-user reads start keeps a fresh snapshot from adding to
                // an older list.
                subscribers.clear();
                for (DataSnapshot subSnapshot : subsSnapshot.getChildren()) {
                    App.usersReference.child(subSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            User user = dataSnapshot.getValue(User.class);
                            if (user != null) {
                                // The record itself holds no id, so the node key is copied in;
                                // filterSubscribersList uses it for the avatar path and the
                                // profile link.
                                user.id = dataSnapshot.getKey();
                                subscribers.add(user);
                            }
                            // Redrawing after every arrival shows users as they load, filtered
                            // by the search text as it stands.
                            filterSubscribersList(String.valueOf(((EditText) findViewById(R.id.search_people_field)).getText()).toLowerCase());
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        EditText searchField = findViewById(R.id.search_people_field);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Re-hides the navigation bar, which can reappear while the keyboard is in use. It
                // uses the window held in App, not this activity's.
                App.hideNavigation(App.window);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both branches lower-case the text. An empty string matches every name, because
                // contains("") is true, so clearing the field shows everyone again.
                if (s.length() > 0) {
                    filterSubscribersList(String.valueOf(s).toLowerCase());
                } else {
                    filterSubscribersList("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.hideNavigation(getWindow());
        // The service can come back null, hence the check; hiding the keyboard on start keeps the
        // search field from opening with it up.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void filterSubscribersList(final String searchText) {
        // Each call rebuilds every card from scratch in reverse list order, so the most recently
        // arrived user comes first.
        usersContainer.removeAllViews();
        for (int i = subscribers.size() - 1; i >= 0; i--) {
            final View searchPeopleCard = getLayoutInflater().inflate(R.layout.subscriber_row, null);
            final CircleImageView userPhoto = searchPeopleCard.findViewById(R.id.search_photo);
            // Cards are inflated and their avatar requests started for every user, even those the
            // name test later leaves out. A failed URL lookup falls back to the default_user
            // image.
            App.avatarsStorage.child(subscribers.get(i).id + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Glide
                            .with(App.context)
                            .load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(userPhoto);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    userPhoto.setImageResource(R.mipmap.default_user);
                }
            });
            TextView userName = searchPeopleCard.findViewById(R.id.name);
            TextView userCity = searchPeopleCard.findViewById(R.id.location);
            TextView views = searchPeopleCard.findViewById(R.id.views);
            userName.setText(subscribers.get(i).name);
            // Shown as "country, city". With country "Russia" and city "Kazan" this gives "Russia,
            // Kazan".
            userCity.setText(subscribers.get(i).country + ", " + subscribers.get(i).city);
            views.setText(String.valueOf(subscribers.get(i).views));
            // The anonymous listeners need an effectively final copy of the loop index.
            final int finalI = i;
            searchPeopleCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(
                            new Intent(App.context, UserProfile.class).putExtra("fragment", 1).putExtra("uid", subscribers.get(finalI).id)
                    );
                }
            });
            searchPeopleCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final ImageView photoDialog = new ImageView(getApplicationContext());
                    photoDialog.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                    photoDialog.setImageDrawable(userPhoto.getDrawable());
                    // Unlike the card avatar, the full picture is loaded straight from the storage
                    // reference through FirebaseImageLoader. The dialog opens at once, showing the
                    // card's current image until the load finishes.
                    Glide.with(getApplicationContext())
                            .using(new FirebaseImageLoader())
                            .load(App.avatarsStorage.child(subscribers.get(finalI).id + ".jpg"))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(photoDialog);
                    new AlertDialog.Builder(Subscribers.this)
                            .setView(photoDialog)
                            .show();
                    return true;
                }
            });
            // The match is a case-insensitive substring test, because searchText is lower-cased by
            // its callers: "an" matches "Anna" and "Ivan".
            if (subscribers.get(i).name.toLowerCase().contains(searchText)) {
                usersContainer.addView(searchPeopleCard);
            }
        }
    }
}
