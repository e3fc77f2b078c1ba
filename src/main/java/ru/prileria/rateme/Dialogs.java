/*
 * Shows the signed-in user's conversations as a searchable list of rows with avatar, name and last
 * message. onStart reads its own uid from Storage, then chains three single-value Firebase reads:
 * that user's dialogs node, each partner's user node for the name, and the last message of that
 * dialog. Each completed chain appends one Dialog to the shared dialogs list and redraws
 * usersContainer through filterDialogList, which the search field also calls on every edit.
 * usersContainer is looked up at the start of onStart, before any of these callbacks can fire.
 */
package ru.prileria.rateme;

import android.app.Activity;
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

import ru.prileria.rateme.references.Dialog;
import ru.prileria.rateme.util.Storage;

public class Dialogs extends AppCompatActivity {

    /**
     * Filled in the order the nested reads complete, not in Firebase key order, and cleared each
     * time onStart's first read returns.
     */
    private final ArrayList<Dialog> dialogs = new ArrayList<>();
    private LinearLayout usersContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogs);

        ImageView backButton = findViewById(R.id.back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        usersContainer = findViewById(R.id.users_container);

        // The key UID matches what the sign-in screen writes after a successful login or sign-up.
        String selfUID = Storage.getString("UID", "");

        App.usersReference.child(selfUID).child("dialogs").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dialogsSnapshot) {
                // onStart runs on every return to this screen, so the list is emptied before
                // refilling, which keeps rows from repeating.
                dialogs.clear();

                for (final DataSnapshot dialogSnapshot : dialogsSnapshot.getChildren()) {
                    // The dialog key is used as the partner's uid. The same key names both the
                    // dialogs child and the users child, so nameSnapshot.getKey() equals
                    // dialogSnapshot.getKey().
                    App.usersReference.child(dialogSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull final DataSnapshot nameSnapshot) {
                            // fetch only the last message of this dialog
                            App.usersReference.child(Storage.getString("UID", ""))
                                    .child("dialogs")
                                    .child(nameSnapshot.getKey())
                                    .limitToLast(1)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot messageSnapshot) {
                                            // limitToLast(1) yields at most one child, so each
                                            // dialog adds at most one entry; a dialog with no
                                            // messages adds none and never appears.
                                            for (DataSnapshot message : messageSnapshot.getChildren()) {
                                                dialogs.add(new Dialog(String.valueOf(dialogSnapshot.getKey()), String.valueOf(nameSnapshot.child("name").getValue()), String.valueOf(message.child("messageText").getValue())));
                                                // The whole list is redrawn after each entry
                                                // arrives, with the search text as it stands.
                                                filterDialogList(String.valueOf(((EditText) findViewById(R.id.search_people_field)).getText()).toLowerCase());
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });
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

        final EditText searchField = findViewById(R.id.search_people_field);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                App.hideNavigation(App.window);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query becomes "", which every name contains, so all rows show;
                // otherwise the text is lowercased to match the lowercased names.
                if (s.length() > 0) {
                    filterDialogList(String.valueOf(s).toLowerCase());
                } else {
                    filterDialogList("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Hides the navigation bar and the soft keyboard each time the screen starts.
        App.hideNavigation(getWindow());
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds every row from scratch on each call. Each entry is inflated, and its avatar
     * download is started before the filter test, so rows that are filtered out still start one.
     * Matching is a substring test on the lowercased name, e.g. filter "an" keeps "Ann Lee".
     */
    private void filterDialogList(String filter) {
        usersContainer.removeAllViews();

        // newest dialogs first
        for (int i=dialogs.size()-1; i>=0; i--) {
            View view = getLayoutInflater().inflate(R.layout.dialog_row, null);

            final CircleImageView avatar = view.findViewById(R.id.search_photo);

            // Avatars are stored as <uid>.jpg in avatarsStorage; if the download URL lookup fails,
            // for example when the file is missing, the row falls back to default_user.
            App.avatarsStorage.child(dialogs.get(i).id + ".jpg").getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            Glide.with(App.context)
                                    .load(uri)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(avatar);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            avatar.setImageResource(R.mipmap.default_user);
                        }
                    });

            TextView name = view.findViewById(R.id.name);
            TextView lastMessage = view.findViewById(R.id.lastMessage);

            name.setText(dialogs.get(i).name);
            lastMessage.setText(dialogs.get(i).lastMessage);

            // The row's own user id for the listeners, so a tap still opens this row's user
            // after dialogs is cleared or refilled.
            final String id = dialogs.get(i).id;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(App.context, UserProfile.class)
                            .putExtra("fragment", 0)
                            .putExtra("uid", id));
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press shows the avatar in an AlertDialog. It starts from the row's
                    // current drawable, then loads the image directly from the storage reference
                    // through FirebaseImageLoader.
                    ImageView avatarDialog = new ImageView(getApplicationContext());
                    avatarDialog.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    avatarDialog.setImageDrawable(avatar.getDrawable());


                    Glide.with(getApplicationContext())
                            .using(new FirebaseImageLoader())
                            .load(App.avatarsStorage.child(id + ".jpg"))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(avatarDialog);

                    new AlertDialog.Builder(Dialogs.this).setView(avatarDialog).show();

                    // Returning true consumes the long press, so the tap listener does not also
                    // open the profile.
                    return true;
                }
            });

            if (dialogs.get(i).name.toLowerCase().contains(filter)) {
                usersContainer.addView(view);
            }
        }
    }

}
