/*
 * Robolectric tests of the signed-in screens, run against data that other users create through the
 * real screens. people builds that data once per run: user A, then visitors B and C, who each rate
 * A's qualities, subscribe and send chat messages through UserProfile. The tests then log in as A
 * and check what Profile, Qualities, Search, Subscribers, Dialogs and History show. Several count
 * attached listeners before and after a rebuild to check that replaced views drop their listeners.
 * A test that changes the shared data puts it back, because others read it.
 */
package ru.prileria.rateme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import ru.prileria.rateme.fragments.Profile;
import ru.prileria.rateme.fragments.Qualities;
import ru.prileria.rateme.fragments.Search;
import ru.prileria.rateme.fragments.Settings;
import ru.prileria.rateme.references.Message;
import ru.prileria.rateme.util.Storage;

/** MainActivity's pages and the History, Subscribers and Dialogs screens, with data made by other users through the app. */
public class MainScreensTest extends Screens {
    /** Made once per run: A is rated, written to and subscribed to by B and C through UserProfile. */
    private static String emailA, uidA, uidB, uidC, nameA, nameB, nameC;

    private static void people() {
        // The static fields live for the whole run, so whichever test calls people first builds
        // the data and every later call returns here; each test therefore calls it first.
        if (uidA != null) {
            return;
        }
        // A random five-letter tag from a to z keeps this run's surnames apart from users left by
        // other runs, so searches and filters see only B and C.
        String tag = "";
        for (Random random = new Random(); tag.length() < 5; ) {
            tag += (char) ('a' + random.nextInt(26));
        }
        emailA = newEmail();
        signUp(emailA, "Anna", "Rated" + tag, "Russia", "Moscow");
        uidA = uid();
        nameA = "Anna Rated" + tag;
        // B makes four rates (Kindness, Humor unrated, Kindness, Honesty) and C makes two
        // (Kindness, Honesty), six in all. C's surname is B's plus "a", so B's full name matches
        // both, while one more "a" matches only C.
        uidB = visitor("Petrov" + tag, new String[]{"Hello", "See you"},
                "Kindness", "Kind soul", "Humor", "", "Kindness", "Really kind", "Honesty", "Honest");
        uidC = visitor("Petrov" + tag + "a", new String[]{"Hi Anna"}, "Kindness", "Always helps", "Honesty", "");
        nameB = "Ivan Petrov" + tag;
        nameC = nameB + "a";
    }

    /**
     * A new user opens A's profile on the qualities page and rates each (skill, comment) pair: "+1" with a comment,
     * "Unrate" without; then subscribes and sends the messages in the chat.
     */
    private static String visitor(String surname, String[] messages, String... rates) {
        // Signing out first lets signUp make a separate visitor account, so the uid() returned at
        // the end names the visitor, not A.
        FirebaseAuth.getInstance().signOut();
        signUp(newEmail(), "Ivan", surname, "Spain", "Madrid");
        UserProfile profile = Robolectric.buildActivity(UserProfile.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("uid", uidA).putExtra("fragment", 2)).setup().get();
        idle();
        View qualities = page(profile, 2, ru.prileria.rateme.fragments.user.Qualities.class);
        // The rates array holds flat pairs, quality then comment, hence the step of 2; an empty
        // comment taps "Unrate", which shows later as a minus badge.
        for (int i = 0; i < rates.length; i += 2) {
            row(qualities, rates[i]).performClick();
            idle();
            View rating = dialog().findViewById(R.id.comment).getRootView();
            type(rating, R.id.comment, rates[i + 1]);
            tap(rating, rates[i + 1].isEmpty() ? "Unrate" : "+1");
        }
        // Each visitor subscribes once, giving A the two subscribers the profile test expects.
        qualities.findViewById(R.id.subscribe).performClick();
        View chat = page(profile, 0, ru.prileria.rateme.fragments.user.Dialog.class);
        for (String text : messages) {
            type(chat, R.id.message, text);
            chat.findViewById(R.id.send).performClick();
            idle();
        }
        return uid();
    }

