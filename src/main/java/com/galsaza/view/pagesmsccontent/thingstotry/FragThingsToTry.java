/*
 * A fragment that shows a refreshable list of tips. It inflates its layout once and fills a
 * vertical container with nine auto-fitting text views. Each text view gets a skin string picked
 * at random. The refresh button clears the container and draws a fresh set of nine.
 */
package com.galsaza.view.pagesmsccontent.thingstotry;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;

import java.util.Random;

import me.grantland.widget.AutofitTextView;

public class FragThingsToTry extends Fragment {

    private View rootView;

    private ImageButton refreshButton;

    private LinearLayout textContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached in rootView, so later calls return the same tree
        // without re-drawing the tips.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_things_to_try, null);
            initViews();
            bindRefreshClick();
            loadContent();
        }
        return rootView;
    }

    private void loadContent() {
        initPlaceholder();
    }

    private void initViews() {
        refreshButton = (ImageButton) rootView.findViewById(R.id.btn_refresh);
        textContainer = (LinearLayout) rootView.findViewById(R.id.layout_txt);
        textContainer.removeAllViews();
        addRandomTexts();
    }

    /**
     * Each of the nine draws is independent, so the same tip can appear more than once in one set.
     */
    private void addRandomTexts() {

        for (int i = 0; i < 9; i++) {
            AutofitTextView text = new AutofitTextView(getActivity());
            // The text starts at the skin's font_18 size, and AutofitTextView may shrink it down
            // to font_12 so that long tips fit.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, SkinStrings.getDimension(WAApplication.instance, 0, "font_18"));
            text.setTextColor(WAApplication.instance.getResources().getColor(R.color.white));
            text.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, SkinStrings.getDimension(WAApplication.instance, 0, "font_18"));
            text.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, SkinStrings.getDimension(WAApplication.instance, 0, "font_12"));
            String str = randomThingText();
            // If the skin has no text for the drawn key, the view is still added but stays blank.
            if (!StringUtils.isEmpty(str)) {
                text.setText(str);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The skin's width_30 dimension is used as a bottom margin to space the tips
            // vertically.
            int height = (int) (SkinStrings.getDimension(WAApplication.instance, 0, "width_30"));
            lp.setMargins(0, 0, 0, height);
            textContainer.addView(text, lp);
        }
    }

    private void bindRefreshClick() {
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The old views are removed first, so the container holds exactly nine tips after
                // each refresh rather than growing.
                textContainer.removeAllViews();
                addRandomTexts();
            }
        });
    }

    private void initPlaceholder() {
    }

    // index from 0 to 7
    public int randomIndex() {
        // nextInt(8) yields 0–7, and % 9 leaves that value unchanged; for example, a draw of 5
        // stays 5.
        Random random = new Random();
        int index = random.nextInt((10 - 2));
        return index = ((index % (1 + 8 - 0)) + 0);
    }

    public String randomThingText() {
        // The drawn index becomes the last digit of the key, so an index of 5 looks up
        // "thingstotry_005".
        return SkinStrings.getString("thingstotry_00" + randomIndex());
    }

}
