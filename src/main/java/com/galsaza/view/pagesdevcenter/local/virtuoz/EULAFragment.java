/*
 * Builds a terms-of-use page at runtime by adding 26 styled text views to a vertical container.
 * Every string comes from SkinStrings by key. Slot 0 is the document title and slot 1 a note.
 * Slots 2 to 25 pair each of the 12 article headings with its body text. onCreateView reuses the
 * inflated root, and after listeners are set, onViewsReady colors the background, the header and
 * the title from ThemeColors.
 */
package com.galsaza.view.pagesdevcenter.local.virtuoz;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

public class EULAFragment extends Fragment {

    private View rootView;
    private View header;
    private Button backButton;
    private LinearLayout contentGroup;
    private TextView titleView;

    /**
     * Twelve heading keys in article order; even slot i reads articleKeys[i/2 - 1], so slot 2 uses
     * index 0 and slot 24 uses index 11.
     */
    private String[] articleKeys = new String[]{"setting_Art_1__D_finitions","setting_Art_2__Objet_de_l_Application","setting_Art_3__Acc_s___l_Application","setting_Art_4__Conditions_financi_res"
                                                ,"setting_Art_5__Propri_t__Intellectuelle","setting_Art_6__Droits_d_Utilisation","setting_Art_7__Obligations_de_l_Utilisateur","setting_Art_8__Responsabilit_"
                                                ,"setting_Art_9__Protection_des_donn_es_Personnelles","setting_Art_10__R_siliation","setting_Art_11__Service_client_le","setting_Art_12__Loi_applicable"};
    /**
     * Body keys are this prefix plus a zero-padded index: index 1 gives a key ending Note_001 and
     * index 12 one ending Note_012.
     */
    private String noteKey = "setting_CONDITIONS_Note_0";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_eula, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        initViews();
        setListeners();
        onViewsReady();

        return rootView;
    }

    // UI Initialization
    public void initViews() {
        header = rootView.findViewById(R.id.vheader);
        contentGroup = (LinearLayout) rootView.findViewById(R.id.txt_group);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        addArticles();
        titleView.setText(SkinStrings.getString("setting_Conditions_G_n_rales_d_Utilisation__CGU_"));

    }

    // Title, note, then alternating article headings (even) and their texts (odd)
    private void addArticles(){
        // The kept root view may still hold the articles added by an earlier onCreateView.
        if(contentGroup!=null){
            contentGroup.removeAllViews();
        }
        // 26 = title + note + 12 headings + 12 bodies; it has to equal 2 + 2 × articleKeys.length,
        // or the heading lookup leaves the array's range.
        int count = 26;
        for(int i=0;i<count;i++) {
            TextView textView = new TextView(getActivity());
            String title = null;
            if(i==0){
                title = SkinStrings.getString("setting_CONDITIONS_GENERALES_D_UTILISATION___APPLICATION_MOBILE_VIRTUOZ__");
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,SkinStrings.getFontSize(WAApplication.instance,0,"font_17"));
            }else if(i==1){
                title = SkinStrings.getString("setting_CONDITIONS_Note_String");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,SkinStrings.getFontSize(WAApplication.instance,0,"font_13"));
                textView.setGravity(Gravity.CENTER);
            }else{
                if(i%2==0){
                    // For i = 4, index is 2 and the heading key is articleKeys[1].
                    int index = i/2;
                    title = SkinStrings.getString(articleKeys[index-1]);

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,SkinStrings.getFontSize(WAApplication.instance,0,"font_15"));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    // setFlags replaces the paint's whole flag set with the underline flag alone.
                    textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                }else{
                    // Odd slot i = 3 gives (3+1)/2 - 1 = 1 and i = 25 gives 12, so each body
                    // follows its own heading.
                    int index = (i+1)/2 - 1;
                    // Index 10 and above already has two digits and gets no padding zero.
                    if(index>9){
                        title = SkinStrings.getString(noteKey+index);
                    }else{
                        title = SkinStrings.getString(noteKey+"0"+index);
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,SkinStrings.getFontSize(WAApplication.instance,0,"font_13"));
                }
            }
            textView.setText(title);
            // Leaves 20 dp below every block so the title, note, headings and bodies sit apart.
            textView.setPadding(0,0,0,(int)dpToPx(20));
            textView.setTextColor(ThemeColors.colorOverlay);
            if(contentGroup!=null){
                contentGroup.addView(textView);
            }
        }
    }

    /**
     * Adding 0.5 makes the caller's int cast round to the nearest pixel: at density 2.0, 20 dp
     * gives 40.5, which the cast turns into 40.
     */
    private float dpToPx(int dp){
        return WAApplication.instance.getResources().getDisplayMetrics().density * dp + 0.5f;
    }

    // Listener for the interactions
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
    }

    /**
     * Runs after initViews, so header and titleView have been looked up; applyColors still checks
     * them for null.
     */
    public void onViewsReady() {
        applyTheme();
    }

    private void applyColors() {
        rootView.setBackgroundColor(ThemeColors.colorContentBg);
        if (header != null) header.setBackgroundColor(ThemeColors.colorHeaderBg);
        if (titleView != null) titleView.setTextColor(ThemeColors.colorIcon);
    }

    private void applyTheme(){
        applyColors();
    }
}