    /** Shows pager page n and returns the view of its fragment. */
    private static View page(FragmentActivity activity, int n, Class<? extends Fragment> type) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(n, false);
        idle();
        // The manager can also hold fragments of neighbouring pages, so only one of the wanted
        // class that currently has a view counts; passing false above skips the scroll animation.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + type.getName());
    }

    /** The row holding this text: the nearest enclosing view that listens for clicks. */
    private static View row(View root, String text) {
        View view = find(root, text);
        // The walk climbs parents until one listens for clicks, so the text must sit inside a
        // clickable view or the walk runs off the root and throws.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void click(View root, String text) {
        row(root, text).performClick();
        idle();
    }

    private static Intent started(Class<?> type) {
        // Each call takes one recorded start off the queue; with none queued the intent is null
        // and the check fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void opensUser(int page, String uid) {
        Intent intent = started(UserProfile.class);
        // The default of -1 makes a missing extra fail rather than match a page number.
        assertEquals(page, intent.getIntExtra("fragment", -1));
        assertEquals(uid, intent.getStringExtra("uid"));
    }

    /** The n largest values of this child over all users, largest first (missing values sort lowest). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> largest(String child, int n) {
        List<Comparable> values = new ArrayList<>();
        for (DataSnapshot user : read(App.usersReference).getChildren()) {
            // Values come raw from the snapshot (Long for counts, String for names) and are
            // compared by their own ordering; a user without the child contributes null, which
            // sorts last.
            values.add((Comparable) user.child(child).getValue());
        }
        values.sort(Comparator.nullsLast(Comparator.reverseOrder()));
        List<String> out = new ArrayList<>();
        // For example, values 5, null, 2, 0 with n 3 sort to 5, 2, 0, null and give "5", "2", "0";
        // with fewer users than n the whole list is returned.
        for (Comparable value : values.subList(0, Math.min(n, values.size()))) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    /** The rate cards of A, newest first, as "name|comment|badge". */
    private static List<String> cards(View root) {
        List<String> out = new ArrayList<>();
        // Each badge's parent is taken as its card, and a hidden comment counts as empty, so such
        // a card reads "name||badge".
        for (TextView badge : texts(root, R.id.quality)) {
            View card = (View) badge.getParent();
            TextView comment = card.findViewById(R.id.comment);
            out.add(((TextView) card.findViewById(R.id.name)).getText() + "|" + (comment.isShown() ? comment.getText() : "") + "|" + badge.getText());
        }
        return out;
    }

    /**
     * C rated last, so C's two rates lead. Profile shows five, dropping B's oldest ("Kind soul"),
     * while History shows all six.
     */
    private static final List<String> RATES = Arrays.asList("C||- Honesty", "C|Always helps|+ Kindness", "B|Honest|+ Honesty",
            "B|Really kind|+ Kindness", "B||- Humor", "B|Kind soul|+ Kindness");

    private static List<String> rates(int n) {
        List<String> out = new ArrayList<>();
        for (String rate : RATES.subList(0, n)) {
            // The ^ anchors each replacement to the start, so a B or C inside a comment is left
            // alone; nameC begins with "Ivan", so the B pass cannot touch it either.
            out.add(rate.replaceFirst("^C", nameC).replaceFirst("^B", nameB));
        }
        return out;
    }

    @Test
    public void profileShowsWhatOthersDid() throws Exception {
        people();
        MainActivity main = logIn(emailA);
        // Counted after log-in; going to Settings and back rebuilds the Profile page and must
        // leave the same number of listeners attached.
        int attached = listeners();
        page(main, 3, Settings.class);
        View profile = page(main, 0, Profile.class);
        assertEquals("pages rebuilt, not their listeners", attached, listeners());
        assertEquals(nameA, shown(profile, R.id.user_name).get(0));
        assertEquals("Russia, Moscow", shown(profile, R.id.location).get(0));
        assertEquals("6", shown(profile, R.id.rates).get(0));
        assertEquals("2", shown(profile, R.id.views).get(0));
        assertEquals("2", shown(profile, R.id.rank).get(0));
        assertEquals("2", shown(profile, R.id.subscribersCount).get(0));
        // The three new messages are B's two and C's one; the count must not double when the page
        // view is rebuilt.
        assertEquals("counted once when the page comes back", "3", shown(profile, R.id.mailCount).get(0));
        // A has never uploaded a photo, so the default image resource is shown.
        assertEquals(R.mipmap.default_user, shadowOf(((ImageView) profile.findViewById(R.id.main_photo)).getDrawable()).getCreatedFromResId());
        assertEquals(rates(5), cards(profile));
        List<TextView> badges = texts(profile, R.id.quality);
        // Badge 1 is C's "+ Kindness", tinted green by a multiply filter; badge 0, C's "-
        // Honesty", keeps a black shape background.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.MULTIPLY), badges.get(1).getBackground().getCurrent().getColorFilter());
        assertEquals(Color.BLACK, ((GradientDrawable) badges.get(0).getBackground()).getColor().getDefaultColor());
        // Comparing the current dialog before and after the long press shows whether a new one
        // opened; none may open here.
        Dialog before = dialog();
        profile.findViewById(R.id.main_photo).performLongClick();
        idle();
        assertSame("no avatar stored, nothing to enlarge", before, dialog());

        // Opening B's conversation marks B's two messages read, leaving 3 − 2 = 1.
        click(profile, "new messages");
        click(opened(Dialogs.class).findViewById(R.id.users_container), nameB);
        opened(UserProfile.class);
        assertEquals("B's two messages read, C's one left", "1", shown(profile, R.id.mailCount).get(0));
        // A message pushed straight into A's dialog with C, with receiver status "new", must raise
        // the count to 2 while the page stays open.
        DatabaseReference arriving = App.usersReference.child(uidA).child("dialogs").child(uidC).push();
        arriving.setValue(new Message("Still there?", uidC, "read", "new"));
        idle();
        assertEquals("2", shown(profile, R.id.mailCount).get(0));
        arriving.setValue(null); // the other tests read C's last message and B's views as they were
        // Subscribers expects both visitors to show 0 views, so B's count is reset after A opened
        // B's profile above.
        App.usersReference.child(uidB).child("views").setValue(0);
        idle();
    }

    @Test
    public void historyListsAllRatesNewestFirst() throws Exception {
        people();
        View profile = page(logIn(emailA), 0, Profile.class);
        // Counted on the profile before History starts, so destroying History must bring the count
        // back exactly.
        int attached = listeners();
        tap(profile, "Show history");
        // The intent History was started with is replayed through a controller so the screen can
        // be destroyed at the end.
        ActivityController<History> screen = Robolectric.buildActivity(History.class, started(History.class)).setup();
        idle();
        History history = screen.get();
        assertEquals(rates(6), cards(history.findViewById(R.id.history_container)));
        assertTrue("ad card after the oldest rate", ((ViewGroup) history.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);
        int shown = listeners();
        String newest = null;
        // Children come in key order and push keys sort by creation time, so the last key read is
        // the newest rate.
        for (DataSnapshot rate : read(App.ratesReference.child(uidA)).getChildren()) {
            newest = rate.getKey();
        }
        // Changing and then restoring the comment fires the listener twice; the cards are rebuilt
        // each time, but the listener count must not grow.
        DatabaseReference comment = App.ratesReference.child(uidA).child(newest).child("comment");
        comment.setValue("Changed");
        idle();
        comment.setValue("");
        idle();
        assertEquals("cards rebuilt, not their listeners", shown, listeners());
        screen.destroy();
        assertEquals(attached, listeners());
    }

    @Test
    public void qualitiesListTheCatalogWithPoints() {
        people();
        MainActivity main = logIn(emailA);
        View page = page(main, 1, Qualities.class);
        assertEquals(Arrays.asList("Honesty", "Humor", "Intelligence", "Kindness", "Responsibility"), shown(page, R.id.title));
        // Each value is the sum per quality: Honesty is B +1 and C −1, giving 0; Humor −1;
        // Kindness +1 +1 +1 = 3. A quality nobody rated shows an empty string, not 0.
        assertEquals(Arrays.asList("0", "-1", "", "3", ""), shown(page, R.id.points));
        List<Float> bars = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            bars.add(((RoundCornerProgressBar) ((ViewGroup) page.findViewById(R.id.quality_container)).getChildAt(i).findViewById(R.id.line)).getProgress());
        }
        // Kindness's 3 points give a bar of 0.03, and the zero and negative sums both give an
        // empty bar.
        assertEquals(Arrays.asList(0f, 0f, 0f, 0.03f, 0f), bars);
        // The locale is switched to Russian and the page rebuilt by leaving it for Settings;
        // finally restores the locale so later tests are unaffected.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ru"));
            page(main, 3, Settings.class);
            page = page(main, 1, Qualities.class);
            // The five qualities keep the catalog order even though the Russian names would sort
            // differently.
            assertEquals(Arrays.asList("Честность", "Юмор", "Ум", "Доброта", "Ответственность"), shown(page, R.id.title));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void searchFollowsEachKeystroke() throws Exception {
        people();
        View page = page(logIn(emailA), 2, Search.class);
        // With the field empty the page lists the 50 users with the most views, largest first.
        assertEquals(largest("views", 50), shown(page, R.id.views));
        int attached = listeners();
        EditText field = page.findViewById(R.id.search_people_field);
        // One character per step, with idle after each, so a query runs per keystroke; B's full
        // name still matches C, whose name extends it.
        for (char c : nameB.toLowerCase().toCharArray()) {
            field.append(String.valueOf(c));
            idle();
        }
        assertEquals(Arrays.asList(nameC, nameB), shown(page, R.id.name));
        field.append("a");
        idle();
        assertEquals(Arrays.asList(nameC), shown(page, R.id.name));
        // Only the last query's listener may remain, so the count must equal the one taken before
        // typing.
        assertEquals("only the last text's query listens", attached, listeners());
        assertEquals(Arrays.asList("Spain, Madrid"), shown(page, R.id.location));
        click(page, nameC);
        opensUser(1, uidC);
        Dialog before = dialog();
        row(page, nameC).performLongClick();
        idle();
        assertNotSame(before, dialog());
        // Clearing the field brings back the list of 30 users ordered by name, descending.
        field.setText("");
        idle();
        assertEquals(largest("name", 30), shown(page, R.id.name));
    }

    @Test
    public void subscribersListFilterAndOpen() {
        people();
        click(page(logIn(emailA), 0, Profile.class), "subscribers");
        Subscribers screen = opened(Subscribers.class);
        View root = screen.findViewById(R.id.users_container);
        // Compared as sets because the order of subscribers is not part of the check.
        assertEquals(new TreeSet<>(Arrays.asList(nameB, nameC)), new TreeSet<>(shown(root, R.id.name)));
        assertEquals(Arrays.asList("Spain, Madrid", "Spain, Madrid"), shown(root, R.id.location));
        assertEquals(Arrays.asList("0", "0"), shown(root, R.id.views));
        ((EditText) screen.findViewById(R.id.search_people_field)).setText(nameC.toUpperCase());
        // The filter ignores case: C's upper-cased full name still matches C alone.
        idle();
        assertEquals(Arrays.asList(nameC), shown(root, R.id.name));
        click(root, nameC);
        opensUser(1, uidC);
    }

    @Test
    public void dialogsListConversations() {
        people();
        click(page(logIn(emailA), 0, Profile.class), "new messages");
        ActivityController<Dialogs> controller = Robolectric.buildActivity(Dialogs.class, started(Dialogs.class)).setup();
        idle();
        Dialogs screen = controller.get();
        View root = screen.findViewById(R.id.users_container);
        // Rows are keyed by name because the order of conversations is not part of the check.
        Map<String, String> rows = new TreeMap<>();
        List<String> names = shown(root, R.id.name);
        for (int i = 0; i < names.size(); i++) {
            rows.put(names.get(i), shown(root, R.id.lastMessage).get(i));
        }
        assertEquals(2, names.size());
        // B sent "Hello" and then "See you", so the row must show the latest message.
        assertEquals("See you|Hi Anna", rows.get(nameB) + "|" + rows.get(nameC));
        ((EditText) screen.findViewById(R.id.search_people_field)).setText(nameB.substring(5).toUpperCase() + "A");
        // substring(5) drops "Ivan " and leaves the surname; the added "A" then matches only C,
        // since C's surname is B's plus "a" and case is ignored.
        idle();
        assertEquals(Arrays.asList(nameC), shown(root, R.id.name));
        click(root, nameC);
        opensUser(0, uidC);
        controller.pause().stop().restart();
        shadowOf(getMainLooper()).runOneTask(); // back on the screen: the list is cleared, its rows not yet rebuilt
        // A tap on the row still on screen in that window must open C's chat, so the click cannot
        // rely on the cleared list.
        row(root, nameC).performClick();
        opensUser(0, uidC);
    }

    @Test
    public void settingsPhotoNameLocationNotificationsAndChangeUser() throws Exception {
        MainActivity main = signUp(newEmail(), "Olga", "Old", "Chile", "Lima");
        String me = uid();
        View page = page(main, 3, Settings.class);
        // With storage permissions granted, tapping the photo text goes straight to the image
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.settings_profile_text).performClick();
        idle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/42");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 1280x960 JPEG is served for the picked Uri; the uploads must be 640x480 for the avatar
        // and 180x135 for the thumbnail, both keeping 4:3.
        ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        idle();
        assertEquals("640x480", size(App.avatarsStorage.child(me + ".jpg")));
        assertEquals("180x135", size(App.thumbsStorage.child(me + ".jpg")));
        // A missing file and a content Uri holding text must each be dropped without leaving the
        // progress dialog open or replacing the stored avatar.
        Uri missing = Uri.parse("file:///no/such/photo.jpg"), text = Uri.parse("content://media/external/file/43");
        shadowOf(main.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("not a picture".getBytes()));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // text decodes to null, as on a phone
        for (Uri unusable : new Uri[]{missing, text}) {
            page.findViewById(R.id.settings_profile_text).performClick();
            idle();
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(unusable));
            idle();
            assertFalse(unusable + " leaves no progress shown", dialog().isShowing());
        }
        assertEquals("640x480", size(App.avatarsStorage.child(me + ".jpg")));
        ImageView avatar = page.findViewById(R.id.settings_profile_photo);
        // Glide loads off the main thread, so the loop polls up to 20 times, sleeping 20 ms and
        // then running the looper for 100 ms, until the thumbnail arrives.
        for (int i = 0; i < 20 && !(avatar.getDrawable() instanceof GlideDrawable); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("settings avatar shows the stored thumbnail", avatar.getDrawable() instanceof GlideDrawable);

        tap(page, "Change name");
        View names = dialog().findViewById(R.id.name).getRootView();
        type(names, R.id.name, "Olga");
        type(names, R.id.surname, "New");
        tap(names, "OK");
        tap(page, "Change location");
        View location = dialog().findViewById(R.id.country).getRootView();
        type(location, R.id.country, "Peru");
        type(location, R.id.city, "Cusco");
        tap(location, "OK");
        // Read straight from the database to confirm that both dialogs wrote their fields.
        DataSnapshot user = read(App.usersReference.child(me));
        assertEquals("Olga New|Peru|Cusco", user.child("name").getValue() + "|" + user.child("country").getValue() + "|" + user.child("city").getValue());

        Switch notifications = page.findViewById(R.id.notifications);
        // Two clicks turn the switch one way and back; each time the stored preference must match
        // it, and the opposite default makes a missing key fail.
        for (int i = 0; i < 2; i++) {
            notifications.performClick();
            assertEquals(notifications.isChecked(), Storage.getBoolean("enable_notification", !notifications.isChecked()));
        }

        View profile = page(main, 0, Profile.class);
        // Now that an avatar is stored, a long press on the profile photo must open a new dialog.
        Dialog before = dialog();
        profile.findViewById(R.id.main_photo).performLongClick();
        idle();
        assertNotSame("stored avatar opens large", before, dialog());

        page = page(main, 3, Settings.class);
        tap(page, "Change user");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Storage.getString("UID", null));
        started(AuthActivity.class);
    }

    /**
     * Reads the image at the path of the object's download URL, taken here as a local file, and
     * returns it as "widthxheight".
     */
    private static String size(StorageReference object) throws Exception {
        BufferedImage image = ImageIO.read(new File(object.getDownloadUrl().getResult().getPath()));
        return image.getWidth() + "x" + image.getHeight();
    }
}
