/*
 * Shows a chat with one other user and lets the current user follow that user; the other user's id
 * comes from the host activity's "uid" extra. On every change, the message list is rebuilt from
 * the last 100 entries of the current user's own copy of the dialog. Sending writes one copy under
 * the recipient and, unless users message themselves, a second copy under the sender with the same
 * push key. Reading an incoming message marks both copies read and posts a notification. A scroll
 * listener records whether the view sits at the bottom, which decides whether finished avatar
 * loads scroll it down.
 */
package ru.prileria.rateme.fragments.user;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

import ru.prileria.rateme.App;
import ru.prileria.rateme.R;
import ru.prileria.rateme.references.Message;
import ru.prileria.rateme.util.Listeners;
import ru.prileria.rateme.util.Storage;

public class Dialog extends Fragment {
    /**
     * Id of the other user in the dialog; every database path below is built from it and the
     * stored UID value.
     */
    private String uid;
    /**
     * Set to true by the favorites listener when uid appears among the current user's favorites;
     * the follow icon's click handler reads it to choose between adding and removing.
     */
    private boolean subscribed = false;
    private ImageView subscribe;
    /**
     * Written only by the scroll listener: true when the scroll position has reached the bottom of
     * the content, false otherwise.
     */
    private boolean isScroll = false;
    private ScrollView dialogScroller;
    private LinearLayout dialogContainer;
    /**
     * Kept so the message listener, which runs after onCreateView has returned, can inflate
     * message rows.
     */
    private LayoutInflater inflater;
    private final Listeners listeners = new Listeners();

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_dialog, container, false);

        this.inflater = inflater;
        // The "uid" extra must be present, since later callbacks call equals on it directly.
        uid = getActivity().getIntent().getStringExtra("uid");

        ImageView back = v.findViewById(R.id.back);
        ImageView send = v.findViewById(R.id.send);
        subscribe = v.findViewById(R.id.subscribe);
        final EditText message = v.findViewById(R.id.message);

        // Back button
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Watches the current user's favorites; a child keyed by uid switches the icon and sets
        // the flag. It only ever sets the flag to true, so unfollowing relies on the click handler
        // below to reset it.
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
        // Follow and unfollow each touch two mirrored nodes: the partner's subscribers entry keyed
        // by the current user, and the current user's favorites entry keyed by the partner. An
        // empty string is the stored value, and setValue(null) deletes the node.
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
                    // The flag is not set here; the favorites listener sets it once the new
                    // favorites child arrives.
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
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both copies share one key, so reading can mark the sender's copy too.
                String key = App.usersReference.push().getKey();
                // The recipient's copy lives under the partner's dialogs, keyed by the current
                // user; its two status arguments are the reverse of those in the sender's copy
                // below.
                App.usersReference.child(uid)
                        .child("dialogs")
                        .child(Storage.getString("UID", ""))
                        .child(key)
                        .setValue(new Message(String.valueOf(message.getText()), Storage.getString("UID", ""), "read", "new"))
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Clearing waits for the write to finish, so the second copy
                                // below, which is built synchronously in this same click, still
                                // reads the typed text.
                                message.setText("");
                                // Scrolling waits for the next layout pass, removes its own
                                // listener so it fires once, then posts fullScroll. Scrolling at
                                // once would stop short of rows that are not yet measured.
                                dialogScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        dialogScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        dialogScroller.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogScroller.fullScroll(ScrollView.FOCUS_DOWN);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                // When users write to themselves, both paths would be the same node, so only the
                // first write is made; with uid "a" and stored UID "a", only users/a/dialogs/a/key
                // is written.
                if (!uid.equals(Storage.getString("UID", ""))) {
                    App.usersReference.child(Storage.getString("UID", ""))
                            .child("dialogs")
                            .child(uid)
                            .child(key)
                            .setValue(new Message(String.valueOf(message.getText()), Storage.getString("UID", ""), "new", "read"))
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    message.setText("");
                                    dialogScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            dialogScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            dialogScroller.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogScroller.fullScroll(ScrollView.FOCUS_DOWN);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                }
            }
        });

        // Both views must be found before the send handler's callbacks run, since those callbacks
        // use dialogScroller.
        dialogContainer = v.findViewById(R.id.dialog_container);
        dialogScroller = v.findViewById(R.id.dialog_scroller);
        dialogScroller.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (dialogScroller != null) {
                            // At the bottom when the first child's bottom edge is inside the
                            // visible window. With content bottom 2000, height 800 and scrollY
                            // 1200, 2000 <= 2000 gives true; with scrollY 1100 the sum is 1900,
                            // which gives false.
                            if (dialogScroller.getChildAt(0).getBottom() <= (dialogScroller.getHeight() + dialogScroller.getScrollY())) {
                                isScroll = true;
                            } else {
                                isScroll = false;
                            }
                        }
                    }
                });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialogScroller.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                }
            });
        }
        // Reads the current user's copy of this dialog, limited to its last 100 children. Every
        // change redraws the list from scratch, since removeAllViews clears the earlier rows
        // first.
        listeners.listen(App.usersReference.child(Storage.getString("UID", ""))
                .child("dialogs")
                .child(uid)
                .limitToLast(100), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        dialogContainer.removeAllViews();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // Messages whose sender is the partner use the receiver layout, and
                            // all others use the sender layout; every message needs a sender
                            // child, because getValue() on a missing child returns null.
                            View msg = (snapshot.child("sender").getValue().equals(uid)) ? inflater.inflate(R.layout.receiver_message, null) : inflater.inflate(R.layout.sender_message, null);
                            // An incoming message still marked new in receiverStatus is marked
                            // read in this copy and, through senderStatus, in the partner's copy
                            // under the same key. That write changes the watched data, so the
                            // listener fires again and redraws with the new status.
                            if (snapshot.child("sender").getValue().equals(uid) && String.valueOf(snapshot.child("receiverStatus").getValue()).equals("new")) {
                                App.usersReference.child(Storage.getString("UID", ""))
                                        .child("dialogs")
                                        .child(uid)
                                        .child(snapshot.getKey())
                                        .child("receiverStatus")
                                        .setValue("read");
                                if (!uid.equals(Storage.getString("UID", ""))) {
                                    App.usersReference.child(uid)
                                            .child("dialogs")
                                            .child(Storage.getString("UID", ""))
                                            .child(snapshot.getKey())
                                            .child("senderStatus")
                                            .setValue("read");
                                }
                                // Called once for each unread incoming message found in this pass.
                                playSound();
                            }
                            TextView message = msg.findViewById(R.id.message_text);
                            TextView time = msg.findViewById(R.id.message_time);
                            final CircleImageView avatar = msg.findViewById(R.id.avatar);
                            // String.valueOf turns a missing messageText into the text "null".
                            message.setText(String.valueOf(snapshot.child("messageText").getValue()));
                            // messageTime must hold a whole number, which DateFormat reads as
                            // milliseconds since the epoch and prints as day.month.year
                            // hours:minutes.
                            time.setText(DateFormat.format("dd.MM.yyyy HH:mm", (Long.parseLong(String.valueOf(snapshot.child("messageTime").getValue())))));
                            // Avatars are stored as "<sender id>.jpg". The URL lookup is
                            // asynchronous, so the row is added below before its picture arrives.
                            App.avatarsStorage.child(snapshot.child("sender").getValue() + ".jpg")
                                    .getDownloadUrl()
                                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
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
                                    avatar.setImageResource(R.mipmap.default_user);
                                }
                            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    // The scroll to the bottom is requested only while isScroll is
                                    // false.
                                    if (!isScroll) {
                                        dialogScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                dialogScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                dialogScroller.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialogScroller.fullScroll(ScrollView.FOCUS_DOWN);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            });
                            dialogContainer.addView(msg);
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
        // Detaches the database listeners before the views they write to are released.
        listeners.removeAll();
        super.onDestroyView();
    }

    /**
     * Alerts the user by posting a system notification with the default notification sound and a
     * vibration.
     */
    private void playSound() {
        // Skipped while the activity held in App.userActivity is finishing.
        if (!App.userActivity.isFinishing()) {
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.context)
                    .setSmallIcon(R.mipmap.notification)
                    .setLargeIcon(icon)
                    .setContentTitle("RateMe")
                    .setContentText("New messages")
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setSound(notificationSound)
                    .setVibrate(new long[]{0, 300, 0, 300, 0, 300});

            NotificationManager notificationManager = (NotificationManager) App.userActivity.getSystemService(Service.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // The fixed id 0 makes each new alert replace the previous one instead of
                // stacking.
                notificationManager.notify(0, mBuilder.build());
            }
        }
    }
}
