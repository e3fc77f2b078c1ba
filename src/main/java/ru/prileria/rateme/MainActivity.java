/*
 * Hosts the signed-in user's four pages in a ViewPager, first publishing itself and its window
 * through App and hiding the system bars. The adapter builds a new fragment for whatever position
 * it is asked for: 0 is Profile, 1 Qualities, 2 Search, and any other position Settings.
 */
package ru.prileria.rateme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import ru.prileria.rateme.fragments.Profile;
import ru.prileria.rateme.fragments.Qualities;
import ru.prileria.rateme.fragments.Search;
import ru.prileria.rateme.fragments.Settings;

/**
 * The signed-in user's screens as pages: Profile, Qualities, Search, Settings.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Other classes reach the running main screen and its window only through these static
        // fields.
        App.activity = this;
        App.window = getWindow();
        App.hideNavigation(getWindow());
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new Profile();
                    case 1:
                        return new Qualities();
                    case 2:
                        return new Search();
                    default:
                        return new Settings();
                }
            }

            @Override
            public int getCount() {
                // Must agree with the switch above: position 3 falls to the default branch, so
                // Settings is the last page and no position 4 exists.
                return 4;
            }
        });
    }
}
