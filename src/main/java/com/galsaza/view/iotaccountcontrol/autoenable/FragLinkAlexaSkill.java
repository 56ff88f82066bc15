/*
 * Shows a static link screen: a title chosen by skillVariant, a fixed description, and a hint that
 * shows the stored username. No service call is made. The back action pops this fragment, and the
 * styling matches the other link screens.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;

import config.ThemeColors;

public class FragLinkAlexaSkill extends FragIOTAccountLoginBase {

    private View rootView = null;
    private TextView titleLabel;
    private TextView descriptionLabel;
    private TextView disclaimerLabel;
    private Button linkButton;

    /**
     * 0 and 1 each pick a title in initViews. Any other value leaves the layout's own title text.
     */
    private int skillVariant = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once, so later calls return the same view with the labels already set.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_alexa_skill, null);
            initViews();
            bindListeners();
            initContent();

            bindClickListeners(rootView);
        }
        return rootView;
    }

    public void initViews() {
        titleLabel = rootView.findViewById(R.id.tv_label1);
        descriptionLabel = rootView.findViewById(R.id.tv_label2);
        disclaimerLabel = rootView.findViewById(R.id.tv_label3);
        linkButton = rootView.findViewById(R.id.btn_link);

        setBackVisible(rootView, true);
        setButtonVisible(rootView, true);

        setTitleText(rootView, SkinStrings.getString("Link alexa skill"));
        setButtonText(rootView, SkinStrings.getString("Skip"));

        if(skillVariant == 0){
            titleLabel.setText(SkinStrings.getString("Zentalia Smart Home"));
        }else if(skillVariant == 1){
            titleLabel.setText(SkinStrings.getString("Homewerks Smart Fan"));
        }
        descriptionLabel.setText(SkinStrings.getString("Alexa can convert distance, weights, speeds, currencies, and more."));
        // Passed through Html.fromHtml so that the tag around the username is read as markup, not
        // shown as text.
        String labelText = String.format("Please ensure your Alexa account is <font size='20px'>%s</font>", IOTLocalPreference.Companion.getUsername());
        disclaimerLabel.setText(Html.fromHtml(labelText));
    }

    public void bindListeners() {
        linkButton.setOnClickListener(v -> {
        });
    }

    public void initContent() {
        initSkin();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initSkin() {
        applyTheme(rootView);
        applyColors();
    }

    /**
     * Only delegates to the base class. FragIOTLinkSkill, by contrast, finishes the activity here.
     */
    @Override
    public void onMoreAction() {
        super.onMoreAction();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        if(getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Makes the three labels black and tints the link button's background with the active and
     * selected colors. The button is left as it is when the tint comes back null.
     */
    private void applyColors() {
        if (titleLabel != null) {
            titleLabel.setTextColor(ThemeColors.colorBlack);
        }
        if (descriptionLabel != null) {
            descriptionLabel.setTextColor(ThemeColors.colorBlack);
        }
        if (disclaimerLabel != null) {
            disclaimerLabel.setTextColor(ThemeColors.colorBlack);
        }

        int activeColor = ThemeColors.colorActive;
        int selectedColor = ThemeColors.colorSelected;
        Drawable baseBackground = SkinStrings.getDrawable("btn_background");
        Drawable tintedBackground = SkinStrings.tintDrawable(
                baseBackground,
                SkinStrings.getColorStateList(activeColor, selectedColor));

        if (linkButton != null && tintedBackground != null) {
            linkButton.setTextColor(ThemeColors.colorSurface);
            linkButton.setBackground(tintedBackground);
        }
    }
}
