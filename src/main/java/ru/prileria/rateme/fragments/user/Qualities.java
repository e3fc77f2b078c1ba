/*
 * Shows another user's score in each skill and lets the current user follow that user and rate a
 * skill up or down. The skills node lists every skill with its Russian title and bar colour; each
 * change to it rebuilds one row per skill. Each row listens to the target user's points for that
 * skill. Tapping a row opens a dialog whose two buttons read the target user once, raise the total
 * rates count, move that skill's points by one in either direction, push a Rate record and write a
 * notification text. Following uses the same mirrored subscribers and favorites nodes as the chat
 * screen.
 */
package ru.prileria.rateme.fragments.user;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

import ru.prileria.rateme.App;
import ru.prileria.rateme.R;
import ru.prileria.rateme.references.Rate;
import ru.prileria.rateme.util.Listeners;
import ru.prileria.rateme.util.Storage;

public class Qualities extends Fragment {
    /**
     * Id of the rated user, taken from the host activity's "uid" extra.
     */
    private String uid;
    /**
     * Current user's name, loaded each time a rating dialog opens and used in notification texts;
     * it stays empty until the first read returns.
     */
    private String myName = "";
    /**
     * Set to true by the favorites listener; the follow icon's click handler reads it to choose
     * between adding and removing.
     */
    private boolean subscribed = false;
    private ImageView subscribe;
    /**
     * Kept so rows and dialogs can be inflated from callbacks that run after onCreateView has
     * returned.
     */
    LayoutInflater inflater;
    // The page's listeners live as long as its views; the rows' ones as long as one build.
    private final Listeners listeners = new Listeners(), rowListeners = new Listeners();

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_qualities, container, false);

        this.inflater = inflater;
        uid = getActivity().getIntent().getStringExtra("uid");

        ImageView back = v.findViewById(R.id.back);

        subscribe = v.findViewById(R.id.subscribe);

        // Back button
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Watches the current user's favorites; a child keyed by uid marks the user as followed.
        // The listener only ever sets the flag to true, and the unfollow branch resets it.
        listeners.listen(App.usersReference.child(Storage.getString("UID", ""))
                .child("favorites"), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            if (snapshot.getKey().equals(uid)) {
                                subscribe.setImageResource(R.drawable.subscribed);
                                subscribed = true;
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
        // Each toggle writes two mirrored nodes; an empty string is stored for a follow, and
        // setValue(null) deletes both nodes for an unfollow.
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!subscribed) {
                    App.usersReference.child(uid)
                            .child("subscribers")
                            .child(Storage.getString("UID", ""))
                            .setValue("");
                    App.usersReference.child(Storage.getString("UID", ""))
                            .child("favorites")
                            .child(uid)
                            .setValue("");
                    // The flag is not set here; the favorites listener sets it once the new child
                    // arrives.
                    subscribe.setImageResource(R.drawable.subscribed);
                } else {
                    App.usersReference.child(uid)
                            .child("subscribers")
                            .child(Storage.getString("UID", ""))
                            .setValue(null);
                    App.usersReference.child(Storage.getString("UID", ""))
                            .child("favorites")
                            .child(uid)
                            .setValue(null);
                    subscribe.setImageResource(R.drawable.subscribe);
                    subscribed = false;
                }
            }
        });

        final LinearLayout qualitiesContainer = v.findViewById(R.id.qualitiesContainer);

        // The skills list drives the layout: every change clears the rows and drops the previous
        // rows' listeners before rebuilding, so a row that was removed no longer receives updates.
        listeners.listen(App.skillsReference, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                qualitiesContainer.removeAllViews();
                rowListeners.removeAll();
                for (final DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // The row is inflated with no parent and added at the end of this pass; its
                    // own listener fills in its contents later.
                    final View v = inflater.inflate(R.layout.quality_line, null);
                    // Watches users/<uid>/skills/<skill key>. Inside, dataSnapshot is the user's
                    // score for the skill, while snapshot is the skill's definition from the loop.
                    rowListeners.listen(App.usersReference.child(uid)
                            .child("skills")
                            .child(snapshot.getKey()), new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    RoundCornerProgressBar line_progress = v.findViewById(R.id.line);
                                    TextView line_title = v.findViewById(R.id.title);
                                    TextView points_count = v.findViewById(R.id.points);
                                    // Russian locales show title_ru; other locales show the skill
                                    // key with its first letter upper-cased, so "kindness" becomes
                                    // "Kindness".
                                    if (Locale.getDefault().getLanguage().equals("ru")) {
                                        line_title.setText(String.valueOf(snapshot.child("title_ru").getValue()));
                                    } else {
                                        line_title.setText(snapshot.getKey().substring(0, 1).toUpperCase() + snapshot.getKey().substring(1, snapshot.getKey().length()));
                                    }
                                    // A skill the user has never been rated in has no points node,
                                    // so the row shows no number and an empty bar.
                                    if (dataSnapshot.child("points").getValue() != null) {
                                        points_count.setText(String.valueOf(dataSnapshot.child("points").getValue()));
                                        // Progress is points divided by 100: 45 points give 0.45,
                                        // and negative points give a negative value.
                                        line_progress.setProgress(Float.parseFloat(String.valueOf(dataSnapshot.child("points").getValue())) / 100);
                                    } else {
                                        points_count.setText("");
                                        line_progress.setProgress(0);
                                    }
                                    // line_color must be a string that Color.parseColor accepts,
                                    // such as "#RRGGBB" or a colour name.
                                    line_progress.setProgressColor(Color.parseColor(String.valueOf(snapshot.child("line_color").getValue())));
                                    // Set again on every score update for this row; the latest
                                    // handler replaces the earlier one.
                                    v.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Each tap inflates a fresh dialog view, so the
                                            // comment field starts empty every time.
                                            final View dialog = inflater.inflate(R.layout.change_qualities_dialog, null);
                                            TextView ok = dialog.findViewById(R.id.ok);
                                            TextView unrate = dialog.findViewById(R.id.unrate);
                                            TextView title = dialog.findViewById(R.id.quality_title);
                                            final EditText text = dialog.findViewById(R.id.comment);
                                            if (Locale.getDefault().getLanguage().equals("ru")) {
                                                title.setText(String.valueOf(snapshot.child("title_ru").getValue()));
                                            } else {
                                                title.setText(snapshot.getKey().substring(0, 1).toUpperCase() + snapshot.getKey().substring(1, snapshot.getKey().length()));
                                            }
                                            LinearLayout dialog_container = dialog.findViewById(R.id.dialog_container);
                                            dialog_container.setBackgroundColor(Color.parseColor(String.valueOf(snapshot.child("line_color").getValue())));
                                            // Shown on App.userActivity. Cancelling by back press
                                            // or by a tap outside the dialog restores the hidden
                                            // navigation.
                                            final AlertDialog alertDialog = new AlertDialog.Builder(App.userActivity).setView(dialog).show();
                                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    App.hideNavigation(App.window);
                                                }
                                            });
                                            // One-time read of the current user's name. It is
                                            // asynchronous, so a button pressed before it returns
                                            // uses whatever myName held before.
                                            App.usersReference.child(Storage.getString("UID", "")).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    myName = String.valueOf(dataSnapshot.child("name").getValue());
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });
                                            ok.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Reads the whole target user once and writes back
                                                    // counts derived from it: rates 7 and points 3
                                                    // become 8 and 4. Missing nodes count as 0, so a
                                                    // first rating writes 1 and 1. Both values must
                                                    // parse as whole numbers.
                                                    App.usersReference.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                            Integer rates;
                                                            Integer points;
                                                            if (dataSnapshot.child("rates").getValue() != null) {
                                                                rates = Integer.valueOf(String.valueOf(dataSnapshot.child("rates").getValue()));
                                                            } else {
                                                                rates = 0;
                                                            }
                                                            if (dataSnapshot.child("skills").child(snapshot.getKey()).child("points").getValue() != null) {
                                                                points = Integer.valueOf(String.valueOf(dataSnapshot.child("skills").child(snapshot.getKey()).child("points").getValue()));
                                                            } else {
                                                                points = 0;
                                                            }
                                                            Integer rateCount = rates + 1;
                                                            Integer pointsCount = points + 1;
                                                            App.usersReference.child(uid).child("rates").setValue(rateCount);
                                                            App.usersReference.child(uid).child("skills").child(snapshot.getKey()).child("points").setValue(pointsCount);
                                                            // Both branches push the same Rate with value 1.
                                                            // They differ only in the notification text: "name -
                                                            // comment" when a comment was typed, otherwise the
                                                            // name followed by the your_rate string.
                                                            if (text.getText().length() != 0) {
                                                                App.ratesReference.child(uid)
                                                                        .push()
                                                                        .setValue(new Rate(String.valueOf(text.getText()),
                                                                                0L,
                                                                                snapshot.getKey(),
                                                                                1,
                                                                                Storage.getString("UID", ""),
                                                                                uid));
                                                                // notificationReference holds a single value per
                                                                // user, so this overwrites any earlier notification
                                                                // text for uid.
                                                                App.notificationReference.child(uid).setValue(myName + " - " + text.getText());
                                                            } else {
                                                                App.ratesReference.child(uid)
                                                                        .push()
                                                                        .setValue(new Rate(String.valueOf(text.getText()),
                                                                                0L,
                                                                                snapshot.getKey(),
                                                                                1,
                                                                                Storage.getString("UID", ""),
                                                                                uid));
                                                                App.notificationReference.child(uid).setValue(myName + " " + getString(R.string.your_rate));
                                                            }
                                                            // The dialog may already be gone if it was cancelled
                                                            // while the read was pending.
                                                            if (alertDialog.isShowing()) {
                                                                alertDialog.dismiss();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                        }
                                                    });
                                                    // Runs right after the read starts, without waiting
                                                    // for it to finish.
                                                    App.hideNavigation(App.window);
                                                }
                                            });

                                            unrate.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Downvote uses the same flow as ok, but points drop
                                                    // by one while rates still rises by one, so rates
                                                    // counts ratings in either direction. For example,
                                                    // rates 7 and points 0 become 8 and -1.
                                                    App.usersReference.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                            Integer rates;
                                                            Integer points;
                                                            if (dataSnapshot.child("rates").getValue() != null) {
                                                                rates = Integer.valueOf(String.valueOf(dataSnapshot.child("rates").getValue()));
                                                            } else {
                                                                rates = 0;
                                                            }
                                                            if (dataSnapshot.child("skills").child(snapshot.getKey()).child("points").getValue() != null) {
                                                                points = Integer.valueOf(String.valueOf(dataSnapshot.child("skills").child(snapshot.getKey()).child("points").getValue()));
                                                            } else {
                                                                points = 0;
                                                            }
                                                            Integer rateCount = rates + 1;
                                                            Integer pointsCount = points - 1;
                                                            App.usersReference.child(uid).child("rates").setValue(rateCount);
                                                            App.usersReference.child(uid).child("skills").child(snapshot.getKey()).child("points").setValue(pointsCount);
                                                            if (text.getText().length() != 0) {
                                                                // The pushed Rate carries -1 here where the upvote
                                                                // carries 1; the comment text is stored even when it
                                                                // is empty.
                                                                App.ratesReference.child(uid)
                                                                        .push()
                                                                        .setValue(new Rate(String.valueOf(text.getText()),
                                                                                0L,
                                                                                snapshot.getKey(),
                                                                                -1,
                                                                                Storage.getString("UID", ""),
                                                                                uid));
                                                                App.notificationReference.child(uid).setValue(myName + " - " + text.getText());
                                                            } else {
                                                                App.ratesReference.child(uid)
                                                                        .push()
                                                                        .setValue(new Rate(String.valueOf(text.getText()),
                                                                                0L,
                                                                                snapshot.getKey(),
                                                                                -1,
                                                                                Storage.getString("UID", ""),
                                                                                uid));
                                                                App.notificationReference.child(uid).setValue(myName + " " + getString(R.string.your_rate));
                                                            }
                                                            // Dismisses the dialog only if cancelling has not
                                                            // already closed it.
                                                            if (alertDialog.isShowing()) {
                                                                alertDialog.dismiss();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                        }
                                                    });
                                                    // Like the upvote, this restores the navigation
                                                    // without waiting for the read.
                                                    App.hideNavigation(App.window);
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                    // Rows appear in the order in which the skills node returns its children.
                    qualitiesContainer.addView(v);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // Both sets are cleared, so neither the page listeners nor the row listeners keep writing
        // to views after they are released.
        listeners.removeAll();
        rowListeners.removeAll();
        super.onDestroyView();
    }
}
