/*
 * Shows a list of user rows from a live database query and lets the user narrow it by typing a
 * name. It starts with the 50 users with the most views. Each text change replaces the query,
 * either with a name-prefix match or the last 30 by name, and then calls refreshList. refreshList
 * detaches the listener from the previous query and attaches one to the current query. That
 * listener rebuilds every row from each snapshot it receives. A row click opens that user's
 * profile, and a long press shows the avatar in a dialog. The listener is removed when the views
 * are destroyed.
 */
package ru.prileria.rateme.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import ru.prileria.rateme.App;
import ru.prileria.rateme.R;
import ru.prileria.rateme.UserProfile;
import ru.prileria.rateme.util.Listeners;

public class Search extends Fragment {

    /**
     * Replaced on every text change; refreshList always attaches to whatever query this holds at
     * the time it is called.
     */
    private Query usersQuery;

    /** Only the current query's listener stays attached, and only while the page has views. */
    private final Listeners listeners = new Listeners();

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Ordering by views and taking the last 50 gives the 50 highest view counts in ascending
        // order; the reverse loop in refreshList puts the highest first.
        usersQuery = App.usersReference.orderByChild("views").limitToLast(50);

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        EditText searchField = view.findViewById(R.id.search_people_field);

        final LinearLayout usersContainer = view.findViewById(R.id.users_container);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Runs before every edit, so the navigation is hidden again on each keystroke.
                App.hideNavigation(App.window);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty field falls through to the plain name query rather than a prefix match.
                if (s.length() > 0) {

                    final StringBuilder stringBuilder = new StringBuilder();

                    // Text with a space not at the end is treated as several words, and each word
                    // gets its first letter uppercased, e.g. "ivan petrov" becomes "Ivan Petrov".
                    // Text ending in a space goes to the else branch, where only the first
                    // character changes, e.g. "ivan " becomes "Ivan ".
                    if (String.valueOf(s).contains(" ") && !String.valueOf(s).endsWith(" ")) {

                        for (String fioPart : String.valueOf(s).split(" ")) {

                            // Repeated or leading spaces yield empty parts from split; they are
                            // skipped, so "  ivan" becomes "Ivan".
                            if (fioPart.isEmpty()) {
                                continue;
                            }

                            stringBuilder.append(fioPart.substring(0, 1).toUpperCase());
                            stringBuilder.append(fioPart.substring(1, fioPart.length()));
                            stringBuilder.append(" ");

                        }

                        // Drops the space appended after the last word. At least one part is
                        // non-empty here, because the text does not end in a space, so the builder
                        // is never empty.
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                    } else {

                        stringBuilder.append(String.valueOf(s).substring(0, 1).toUpperCase());
                        stringBuilder.append(String.valueOf(s).substring(1, s.length()));

                    }

                    final String usersName = stringBuilder.toString();
                    // "\uf8ff" is an upper bound so the range matches every name starting with the prefix
                    usersQuery = App.usersReference.orderByChild("name").startAt(usersName).endAt(usersName + "\uf8ff").limitToFirst(30);

                } else {

                    // The last 30 by name, which the reverse loop displays in descending name
                    // order.
                    usersQuery = App.usersReference.orderByChild("name").limitToLast(30);
                }

                // Attached once the query for this text is set, so the list shows this text's
                // results.
                refreshList(inflater, usersContainer);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // First attach, using the views query set above.
        refreshList(inflater, usersContainer);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops later snapshots from writing into the destroyed container.
        listeners.removeAll();
        super.onDestroyView();
    }

    /**
     * Moves the listener from the previous query to the current one and rebuilds every row each
     * time its data changes.
     */
    private void refreshList(@NonNull final LayoutInflater inflater, final LinearLayout usersContainer) {

        // Created per refresh and refilled on each snapshot of this query only.
        final ArrayList<DataSnapshot> rows = new ArrayList<>();

        listeners.removeAll();
        listeners.listen(usersQuery, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Each snapshot replaces the whole list, so old rows are cleared first to avoid
                // duplicates.
                usersContainer.removeAllViews();

                rows.clear();

                for (DataSnapshot row : dataSnapshot.getChildren()) {

                    rows.add(row);
                }

                // Walks the children backwards, so rows appear in descending order of the query's
                // ordering key.
                for (int i = rows.size() - 1; i >= 0; i--) {

                    final DataSnapshot row = rows.get(i);

                    View view = inflater.inflate(R.layout.subscriber_row, null);

                    final CircleImageView searchPhoto = view.findViewById(R.id.search_photo);

                    // The avatar is looked up as the row key plus ".jpg"; if there is no download
                    // URL, the default image is shown.
                    App.avatarsStorage.child(row.getKey() + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {

                            Glide.with(App.context)
                                    .load(uri)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(searchPhoto);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                            searchPhoto.setImageResource(R.mipmap.default_user);
                        }
                    });

                    ((TextView) view.findViewById(R.id.name)).setText(String.valueOf(row.child("name").getValue()));

                    TextView location = view.findViewById(R.id.location);
                    TextView views = view.findViewById(R.id.views);

                    // A missing country or city is concatenated as the text "null".
                    location.setText(row.child("country").getValue() + ", " + row.child("city").getValue());
                    views.setText(String.valueOf(row.child("views").getValue()));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Passes the selected user's key as "uid" together with the "fragment"
                            // extra of 1.
                            startActivity(new Intent(App.context, UserProfile.class).putExtra("fragment", 1).putExtra("uid", row.getKey()));
                        }
                    });

                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            // Prefilled with the row's current drawable so the dialog shows
                            // something before Glide finishes loading from the storage reference.
                            ImageView imageView = new ImageView(App.context);
                            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            imageView.setLayoutParams(layoutParams);
                            imageView.setImageDrawable(searchPhoto.getDrawable());

                            Glide.with(App.context)
                                    .using(new FirebaseImageLoader())
                                    .load(App.avatarsStorage.child(row.getKey() + ".jpg"))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageView);

                            new AlertDialog
                                    .Builder(App.activity)
                                    .setView(imageView)
                                    .show();

                            // Returning true consumes the long press, so the click listener does
                            // not also fire.
                            return true;
                        }
                    });

                    usersContainer.addView(view);
                }
            }

            // On cancellation the container keeps its last rows.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}
