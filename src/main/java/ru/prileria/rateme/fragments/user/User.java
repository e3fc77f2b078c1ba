/*
 * Shows another user's profile, whose id comes from the hosting activity's intent extra "uid", and
 * lets the signed-in user (id read from Storage under "UID") follow or unfollow them. onCreateView
 * binds the views and registers live Firebase listeners through the shared Listeners object for
 * profile fields, follow state and skill points. It also bumps the view counter once and loads the
 * avatar. The feed is read once, and each post's image URL is fetched from storage; when the last
 * fetch completes, fillFeed sorts the posts by id and inflates one post view each, wiring live
 * like and dislike counts. onDestroyView calls removeAll on that Listeners object.
 */
package ru.prileria.rateme.fragments.user;

import android.content.DialogInterface;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.prileria.rateme.App;
import ru.prileria.rateme.R;
import ru.prileria.rateme.model.FeedItem;
import ru.prileria.rateme.util.Listeners;
import ru.prileria.rateme.util.Storage;

public class User extends Fragment {
    /**
     * Filled by asynchronous completion callbacks, one per feed child; fillFeed runs when its size
     * reaches the feed's child count.
     */
    private final ArrayList<FeedItem> posts = new ArrayList<>();
    private CircleImageView mainPhoto;
    private TextView userName, location, rates, views;
    /**
     * Set when the avatar's download URL resolves and null until then; the long-press viewer loads
     * from it.
     */
    private Uri avatarUri;
    private LinearLayout photoFeed;
    /**
     * Kept because fillFeed runs later from an async callback, after onCreateView has returned.
     */
    private LayoutInflater inflater;
    /**
     * Set to true by the favorites listener when the viewed uid is among the current user's
     * favorites; the subscribe click picks its branch from it.
     */
    private boolean subscribed = false;
    private ImageView subscribe;
    private String uid;
    /**
     * Holds the persistent listeners so that onDestroyView can detach them; single-value reads are
     * not registered here.
     */
    private final Listeners listeners = new Listeners();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_user, container, false);
        this.inflater = inflater;

        // Every database and storage path below is built from this uid, so it must be read before
        // any listener is attached.
        uid = getActivity().getIntent().getStringExtra("uid");

        mainPhoto = rootView.findViewById(R.id.main_photo);
        userName = rootView.findViewById(R.id.user_name);
        location = rootView.findViewById(R.id.location);
        rates = rootView.findViewById(R.id.rates);
        views = rootView.findViewById(R.id.views);
        photoFeed = rootView.findViewById(R.id.photoFeed);
        ImageView back = rootView.findViewById(R.id.back);
        subscribe = rootView.findViewById(R.id.subscribe);

        mainPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The dialog image first shows the drawable already in mainPhoto, so something
                // appears at once, and Glide then replaces it from avatarUri.
                ImageView photo = new ImageView(App.context);
                photo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                photo.setImageDrawable(mainPhoto.getDrawable());

                Glide.with(App.context)
                        .load(avatarUri)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(photo);

                new AlertDialog.Builder(App.userActivity) //устанавливаем окно
                        .setView(photo)
                        .show()
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        App.hideNavigation(App.window);
                    }
                });

                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Watches the current user's favorites node. A child key equal to uid switches the icon
        // and sets the flag; this listener only ever sets it to true, and setting it back to false
        // is left to the click handler.
        listeners.listen(App.usersReference.child(Storage.getString("UID", "")).child("favorites"), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren())
                if (ds.getKey().equals(uid)) {
                    subscribe.setImageResource(R.drawable.subscribed);
                    subscribed = true;
                    break;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Following writes two mirrored entries, subscribers/<current UID> under the viewed user
        // and favorites/<uid> under the current user, both as empty strings. Unfollowing writes
        // null to the same paths, which deletes them in Firebase.
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this branch the flag is not set here; it becomes true when the favorites
                // listener sees the new child produced by the write below.
                if (!subscribed) {
                    App.usersReference.child(uid).child("subscribers").child(Storage.getString("UID", "")).setValue("");
                    App.usersReference.child(Storage.getString("UID", "")).child("favorites").child(uid).setValue("");

                    subscribe.setImageResource(R.drawable.subscribed);

                } else {
                    App.usersReference.child(uid).child("subscribers").child(Storage.getString("UID", "")).setValue(null);
                    App.usersReference.child(Storage.getString("UID", "")).child("favorites").child(uid).setValue(null);

                    subscribe.setImageResource(R.drawable.subscribe);
                    subscribed = false;
                }
            }
        });

        // The value is read once and the incremented value written back, so the counter is bumped
        // once per view creation. For example, a stored 41 becomes 42. A missing node turns into
        // the text "null", and Integer.valueOf then throws.
        App.usersReference.child(uid).child("views").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Integer views = Integer.valueOf(String.valueOf(dataSnapshot.getValue()));
                views++;

                App.usersReference.child(uid).child("views").setValue(views);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Live profile fields. The location is joined as "country, city", and a missing child is
        // shown as "null" because of String.valueOf.
        listeners.listen(App.usersReference.child(uid), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                userName.setText(String.valueOf(dataSnapshot.child("name").getValue()));
                location.setText(String.valueOf(dataSnapshot.child("country").getValue()) + ", " + String.valueOf(dataSnapshot.child("city").getValue()));
                rates.setText(String.valueOf(dataSnapshot.child("rates").getValue()));
                views.setText(String.valueOf(dataSnapshot.child("views").getValue()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // A one-element array lets the anonymous listener change a value captured from this
        // method. The sum is rebuilt from zero on every change; for example, skills with points 10
        // and 5 give 15.
        final int[] rankPoints = {0};

        listeners.listen(App.usersReference.child(uid).child("skills"), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                rankPoints[0] = 0;
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    rankPoints[0] += Integer.valueOf(String.valueOf(ds.child("points").getValue()));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // The avatar is stored at avatars/<uid>.jpg. On success the URI is kept for the long-press
        // viewer and loaded into mainPhoto; on failure the layout's own image stays.
        App.avatarsStorage.child(uid + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                avatarUri = uri;
                Glide.with(App.context)
                        .load(avatarUri)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(mainPhoto);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });

        // The feed is read once. Each child key is a numeric post id, and posts is cleared first
        // so that repeated data does not add duplicates.
        App.usersReference.child(uid).child("feed").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                posts.clear();
                for (final DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    final FeedItem feedItem = new FeedItem();

                    // Each post image is at <uid>/<key>.jpg in posts storage. The complete
                    // listener runs after success or failure, so a post without an image is still
                    // added, just without a photo, and the count can still reach the total.
                    App.postsStorage.child(uid).child(postSnapshot.getKey() + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            feedItem.setPhoto(uri);
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            // The key is parsed as an Integer, so a non-numeric key throws here.
                            feedItem.setId(Integer.valueOf(postSnapshot.getKey()));
                            feedItem.setLikes(postSnapshot.child("likes").getValue());
                            feedItem.setDislikes(postSnapshot.child("dislikes").getValue());
                            posts.add(feedItem);

                            // Only the last completion triggers fillFeed. For example, with 3
                            // posts the third completion makes the size 3. An empty feed produces
                            // no completions, so fillFeed is not called.
                            if (posts.size() == dataSnapshot.getChildrenCount()) {
                                fillFeed();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        listeners.removeAll();
        super.onDestroyView();
    }

    private void fillFeed() {
        // Sorted by ascending id and then walked from the end, so the highest id is added first
        // and appears at the top. For example, ids 1, 5 and 3 sort to 1, 3, 5, and views are added
        // as 5, 3, 1.
        Collections.sort(posts, new FeedComparator());

        // Clears any previously inflated posts before rebuilding the list.
        photoFeed.removeAllViews();

        for (int i = posts.size() - 1; i >= 0; i--) {
            final int id = posts.get(i).getId();

            View postView = inflater.inflate(R.layout.post, null);
            final ImageView postPhoto = postView.findViewById(R.id.postPhoto);
            final TextView likes = postView.findViewById(R.id.likes);
            final TextView dislikes = postView.findViewById(R.id.dislikes);
            final ImageView likesLine = postView.findViewById(R.id.likesLine);
            final ImageView dislikesLine = postView.findViewById(R.id.dislikesLine);
            final CircleImageView avatar = postView.findViewById(R.id.avatar);
            final TextView author = postView.findViewById(R.id.author);

            // Each post registers its own listener on the same user node to fill in the author
            // name. These listeners accumulate in the Listeners object until onDestroyView.
            listeners.listen(App.usersReference.child(uid), new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    ru.prileria.rateme.references.User user = dataSnapshot.getValue(ru.prileria.rateme.references.User.class);
                    if (user != null) {
                        author.setText(String.valueOf(user.name));
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            App.avatarsStorage.child(uid + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Glide.with(App.context)
                            .load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(avatar);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Fall back to the default avatar
                    avatar.setImageResource(R.mipmap.default_user);
                }
            });

            // The photo is null when the URL fetch failed.
            Glide.with(App.context)
                    .load(posts.get(i).getPhoto())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(postPhoto);

            // Live counts for this post. The text is parsed back into ints for refreshLine, so a
            // missing child, shown as "null", makes parseInt throw.
            listeners.listen(App.usersReference.child(uid).child("feed").child(String.valueOf(id)), new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    likes.setText(String.valueOf(dataSnapshot.child("likes").getValue()));
                    dislikes.setText(String.valueOf(dataSnapshot.child("dislikes").getValue()));

                    refreshLine(Integer.parseInt(String.valueOf(likes.getText())), Integer.parseInt(String.valueOf(dislikes.getText())), likesLine, dislikesLine);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            likes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the displayed count plus one; for example, showing 7 writes 8. The
                    // live listener above then refreshes both the text and the bars.
                    App.usersReference.child(uid).child("feed").child(String.valueOf(id)).child("likes").setValue(Integer.parseInt(String.valueOf(likes.getText())) + 1);
                }
            });

            dislikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as likes: the displayed dislike count plus one is written, and the
                    // post's listener redraws it.
                    App.usersReference.child(uid).child("feed").child(String.valueOf(id)).child("dislikes").setValue(Integer.parseInt(String.valueOf(dislikes.getText())) + 1);
                }
            });

            photoFeed.addView(postView);
        }
    }

    /**
     * Sets the two bars as 16-pixel-high LinearLayout children whose weights split the row between
     * likes and dislikes.
     */
    private void refreshLine(int likesNumber, int dislikesNumber, ImageView likesLine, ImageView dislikesLine) {
        float percentPerVote, likesWeight, dislikesWeight;

        // Float division by a zero total gives Infinity rather than throwing. That value is only
        // used when both counts are non-zero. Example: 3 likes and 1 dislike give
        // percentPerVote = 25, likesWeight = 75 and dislikesWeight = 25.
        percentPerVote = 100f / (likesNumber + dislikesNumber);

        if (likesNumber != 0 && dislikesNumber != 0) {
            dislikesWeight = percentPerVote * dislikesNumber;
            likesWeight = likesNumber * percentPerVote;
        } else {
            // When either count is zero, both weights are 1, so the two bars take equal halves.
            dislikesWeight = likesWeight = 1f;
        }

        // Each line takes the other count's share as its layout weight
        LinearLayout.LayoutParams likesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 16, dislikesWeight);
        LinearLayout.LayoutParams dislikesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 16, likesWeight);
        likesLine.setLayoutParams(likesParams);
        dislikesLine.setLayoutParams(dislikesParams);
    }

    /**
     * Orders feed items by ascending id and returns 0 for equal ids. Comparing the ids directly,
     * rather than subtracting them, cannot overflow.
     */
    class FeedComparator implements Comparator<FeedItem> {
        @Override
        public int compare(FeedItem o1, FeedItem o2) {
            if (o1.getId() > o2.getId())
                return 1;
            else
            if (o1.getId() < o2.getId())
                return -1;
            return 0;
        }
    }
}
