/*
 * Shows every skill in the skillsReference catalog as a row with a title, the user's points and a
 * progress bar in the skill's colour, and keeps the rows live. A listener on the catalog rebuilds
 * all rows on each change. Each row then listens to users/<UID>/skills/<key> for that user's
 * points. Row listeners sit in rowListeners, which is cleared before every rebuild and again in
 * onDestroyView together with the catalog listener.
 */
package ru.prileria.rateme.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

import ru.prileria.rateme.App;
import ru.prileria.rateme.R;
import ru.prileria.rateme.util.Listeners;
import ru.prileria.rateme.util.Storage;

public class Qualities extends Fragment {
    // The catalog's listener lives as long as the page's views; the rows' ones as long as one build.
    private final Listeners listeners = new Listeners(), rowListeners = new Listeners();

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View qualityView = inflater.inflate(R.layout.fragment_qualities, container, false);
        final LinearLayout qualitiesContainer = qualityView.findViewById(R.id.quality_container);
        listeners.listen(App.skillsReference, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                // Old rows and their listeners are dropped together, so a catalog change leaves no
                // duplicate rows and no listeners feeding detached views.
                qualitiesContainer.removeAllViews();
                rowListeners.removeAll();
                for (final DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    final View qualityLine = inflater.inflate(R.layout.quality_line, null);
                    rowListeners.listen(App.usersReference.child(Storage.getString("UID", "")).child("skills").child(postSnapshot.getKey()), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            RoundCornerProgressBar line = qualityLine.findViewById(R.id.line);
                            TextView title = qualityLine.findViewById(R.id.title);
                            TextView points = qualityLine.findViewById(R.id.points);
                            // Russian locales show title_ru. Other locales show the key with its
                            // first letter capitalised.
                            if (Locale.getDefault().getLanguage().equals("ru")) {
                                title.setText(String.valueOf(postSnapshot.child("title_ru").getValue()));
                            } else {
                                title.setText(postSnapshot.getKey().substring(0, 1).toUpperCase() + postSnapshot.getKey().substring(1, postSnapshot.getKey().length()));
                            }
                            // A skill the user has no points in shows empty text and an empty bar.
                            if (dataSnapshot.child("points").getValue() != null) {
                                points.setText(String.valueOf(dataSnapshot.child("points").getValue()));
                                // Points are divided by 100 before being passed to setProgress, so
                                // 45 points gives 0.45.
                                line.setProgress(Float.parseFloat(String.valueOf(dataSnapshot.child("points").getValue())) / 100);
                            } else {
                                points.setText("");
                                line.setProgress(0);
                            }
                            // The colour comes from the catalog snapshot captured when the row was
                            // built, not from the user's data.
                            line.setProgressColor(Color.parseColor(String.valueOf(postSnapshot.child("line_color").getValue())));
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                    // The row is added at once, before its listener fills it, so rows keep catalog
                    // order.
                    qualitiesContainer.addView(qualityLine);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        return qualityView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the catalog and row listeners so that no callback updates views after they are
        // destroyed.
        listeners.removeAll();
        rowListeners.removeAll();
        super.onDestroyView();
    }
}
