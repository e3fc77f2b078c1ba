/*
 * Builds the signed-in user's profile page and keeps it live through Firebase Realtime Database
 * listeners on paths under the stored "UID". These cover the unread message count, the name,
 * location and counters, the subscriber count, the rank as a sum of skill points, and the last
 * five rates received. Avatars are fetched from Firebase Storage download URLs and drawn with
 * Glide. The rate list is rebuilt from scratch on every change: the ad card, one card per rate
 * with the newest on top, then the history card. Page-wide listeners are held in listeners and
 * per-card ones in cardListeners, which is cleared before each rebuild; onDestroyView clears both.
 */
package ru.prileria.rateme.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

import ru.prileria.rateme.App;
import ru.prileria.rateme.Dialogs;
import ru.prileria.rateme.History;
import ru.prileria.rateme.R;
import ru.prileria.rateme.Subscribers;
import ru.prileria.rateme.UserProfile;
import ru.prileria.rateme.references.Rate;
import ru.prileria.rateme.references.User;
import ru.prileria.rateme.util.Listeners;
import ru.prileria.rateme.util.Storage;

public class Profile extends Fragment {
    private CircleImageView avatar;
    private LinearLayout profileContainer;
    private TextView rank, userName, location, rates, views, subscribersCount;
    /**
     * Unread incoming message count. It is a field rather than a local because the anonymous
     * dialogs listener must reset and increment it, and a captured local cannot be reassigned.
     */
    private int mails = 0;
    // The page's listeners live as long as its views; the rate cards' ones as long as one build.
    private final Listeners listeners = new Listeners(), cardListeners = new Listeners();

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment machinery attaches the returned
        // view to the container itself.
        View profileView = inflater.inflate(R.layout.fragment_profile, container, false);
        avatar = profileView.findViewById(R.id.main_photo);
        profileContainer = profileView.findViewById(R.id.profile_container);
        rank = profileView.findViewById(R.id.rank);
        userName = profileView.findViewById(R.id.user_name);
        location = profileView.findViewById(R.id.location);
        rates = profileView.findViewById(R.id.rates);
        views = profileView.findViewById(R.id.views);
        LinearLayout dialogs = profileView.findViewById(R.id.dialogs);
        LinearLayout subscribers = profileView.findViewById(R.id.subscribers);
        final TextView mailCount = profileView.findViewById(R.id.mailCount);
        subscribersCount = profileView.findViewById(R.id.subscribersCount);
        // Both tiles open their list screens with FLAG_ACTIVITY_NEW_TASK and no extras.
        subscribers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(App.context, Subscribers.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        dialogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(App.context, Dialogs.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        // Until the dialogs listener delivers data, this shows whatever count the field still
        // holds, which is 0 on a fresh fragment instance.
        mailCount.setText(String.valueOf(mails));
        // Dialogs sit at users/<UID>/dialogs/<dialog>/<message>, and the whole subtree is
        // delivered and rescanned on every change beneath it.
        listeners.listen(App.usersReference.child(Storage.getString("UID", "")).child("dialogs"), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dialogsSnapshot) {
                // Reset first because the total is recomputed from the full snapshot on each
                // callback rather than adjusted by the change.
                mails = 0;
                for (final DataSnapshot dialog : dialogsSnapshot.getChildren()) {
                    for (final DataSnapshot message : dialog.getChildren()) {
                        String sender = String.valueOf(message.child("sender").getValue());
                        String receiverStatus = String.valueOf(message.child("receiverStatus").getValue());
                        // A message counts only if someone else sent it and its receiverStatus is
                        // exactly "new". For example, messages (other, new), (me, new) and (other,
                        // read) add 1. A missing sender becomes the text "null" through
                        // String.valueOf, so it counts as someone else's.
                        if (!sender.equals(Storage.getString("UID", ""))) {
                            if (receiverStatus.equals("new")) {
                                mails++;
                            }
                        }
                    }
                }
                mailCount.setText(String.valueOf(mails));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        listeners.listen(App.usersReference.child(Storage.getString("UID", "")), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Maps the whole user node onto User. A node that does not exist yields null, and
                // the labels keep their previous text.
                User data = dataSnapshot.getValue(User.class);
                if (data != null) {
                    userName.setText(String.valueOf(data.name));
                    // String concatenation prints a missing country or city as "null".
                    location.setText(data.country + ", " + data.city);
                    rates.setText(String.valueOf(data.rates));
                    views.setText(String.valueOf(data.views));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        listeners.listen(App.usersReference.child(Storage.getString("UID", "")).child("subscribers"), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Only the number of children matters here; their values are never read.
                subscribersCount.setText(String.valueOf(dataSnapshot.getChildrenCount()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        listeners.listen(App.usersReference.child(Storage.getString("UID", "")).child("skills"), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Rank is the sum of every skill's points, rebuilt from zero on each change;
                // skills with 40 and 25 points show 65.
                int allPoints = 0;
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    // The value goes through String.valueOf before parsing, so both a Long from
                    // the database and a numeric string are accepted.
                    int points = Integer.valueOf(String.valueOf(postSnapshot.child("points").getValue()));
                    allPoints = allPoints + points;
                }
                rank.setText(String.valueOf(allPoints));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // The avatar file is named <UID>.jpg. If no download URL can be obtained, the bundled
        // default picture is shown instead. DiskCacheStrategy.ALL makes Glide cache both the
        // source image and its resized form.
        App.avatarsStorage.child(Storage.getString("UID", "") + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Glide.with(App.context).load(uri).diskCacheStrategy(DiskCacheStrategy.ALL).into(avatar);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                avatar.setImageResource(R.mipmap.default_user);
            }
        });
        // A long press fetches the URL again and shows the full avatar alone in a dialog; if the
        // lookup fails, nothing opens. Returning true marks the press as handled, so no click
        // follows it.
        avatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                App.avatarsStorage.child(Storage.getString("UID", "") + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        ImageView photo = new ImageView(App.context);
                        photo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        Glide.with(App.context).load(uri).diskCacheStrategy(DiskCacheStrategy.ALL).into(photo);
                        new AlertDialog.Builder(App.activity).setView(photo).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                    }
                });
                return true;
            }
        });
        // The ad card is inflated once per view and re-added on every rebuild. With a null root,
        // the layout's own root layout attributes are not applied.
        final View adCard = inflater.inflate(R.layout.ad_card, null);
        final LinearLayout adContainer = adCard.findViewById(R.id.ad_container);
        // The history card is a second instance of the ad_card layout with its show_history_button
        // made visible.
        View historyCard = inflater.inflate(R.layout.ad_card, null);
        TextView showHistoryButton = historyCard.findViewById(R.id.show_history_button);
        showHistoryButton.setVisibility(View.VISIBLE);
        showHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), History.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        // The banner is created and requested only here. Each rebuild re-adds the same adCard, so
        // a list change does not request another ad.
        final AdView adView = new AdView(App.activity);
        adView.setAdUnitId(getString(R.string.adUnitId));
        adView.setAdSize(AdSize.FLUID);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adContainer.addView(adView);
        // limitToLast(5) keeps the five children with the greatest keys under
        // ratesReference/<UID>. They are delivered oldest first, and the callback runs again
        // whenever that window changes.
        listeners.listen(App.ratesReference.child(Storage.getString("UID", "")).limitToLast(5), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The previous build's cards and their listeners are both dropped first. Otherwise
                // the cards would pile up, and the old listeners would keep writing into detached
                // views.
                profileContainer.removeAllViews();
                cardListeners.removeAll();

                // Cards are collected here and added afterwards in reverse order.
                final ArrayList<View> updates = new ArrayList<>();

                // adCard was detached by removeAllViews, so it can be added again without a
                // parent conflict.
                profileContainer.addView(adCard);

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    final Rate rate = postSnapshot.getValue(Rate.class);
                    // Children that do not map onto Rate get no card.
                    if (rate != null) {
                        View card = inflater.inflate(R.layout.last_rate_card, null);
                        // This local avatar shadows the page's avatar field, so every use below
                        // refers to the card's own image.
                        final CircleImageView avatar = card.findViewById(R.id.rate_avatar);
                        final TextView name = card.findViewById(R.id.name);
                        final TextView comment = card.findViewById(R.id.comment);
                        final TextView quality = card.findViewById(R.id.quality);
                        if (rate.quality != null) {
                            // Skill metadata is read from the skill node named by rate.quality. A
                            // rate with no quality leaves the badge blank.
                            cardListeners.listen(App.skillsReference.child(rate.quality), new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    String text = "";
                                    // Only points of -1 or 1 set a background and text. Any other
                                    // value leaves the text empty and still turns it white. -1
                                    // gives a black badge prefixed "- ", while 1 tints
                                    // round_corners with the skill's line_color and prefixes "+ ".
                                    if (rate.points == -1) {
                                        quality.setBackgroundResource(R.drawable.black_round_corners);
                                        if (Locale.getDefault().getLanguage().equals("ru")) {
                                            text = "- " + dataSnapshot.child("title_ru").getValue();
                                        } else {
                                            // Outside Russian locales the skill key is shown with
                                            // its first letter capitalised, so a key "kindness"
                                            // shows as "- Kindness".
                                            text = "- " + dataSnapshot.getKey().substring(0, 1).toUpperCase() + dataSnapshot.getKey().substring(1, dataSnapshot.getKey().length());
                                        }
                                    }
                                    if (rate.points == 1) {
                                        quality.setBackgroundResource(R.drawable.round_corners);
                                        // This cast requires round_corners to be a selector
                                        // drawable.
                                        StateListDrawable background = (StateListDrawable) quality.getBackground();
                                        // MULTIPLY blends line_color into the drawable's own
                                        // colours. parseColor takes forms such as #RRGGBB or
                                        // #AARRGGBB.
                                        background.setColorFilter(Color.parseColor(String.valueOf(dataSnapshot.child("line_color").getValue())), PorterDuff.Mode.MULTIPLY);
                                        if (Locale.getDefault().getLanguage().equals("ru")) {
                                            text = "+ " + dataSnapshot.child("title_ru").getValue();
                                        } else {
                                            text = "+ " + dataSnapshot.getKey().substring(0, 1).toUpperCase() + dataSnapshot.getKey().substring(1, dataSnapshot.getKey().length());
                                        }
                                    }
                                    quality.setText(text);
                                    quality.setTextColor(Color.WHITE);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                        // Only an empty comment hides the comment view; any other text is shown as
                        // is.
                        if (String.valueOf(rate.comment).length() == 0) {
                            comment.setVisibility(View.GONE);
                        } else {
                            comment.setText(String.valueOf(rate.comment));
                        }
                        avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the sender's profile, passing fragment 1 and the sender's
                                // uid as extras.
                                startActivity(new Intent(App.context, UserProfile.class)
                                        .putExtra("fragment", 1)
                                        .putExtra("uid", rate.sender));
                            }
                        });

                        avatar.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                final ImageView photo = new ImageView(App.context);
                                photo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                // The dialog image starts from whatever the card already shows and
                                // is then replaced by the full avatar. The dialog appears only
                                // once that URL arrives, so a failed lookup opens nothing.
                                photo.setImageDrawable(avatar.getDrawable());
                                App.avatarsStorage.child(rate.sender + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        Glide.with(App.context).load(uri).diskCacheStrategy(DiskCacheStrategy.ALL).into(photo);
                                        new AlertDialog.Builder(App.activity).setView(photo).show();
                                    }
                                });
                                return true;
                            }
                        });

                        // Listens to the whole users node just to read the sender's name. Any
                        // change anywhere under users fires it again.
                        cardListeners.listen(App.usersReference, new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                name.setText(String.valueOf(dataSnapshot.child(rate.sender).child("name").getValue()));
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                        // Cards load the sender's picture from thumbsStorage, while the long-press
                        // dialog uses avatarsStorage.
                        App.thumbsStorage.child(rate.sender + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                Glide.with(App.context).load(uri).diskCacheStrategy(DiskCacheStrategy.ALL).into(avatar);
                            }
                        });
                        updates.add(card);
                    }
                }
                // Newest rates first
                for (int i = updates.size() - 1; i >= 0; i--) {
                    // Walking backwards puts the newest rate directly under the ad card. With
                    // rates a, b, c delivered in that order, the page reads: ad, c, b, a, history.
                    profileContainer.addView(updates.get(i));
                }
                // Like adCard, the history card was detached by removeAllViews and is added again
                // last on every build.
                profileContainer.addView(historyCard);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        return profileView;
    }

    @Override
    public void onDestroyView() {
        // Clearing both sets stops callbacks from reaching views that are being destroyed. The
        // next onCreateView registers fresh listeners.
        listeners.removeAll();
        cardListeners.removeAll();
        super.onDestroyView();
    }
}
