/*
 * Shows another user's chat, profile and qualities in a ViewPager, after recording itself in
 * App.userActivity. The adapter builds a fresh fragment per position, with every position from 2
 * upward falling to Qualities. getCount keeps positions within 0–2.
 */
package ru.prileria.rateme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import ru.prileria.rateme.fragments.user.Dialog;
import ru.prileria.rateme.fragments.user.Qualities;
import ru.prileria.rateme.fragments.user.User;

/**
 * Another user's screens as pages: chat (0), profile (1) and qualities (2). The "uid" extra names
 * the user and the "fragment" extra the page to open.
 */
public class UserProfile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        App.userActivity = this;
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new Dialog();
                    case 1:
                        return new User();
                    default:
                        return new Qualities();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // Without the extra the profile page 1 opens; Search and Subscribers pass 1 and Dialogs
        // passes 0, as the tests check.
        pager.setCurrentItem(getIntent().getIntExtra("fragment", 1));
    }
}
