/*
 * Shows an artist's biography in one text view, under an upper-cased title, with an on-screen back
 * button that closes the screen. The text comes from the ArtistAlbumItem in the launching intent.
 * onCreate runs bindViews, which reads that extra and fills the views, before setListeners, which
 * needs backButton already bound; initData does nothing.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.artist.ArtistAlbumItem;
import com.galsaza.view.page.PageInitializer;
import com.galsaza.view.page.PageViewInitializer;

/**
 *@Description: Biography screen activity
 */
public class BiographyActivity extends Activity implements PageInitializer{

    private TextView biographyText = null;
    private Button backButton = null;
    private Button moreButton;
    private TextView titleView = null;

    private Resources resources = null;
    /**
     * Replaced in bindViews by the intent extra, which can be null; the biography code checks for
     * that instead of relying on this initial object.
     */
    private ArtistAlbumItem artistItem = new ArtistAlbumItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_biography);
        bindViews();
        setListeners();
        initData();
    }

    @Override
    public void initPageView(View v) {
        new PageViewInitializer().initPageView(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * @Description: views initialize
     */
    public void bindViews(){
        resources = WAApplication.instance.getResources();

        // getSerializableExtra gives null when the intent has no extra under this key, and
        // artistItem is then null.
        artistItem = (ArtistAlbumItem)this.getIntent().getSerializableExtra("BiographyActivity");
        biographyText = (TextView) findViewById(R.id.vtxt1);
        backButton = (Button) findViewById(R.id.vback);
        moreButton = (Button) findViewById(R.id.vmore);
        titleView = (TextView) findViewById(R.id.vtitle);

        // INVISIBLE rather than GONE, so the hidden button still keeps its space in the title bar.
        moreButton.setVisibility(View.INVISIBLE);

        String biographyString = SkinStrings.getString("qobuz_Biography");
        titleView.setText(biographyString.toUpperCase());
        initPageView(findViewById(R.id.vcontent));

        String bio = "";
        // A missing item or missing biography shows empty text instead of throwing.
        if (artistItem != null && artistItem.biography_content != null) {
            bio = artistItem.biography_content;
        }
        biographyText.setText(bio);
    }

    /**
     * @Description: set listeners
     */
    public void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false for the back key skips Activity.onKeyDown, so Activity's default back
        // handling does not start from this key; all other keys go to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                return false;
            }

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void initData(){

    }
}
