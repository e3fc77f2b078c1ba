/*
 * Shows the rates stored under the current user's UID as a list of cards, newest first, with an ad
 * card inserted after groups of cards. One long-lived query on the rates node rebuilds the whole
 * list whenever it fires. Each build hangs per-card listeners on the skills and users nodes and
 * loads a thumbnail for the sender. Listeners created for a build are removed when the next build
 * starts, and both listener sets are removed in onDestroy. Storage.init must run before the UID is
 * read from Storage.
 */
package ru.prileria.rateme;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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

import ru.prileria.rateme.references.Rate;
import ru.prileria.rateme.util.Listeners;
import ru.prileria.rateme.util.Storage;

public class History extends AppCompatActivity {

    /**
     * Parent of every rate card and ad card; it is emptied at the start of each rebuild.
     */
    private LinearLayout historyContainer;
    // The list's own listener lives as long as the screen; the cards' ones as long as one build.
    private final Listeners listeners = new Listeners(), cardListeners = new Listeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // Must come before the Storage.getString call below, which reads the saved UID that the
        // query is keyed on.
        Storage.init(getApplicationContext());

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        historyContainer = findViewById(R.id.history_container);

        final LayoutInflater inflater = getLayoutInflater();

        // The query keeps only the 50 entries that sort last. The listener stays attached while
        // the screen lives and runs again on every change, so each run rebuilds the list from
        // scratch.
        listeners.listen(App.ratesReference.child(Storage.getString("UID", "")).limitToLast(50), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot lastRatesSnapshot) {
                // Clearing the old views and the previous build's card listeners first keeps a
                // rebuild from leaving duplicate cards or stale listeners behind.
                historyContainer.removeAllViews();
                cardListeners.removeAll();
                final ArrayList<View> lastRatesViews = new ArrayList<>();
                for (DataSnapshot snapshotEntry : lastRatesSnapshot.getChildren()) {
                    // Children that cannot be mapped to a Rate give null and are skipped, so they
                    // get neither a card nor an index in the list.
                    final Rate rate = snapshotEntry.getValue(Rate.class);
                    if (rate != null) {
                        final View rateView = inflater.inflate(R.layout.last_rate_card, null);

                        final CircleImageView rateAvatar = rateView.findViewById(R.id.rate_avatar);
                        final TextView name = rateView.findViewById(R.id.name);
                        final TextView comment = rateView.findViewById(R.id.comment);
                        final TextView quality = rateView.findViewById(R.id.quality);

                        // Without a quality key the chip keeps its layout defaults and no skills
                        // listener is attached.
                        if (rate.quality != null) {
                            cardListeners.listen(App.skillsReference.child(rate.quality), new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot qualitySnapshot) {
                                    // Only points of -1 or 1 set a label and background; any other
                                    // value leaves the chip with empty text.
                                    String qualityName = "";
                                    if (rate.points == -1) {
                                        quality.setBackgroundResource(R.drawable.black_round_corners);
                                        // In a Russian locale the label comes from title_ru;
                                        // otherwise the skill key is capitalised, so a key
                                        // "kindness" shows as "- Kindness".
                                        qualityName = (Locale.getDefault().getLanguage().equals("ru")) ?
                                                "- " + qualitySnapshot.child("title_ru").getValue() :
                                                "- " + qualitySnapshot.getKey().substring(0, 1).toUpperCase() + qualitySnapshot.getKey().substring(1, qualitySnapshot.getKey().length());
                                    }
                                    if (rate.points == 1) {
                                        // The cast expects round_corners to inflate to a
                                        // StateListDrawable, and line_color must be a colour
                                        // string that Color.parseColor accepts, such as "#RRGGBB",
                                        // or these calls throw.
                                        quality.setBackgroundResource(R.drawable.round_corners);
                                        ((StateListDrawable) quality.getBackground()).setColorFilter(Color.parseColor(
                                                String.valueOf(qualitySnapshot.child("line_color").getValue())
                                        ), PorterDuff.Mode.MULTIPLY);
                                        qualityName = (Locale.getDefault().getLanguage().equals("ru")) ?
                                                "+ " + qualitySnapshot.child("title_ru").getValue() :
                                                "+ " + qualitySnapshot.getKey().substring(0, 1).toUpperCase() + qualitySnapshot.getKey().substring(1, qualitySnapshot.getKey().length());
                                    }
                                    quality.setText(qualityName);
                                    quality.setTextColor(Color.WHITE);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        }
                        // An empty comment hides the text view entirely, so the card takes no
                        // space for it.
                        if (String.valueOf(rate.comment).length() == 0) {
                            comment.setVisibility(View.GONE);
                        } else {
                            comment.setText(String.valueOf(rate.comment));
                        }
                        rateAvatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the sender's profile; the extra "fragment" is 1 and "uid"
                                // carries the sender's id.
                                startActivity(
                                        new Intent(App.context, UserProfile.class).putExtra("fragment", 1).putExtra("uid", rate.sender)
                                );
                            }
                        });
                        rateAvatar.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The dialog first shows the thumbnail already on the card. Glide
                                // then swaps in the full avatar from avatarsStorage once the
                                // download URL resolves.
                                final ImageView photoDialog = new ImageView(getApplicationContext());
                                photoDialog.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                ));
                                photoDialog.setImageDrawable(rateAvatar.getDrawable());
                                App.avatarsStorage.child(rate.sender + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        Glide
                                                .with(getApplicationContext())
                                                .load(uri)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(photoDialog);
                                        // The dialog opens only after the URL lookup succeeds; on
                                        // failure the long press shows nothing, though it still
                                        // returns true to consume the event.
                                        new AlertDialog.Builder(History.this)
                                                .setView(photoDialog)
                                                .show();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                    }
                                });
                                return true;
                            }
                        });
                        // This listens on the whole users node but reads only the sender's name.
                        // Any change to any user runs it again for every card of this build.
                        cardListeners.listen(App.usersReference, new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot userSnapshot) {
                                name.setText(String.valueOf(userSnapshot.child(rate.sender).child("name").getValue()));
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                        // No failure handler here, so when the thumbnail URL cannot be resolved
                        // the avatar keeps whatever the layout gives it.
                        App.thumbsStorage.child(rate.sender + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                Glide
                                        .with(getApplicationContext())
                                        .load(uri)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(rateAvatar);
                            }
                        });
                        // Cards are collected in snapshot order, oldest first, so the loop below
                        // can add them in reverse.
                        lastRatesViews.add(rateView);
                    }
                }
                // Newest rates first; an ad card follows every tenth card
                for (int i = lastRatesViews.size() - 1; i >= 0; i--) {
                    historyContainer.addView(lastRatesViews.get(i));
                    // The ad test uses the card's index in snapshot order, not its place on
                    // screen. With 25 cards, indices 20, 10 and 0 are followed by an ad: after the
                    // 5th, 15th and 25th card shown. The last card always gets one, and an empty
                    // list gets none.
                    if (i % 10 == 0) {
                        View containerLayout = inflater.inflate(R.layout.ad_card, null);
                        LinearLayout adContainer = containerLayout.findViewById(R.id.ad_container);
                        AdView mAdView = new AdView(History.this);
                        mAdView.setAdUnitId(getString(R.string.adUnitId));
                        // FLUID lets the ad take the width of its container instead of a fixed
                        // banner size.
                        mAdView.setAdSize(AdSize.FLUID);
                        mAdView.loadAd(new AdRequest.Builder().build());
                        adContainer.addView(mAdView);
                        historyContainer.addView(containerLayout);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        App.hideNavigation(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Both sets are removed here; otherwise the rates listener and the current build's card
        // listeners would keep firing after the screen is gone.
        listeners.removeAll();
        cardListeners.removeAll();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves the same as the on-screen back button.
        finish();
    }
}
