/*
 * Shows one skill's link status and offers a button that starts linking or relinking it. When the
 * DataInfo type is 0, initViews chains two service calls: lookupMemberUid with the stored access
 * token, then getSkillState for the returned member uid and skillInfo.skillId. Every outcome of
 * that chain ends in showLinkState, which fills the labels with either the linked or the unlinked
 * layout. Any other type skips the network and shows the unlinked layout at once. setDataInfo and
 * setSkillInfo have to be called before the view is created, because initViews reads dataInfo.type
 * and showLinkState reads skillInfo. View changes made from the service callbacks are posted
 * through mainHandler.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.IoTSkillState;
import com.galsaza.view.iotaccountcontrol.model.callback.LookupMemberUidBean;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;

import config.AppConfig;
import config.ThemeColors;

public class FragIOTLinkSkill extends FragIOTAccountLoginBase {

    /**
     * Cached so onCreateView inflates and wires the layout only once per fragment instance.
     */
    private View rootView = null;
    private TextView titleLabel;
    private TextView descriptionLabel;
    private TextView examplesLabel;
    private Button linkButton;
    private Handler mainHandler = new Handler();

    /**
     * setSkillInfo replaces a null argument with an empty LPIoTSkillInfo, so showLinkState always
     * has an object to read.
     */
    LPIoTSkillInfo skillInfo = null;
    /**
     * Its type decides whether the link status is fetched, and its deviceItem decides the device
     * name in the linked text.
     */
    DataInfo dataInfo = null;

    public void setSkillInfo(LPIoTSkillInfo skillInfo) {
        this.skillInfo = (skillInfo == null) ? new LPIoTSkillInfo() : skillInfo;
    }

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment comes back into view, the same view is returned with its state intact,
        // so the status lookup in initViews runs once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_link_skill, null);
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
        examplesLabel = rootView.findViewById(R.id.tv_label3);
        linkButton = rootView.findViewById(R.id.btn_link);
        // The button stays hidden until showLinkState has chosen its label, so it cannot be tapped
        // before the status is known.
        linkButton.setVisibility(View.INVISIBLE);

        setBackVisible(rootView, true);
        setButtonVisible(rootView, true);

        setTitleText(rootView, SkinStrings.getString("Link alexa skill"));
        setButtonText(rootView, SkinStrings.getString("Skip"));
        ColorStateList colors = SkinStrings.getColorStateList(
                ThemeColors.colorSubText,
                ThemeColors.colorGray);
        setButtonTextColor(rootView, colors);
        setButtonBackground(rootView, (Drawable) null);

        // Type 0 runs the member lookup and then the skill-state check. Any other value goes
        // straight to the unlinked layout. FragIOTLinkSkillsHome sets this value from its own
        // skillType.
        if(dataInfo.type == 0){
            fetchLookupMemberUid();
        }else {
            showLinkState(false);
        }
    }

    /**
     * The value is passed unchanged to showCountdownDialog. The call is posted so that it runs on
     * the handler's thread.
     */
    private void showLoading(final int sec) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showCountdownDialog(getActivity(), sec, null);
            }
        });
    }

    private void hideLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    /**
     * The title is always skillName. When linked, the button reads "Relink" and the examples label
     * lists phrases. When not linked, the description is filled, the examples label asks for the
     * stored username in bold, and the button reads "Link".
     */
    private void showLinkState(boolean isLinked) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                titleLabel.setText(skillInfo.skillName);
                descriptionLabel.setText("");
                linkButton.setVisibility(View.VISIBLE);
                if (isLinked) {
                    linkButton.setText("Relink");
                    StringBuffer sb = new StringBuffer();

                    // For example, in the variant build, if the device's project is an AxModel,
                    // the text reads "If your device named as MIRROR, You can say:". Other
                    // projects get "BATHROOM".
                    if (AppConfig.isAlexaVariant) {
                        sb.append(String.format("If your device named as %s, You can say:",
                                DeviceProperty.AxModel.isAxModel(dataInfo.deviceItem.project) ? "MIRROR" : "BATHROOM"));
                    }
                    sb.append("\n\n\n");
                    if (skillInfo != null && skillInfo.skillAlexaTalks != null && skillInfo.skillAlexaTalks.size() > 0) {
                        // Only the first talk entry's phrases are used, split on semicolons. For
                        // example, "a;b" becomes "a" and "b", each in quotes and followed by a
                        // blank line.
                        String[] exampleList = skillInfo.skillAlexaTalks.get(0).examplePhrases.split(";");
                        for (int i = 0; i < exampleList.length; i++) {
                            sb.append("\"" + exampleList[i] + "\"");
                            sb.append("\n\n");
                        }
                    }

                    examplesLabel.setText(sb.toString());
                    examplesLabel.setVisibility(View.VISIBLE);

                } else {
                    descriptionLabel.setText(SkinStrings.getString("Alexa can convert distance, weights, speeds, currencies, and more."));
                    // Html.fromHtml turns the b tag into bold text instead of showing it
                    // literally.
                    String labelText = String.format("Please ensure your Alexa account is <b>%s</b>", IOTLocalPreference.Companion.getUsername());
                    examplesLabel.setText(Html.fromHtml(labelText));
                    linkButton.setText("Link");
                    examplesLabel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void fetchLookupMemberUid() {
        // The dialog opened here is dismissed by whichever branch ends the chain. That is this
        // method on failure or when there is no result, and checkSkillState otherwise.
        showLoading(30000);
        IotAccountService.Companion.getInstance().lookupMemberUid(IOTLocalPreference.Companion.getAccessToken(), new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object err) {
                HttpResponse response = (HttpResponse) err;
                LogHelper.Companion.log("IOT_SERVICE", "get Lookup Member Uid Success: " + response.body);
                LookupMemberUidBean lookupMemberUidBean = GsonUtil.fromJson(response.body, LookupMemberUidBean.class);
                // An unparsable body or a missing result is treated as not linked, not as an
                // error.
                if (lookupMemberUidBean == null || lookupMemberUidBean.getResult() == null) {
                    showLinkState(false);
                    hideLoading();
                    return;
                }
                checkSkillState(lookupMemberUidBean.getResult().getMemberUid());
            }

            @Override
            public void onFailure(Exception err) {
                showLinkState(false);
                hideLoading();
                LogHelper.Companion.log("IOT_SERVICE", "get Lookup Member Uid Failed: " + err.getLocalizedMessage());
            }
        });
    }

    private void checkSkillState(String memberUid) {

        // This is the second step of the chain and is reached only from fetchLookupMemberUid's
        // success path. Every branch below hides the loading dialog.
        IotAccountService.Companion.getInstance().getSkillState(memberUid, skillInfo.skillId,new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object err) {
                hideLoading();
                HttpResponse response = (HttpResponse) err;
                LogHelper.Companion.log("IOT_SERVICE", "get Skill State Success: " + response.body);
                IoTSkillState linkSkillResponse = GsonUtil.fromJson(response.body, IoTSkillState.class);

                // Only "disable" and "none" count as unlinked. Any other state string shows the
                // linked layout; a reply without a result shows the unlinked one.
                if(linkSkillResponse == null || linkSkillResponse.getResult() == null
                        || linkSkillResponse.getResult().getState().equals("disable") || linkSkillResponse.getResult().getState().equals("none")){
                    showLinkState(false);
                }else{
                    showLinkState(true);
                }
            }

            @Override
            public void onFailure(Exception err) {
                showLinkState(false);
                hideLoading();
                LogHelper.Companion.log("IOT_SERVICE", "get Skill State Failed: " + err.getLocalizedMessage());
            }
        });
    }

    public void bindListeners() {
        // Passes the same DataInfo and skill info on to FragIOTAmazonLogin. The cast means this
        // fragment must be hosted by AccountLoginActivity.
        linkButton.setOnClickListener(v -> {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragIOTAmazonLogin f = new FragIOTAmazonLogin();
                    f.setDataInfo(dataInfo);
                    f.setSkillInfo(skillInfo);
                    ((AccountLoginActivity)getActivity()).showFragment(f, true);
                }
            });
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
     * Finishes the hosting activity, which leaves the whole flow. onBackAction, by contrast, only
     * pops this fragment off the back stack.
     */
    @Override
    public void onMoreAction() {
        super.onMoreAction();

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        if(getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Makes the labels black and gives the link button a background tinted with the active and
     * selected colors. If tintDrawable returns null, the button keeps the layout's styling.
     */
    private void applyColors() {
        if (titleLabel != null) {
            titleLabel.setTextColor(ThemeColors.colorBlack);
        }
        if (descriptionLabel != null) {
            descriptionLabel.setTextColor(ThemeColors.colorBlack);
        }
        if (examplesLabel != null) {
            examplesLabel.setTextColor(ThemeColors.colorBlack);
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
