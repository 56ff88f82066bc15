/*
 * Shows the extension page: a header with a title, and one tappable row that leads to the skills
 * store. onCreateView inflates the layout and then runs findViews, setListeners and applyStyle in
 * that order, because the last two use the fields that findViews fills. Back goes through
 * FragmentSwitcher's back stack. Tapping the row opens FragDuerosSkillWebView in the same frame,
 * passing along the same dataInfo.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

public class FragDuerosExtension extends FragDuerosBase {
    View header;
    TextView titleView;

    TextView duerosTitleView;

    Button backButton;

    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the inherited rootView field, which every later step reads its views from.
        rootView = inflater.inflate(R.layout.frag_dueros_extension, container, false);
        findViews();
        setListeners();
        applyStyle();
        return rootView;
    }

    public void findViews() {
        header = rootView.findViewById(R.id.vheader);
        titleView = rootView.findViewById(R.id.vtitle);
        backButton = rootView.findViewById(R.id.vback);
        duerosTitleView = rootView.findViewById(R.id.vtitle_dueros);
    }

    @Override
    public void setListeners() {
        // backButton and the container are used without null checks, so the layout must contain
        // both vback and vcontainer_dueros.
        backButton.setOnClickListener(v -> onBackClick(v));
        View container = rootView.findViewById(R.id.vcontainer_dueros);
        container.setOnClickListener(v -> openSkillStore(v));
    }

    /**
     * Does nothing when the fragment has been detached, because there is no activity to pop the
     * back stack on.
     */
    private void onBackClick(View v) {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        FragmentSwitcher.popBackStack(activity);
    }

    /**
     * Needs both an attached activity and dataInfo, since dataInfo supplies the frameId that the
     * web view page replaces into.
     */
    private void openSkillStore(View v) {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        if (dataInfo == null) {
            return;
        }
        FragDuerosSkillWebView skillWebView = new FragDuerosSkillWebView();
        skillWebView.setDataInfo(dataInfo);
        FragmentSwitcher.replaceFragment(activity, dataInfo.frameId, skillWebView, true);
    }

    public void applyStyle() {
        applyColors();
    }

    /**
     * Unlike the title, header is used without a null check. Texts come from the skin string keys,
     * and the content container gets colorSubtitle as its background.
     */
    private void applyColors() {
        header.setBackgroundColor(ThemeColors.colorBackdrop);
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorTitle);
            titleView.setText(SkinStrings.getString("dueros_extension_page"));
        }

        if (duerosTitleView != null) {
            duerosTitleView.setText(SkinStrings.getString("dueros_skills_store"));
        }

        FrameLayout sidemenuTrackContainer = rootView.findViewById(R.id.fl_content_container);
        if (sidemenuTrackContainer != null) {
            sidemenuTrackContainer.setBackgroundColor(ThemeColors.colorSubtitle);
        }

        Drawable normal = WAApplication.instance.getResources().getDrawable(R.drawable.global_next_highlighted);
        normal = SkinStrings.wrapDrawable(normal);

        // Both arguments are colorSecondary, so the arrow keeps the same color in every state that
        // the list covers.
        ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorSecondary);
        Drawable drawable = SkinStrings.tintDrawable(normal, csl);

        ImageView moreView = rootView.findViewById(R.id.vmore_dueros);
        // The arrow keeps its layout image when tinting returns null.
        if (moreView != null && drawable != null) {
            moreView.setImageDrawable(drawable);
        }
    }
}
