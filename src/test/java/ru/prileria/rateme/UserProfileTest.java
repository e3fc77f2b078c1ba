/*
 * Drives UserProfile through whole scenarios. Each test signs up Bob and then Ann through the
 * shared sign-up flow, leaving Ann signed in. It opens Bob's profile on one page, acts on its
 * views, and checks both the screen and what the back end holds through read. The tests pair page
 * 0 with Dialog, 1 with User and 2 with Qualities. Some tests then log in as Bob to see the other
 * side.
 */
package ru.prileria.rateme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.prileria.rateme.fragments.user.Dialog;
import ru.prileria.rateme.fragments.user.Qualities;
import ru.prileria.rateme.fragments.user.User;
import ru.prileria.rateme.references.Rate;

/**
 * Extending Screens makes every test start signed out. Accounts made earlier in the process stay
 * in the back end, so each test uses fresh emails.
 */
public class UserProfileTest extends Screens {

    @Test
    public void anotherUsersProfileShowsDataFeedAndSubscribes() throws Exception {
        // bobThenAnn leaves Ann signed in, so uid() in the second initializer yields Ann's id;
        // swapping the two would break this.
        String bob = bobThenAnn(newEmail()), ann = uid();
        DatabaseReference feed = db("users/" + bob + "/feed");
        // Feed entries are keyed 1 and 2, and the page is expected to list entry 2 first as the
        // newest and entry 1 below it.
        feed.child("1/likes").setValue(3);
        feed.child("1/dislikes").setValue(1);
        feed.child("2/likes").setValue(0);
        feed.child("2/dislikes").setValue(2);
        // Only post 2 gets an image in storage, so later only the newest post's photo loads while
        // the older one stays empty.
        FirebaseStorage.getInstance().getReference().child("posts/" + bob + "/2.jpg").putBytes(Files.readAllBytes(Paths.get("src/main/res/drawable/send.png")));

        // The listener count before a profile is opened and destroyed must equal the count after,
        // proving destroy detaches everything the screen registered.
        int attached = listeners();
        ActivityController<UserProfile> closed = Robolectric.buildActivity(UserProfile.class, intent(bob, 1)).setup();
        idle();
        closed.destroy();
        assertEquals("a closed profile keeps no listeners", attached, listeners());
        UserProfile screen = open(bob, 1);
        View page = page(screen, User.class);
        assertEquals("Bob Stone", text(page, R.id.user_name));
        assertEquals("Spain, Madrid", text(page, R.id.location));
        // At this point nobody has rated Bob. Ann has opened his profile twice, the destroyed
        // screen and this one, and views reads 2.
        assertEquals("0", text(page, R.id.rates));
        assertEquals("2", text(page, R.id.views));
        assertDrawn(R.mipmap.default_user, (ImageView) page.findViewById(R.id.main_photo));

        ViewGroup posts = page.findViewById(R.id.photoFeed);
        assertEquals(2, posts.getChildCount());
        View newest = posts.getChildAt(0), older = posts.getChildAt(1);
        assertDrawn(R.mipmap.default_user, (ImageView) older.findViewById(R.id.avatar));
        assertEquals("Bob Stone", text(older, R.id.author));
        assertEquals("0", text(newest, R.id.likes));
        assertEquals("2", text(newest, R.id.dislikes));
        // With 0 likes and 2 dislikes both lines get weight 1.
        assertWeights(newest, 1, 1);
        assertEquals("3", text(older, R.id.likes));
        assertEquals("1", text(older, R.id.dislikes));
        // Each line's weight is the other side's share in percent: 3 likes and 1 dislike give 25
        // and 75, and after another like 4 and 1 give 20 and 80.
        assertWeights(older, 25, 75);
        ImageView photo = newest.findViewById(R.id.postPhoto);
        // The loop polls up to 80 times at 25 ms each, about two seconds, idling each round so
        // Glide's result reaches the view.
        for (int i = 0; i < 80 && photo.getDrawable() == null; i++) { // Glide decodes off the main thread
            Thread.sleep(25);
            idle();
        }
        assertTrue(photo.getDrawable() != null);
        assertNull(((ImageView) older.findViewById(R.id.postPhoto)).getDrawable());

        // Tapping the likes count of the older post, key 1, raises the stored value from 3 to 4,
        // and the count and weights redraw.
        older.findViewById(R.id.likes).performClick();
        idle();
        assertEquals(4L, read("users/" + bob + "/feed/1/likes"));
        assertEquals("4", text(older, R.id.likes));
        assertWeights(older, 20, 80);

        ImageView subscribe = page.findViewById(R.id.subscribe);
        subscribe.performClick();
        idle();
        // A subscription is stored as an empty string in two places, Bob's subscribers and Ann's
        // favorites. The second tap removes both, so read then gives null.
        assertEquals("", read("users/" + bob + "/subscribers/" + ann));
        assertEquals("", read("users/" + ann + "/favorites/" + bob));
        assertDrawn(R.drawable.subscribed, subscribe);
        subscribe.performClick();
        idle();
        assertNull(read("users/" + bob + "/subscribers/" + ann));
        assertNull(read("users/" + ann + "/favorites/" + bob));
        assertDrawn(R.drawable.subscribe, subscribe);

        // No idle follows the tap, so the back handler must finish the screen synchronously for
        // isFinishing to hold.
        page.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ratingAQualityCountsPointsRatesAndNotifies() {
        // Bob's email is kept so the test can log in as Bob at the end and see the rates he
        // received.
        String bobEmail = newEmail();
        String bob = bobThenAnn(bobEmail), ann = uid();

        View page = page(open(bob, 2), Qualities.class);
        // Two getParent calls climb from the Kindness label to the row that holds the bar and
        // points; changing the row's nesting depth breaks this lookup.
        View row = (View) find(page, "Kindness").getParent().getParent();
        RoundCornerProgressBar bar = row.findViewById(R.id.line);
        // Before any rating the points view is empty rather than 0.
        assertEquals("", text(row, R.id.points));
        row.performClick();
        idle();
        View box = dialog().findViewById(R.id.dialog_container);
        assertEquals(Color.parseColor("#4CAF50"), ((ColorDrawable) box.getBackground()).getColor());
        type(box, R.id.comment, "Kind soul");
        // A +1 stores the points and bumps Bob's rates count. It also writes a rate record and a
        // notification made of the sender's full name, a dash and the comment.
        tap(box, "+1");
        assertEquals(1L, read("users/" + bob + "/skills/kindness/points"));
        assertEquals(1L, read("users/" + bob + "/rates"));
        assertRate(bob, "Kind soul", 1, ann);
        assertEquals("Ann Lee - Kind soul", read("notifications/" + bob));
        assertEquals("1", text(row, R.id.points));
        // One point puts the bar at progress 0.01.
        assertEquals(0.01f, bar.getProgress(), 1e-6f);
        assertFalse(dialog().isShowing());

        row.performClick();
        idle();
        // Unrating after a +1 writes -1. Points drop back to 0, yet rates counts again and reaches
        // 2. The stored rate has an empty comment, and the notification reads "Ann Lee rated you".
        tap(dialog().findViewById(R.id.dialog_container), "Unrate");
        assertEquals(0L, read("users/" + bob + "/skills/kindness/points"));
        assertEquals(2L, read("users/" + bob + "/rates"));
        assertRate(bob, "", -1, ann);
        assertEquals("Ann Lee rated you", read("notifications/" + bob));

        // Bob's main screen lists received rates newest first, the unrate before the +1. Only the
        // rate with a comment shows a shown comment view.
        View profile = logIn(bobEmail).getWindow().getDecorView();
        assertEquals(list("- Kindness", "+ Kindness"), shown(profile, R.id.quality));
        assertEquals(list("Kind soul"), shown(profile, R.id.comment));
        assertEquals(list("Ann Lee", "Ann Lee"), shown(profile, R.id.name));
    }

    @Test
    public void chatSendsToBothCopiesAndReceiverReadsThem() {
        String bobEmail = newEmail();
        String bob = bobThenAnn(bobEmail), ann = uid();

        View chat = page(open(bob, 0), Dialog.class);
        send(chat, "hello");
        assertEquals("", text(chat, R.id.message));
        // Each message is stored twice, under Bob's dialogs keyed by Ann and under Ann's keyed by
        // Bob; only() asserts each holds exactly one child.
        DataSnapshot theirs = only("users/" + bob + "/dialogs/" + ann);
        DataSnapshot mine = only("users/" + ann + "/dialogs/" + bob);
        // The receiver's copy holds sender read and receiver new, while the sender's copy holds
        // the opposite; both turn read once Bob opens the chat.
        assertMessage(theirs, ann, "read", "new");
        assertMessage(mine, ann, "new", "read");
        // The expected time is formatted from the stored messageTime with the dd.MM.yyyy HH:mm
        // pattern that the chat shows.
        String time = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date((Long) mine.child("messageTime").getValue()));
        // Ann sees her own message with the avatar on the right, and Bob later sees it on the
        // left.
        assertShown(chat, time, RelativeLayout.ALIGN_PARENT_RIGHT);
        chat.findViewById(R.id.subscribe).performClick();
        idle();
        assertEquals("subscribes from the chat too", "", read("users/" + bob + "/subscribers/" + ann));

        // mailCount shows 1 for the single unread message.
        assertEquals("1", text(logIn(bobEmail).getWindow().getDecorView(), R.id.mailCount));
        // Logged in as Bob, open(ann, 0) opens the same conversation from his side.
        UserProfile bobsChat = open(ann, 0);
        assertShown(page(bobsChat, Dialog.class), time, RelativeLayout.ALIGN_PARENT_LEFT);
        assertEquals("read", only("users/" + bob + "/dialogs/" + ann).child("receiverStatus").getValue());
        assertEquals("read", only("users/" + ann + "/dialogs/" + bob).child("senderStatus").getValue());
        List<Notification> posted = shadowOf((NotificationManager) bobsChat.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("New messages", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // As Bob, open(bob, 0) is a chat with himself: both copies land on one path, which
        // therefore holds exactly one child.
        View notes = page(open(bob, 0), Dialog.class);
        send(notes, "note to self");
        assertEquals("read", only("users/" + bob + "/dialogs/" + bob).child("senderStatus").getValue());
        // Five more messages make the list tall enough to scroll.
        for (int i = 0; i < 5; i++) {
            send(notes, "more");
        }
        ScrollView scroller = notes.findViewById(R.id.dialog_scroller);
        // Each round scrolls to the top, relays out and runs 100 ms of looper time, so the check
        // catches a relayout jumping back to the bottom.
        for (int i = 0; i < 2; i++) { // the first layout shows the newest message, later ones keep the reader's place
            scroller.scrollTo(0, 0);
            scroller.requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(0, scroller.getScrollY());
    }

    /** Signs up Bob, the user shown, then Ann, who stays signed in; returns Bob's uid. */
    private static String bobThenAnn(String bobEmail) {
        // Sign-up leaves the new user signed in, so uid() here is Bob's. Signing out follows, so
        // Ann's sign-up starts from a signed-out app.
        signUp(bobEmail, "Bob", "Stone", "Spain", "Madrid");
        String bob = uid();
        FirebaseAuth.getInstance().signOut();
        signUp(newEmail(), "Ann", "Lee", "Peru", "Lima");
        return bob;
    }

    private static void send(View chat, String text) {
        type(chat, R.id.message, text);
        chat.findViewById(R.id.send).performClick();
        idle();
    }

    private static void assertMessage(DataSnapshot message, String sender, String senderStatus, String receiverStatus) {
        assertEquals("hello", message.child("messageText").getValue());
        assertEquals(sender, message.child("sender").getValue());
        assertEquals(senderStatus, message.child("senderStatus").getValue());
        assertEquals(receiverStatus, message.child("receiverStatus").getValue());
    }

    private static void assertShown(View chat, String time, int avatarSide) {
        assertEquals(list("hello"), shown(chat, R.id.message_text));
        assertEquals(list(time), shown(chat, R.id.message_time));
        // The avatar checked is the one in the first message row, child 0 of dialog_container.
        ImageView avatar = ((ViewGroup) chat.findViewById(R.id.dialog_container)).getChildAt(0).findViewById(R.id.avatar);
        assertDrawn(R.mipmap.default_user, avatar);
        // getRule returns 0 when the rule is not set, so a non-zero value proves which side the
        // avatar sits on.
        assertTrue(((RelativeLayout.LayoutParams) avatar.getLayoutParams()).getRule(avatarSide) != 0);
    }

    private static void assertRate(String receiver, String comment, int points, String sender) {
        DataSnapshot rates = read(db("rates/" + receiver));
        Rate rate = null;
        // Keeps the last child read, the last rate in key order.
        for (DataSnapshot each : rates.getChildren()) {
            rate = each.getValue(Rate.class);
        }
        assertEquals(comment, rate.comment);
        assertEquals("kindness", rate.quality);
        assertEquals(points, rate.points);
        assertEquals(sender, rate.sender);
    }

    private static void assertWeights(View post, float likes, float dislikes) {
        assertEquals(likes, ((LinearLayout.LayoutParams) post.findViewById(R.id.likesLine).getLayoutParams()).weight, 1e-3f);
        assertEquals(dislikes, ((LinearLayout.LayoutParams) post.findViewById(R.id.dislikesLine).getLayoutParams()).weight, 1e-3f);
    }

    private static void assertDrawn(int resource, ImageView view) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so the check does
        // not depend on pixels.
        assertEquals(resource, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static Intent intent(String uid, int page) {
        // The uid and fragment extras name the profile's user and its starting page.
        return new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("uid", uid).putExtra("fragment", page);
    }

    private static UserProfile open(String uid, int page) {
        UserProfile screen = Robolectric.buildActivity(UserProfile.class, intent(uid, page)).setup().get();
        idle();
        return screen;
    }

    private static View page(UserProfile screen, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the type; a fragment without a view yields
        // null.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The one child at path, which must have exactly one. */
    private static DataSnapshot only(String path) {
        DataSnapshot parent = read(db(path));
        // Fails unless the path holds exactly one child.
        assertEquals(1, parent.getChildrenCount());
        return parent.getChildren().iterator().next();
    }
}
