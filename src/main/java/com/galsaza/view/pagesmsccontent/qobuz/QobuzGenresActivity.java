/*
 * Hosts a FragMainGenres in its frame, passing it the genre type read from the launching intent,
 * and keeps the back key out of the default key handling.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.genres.FragMainGenres;

public class QobuzGenresActivity extends FragmentActivity
{
    private int genreType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_qobuz_genres);

        FragMainGenres genres = new FragMainGenres();

        // An absent extra gives type 0.
        this.genreType = getIntent().getIntExtra("QobuzGenresActivity genre type", 0);

        genres.setSourceType(genreType);

        FragmentSwitcher.addFragment(this, R.id.vfrag_genre_frame, genres, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Back returns false without calling super, so the default back handling in onKeyDown
            // is skipped; other keys go to super.
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
