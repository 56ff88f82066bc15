/*
 * Lists the skills available for linking and opens FragIOTLinkSkill for the one the user taps.
 * When skillType is 0, initViews starts a two-step fetch: getPidByAppId with the stored access
 * token, then getSkillByProjectId for the first project id returned. The parsed entries are
 * appended to skills, and the adapter is refreshed on mainHandler. With any other skillType no
 * fetch runs and the list stays empty. setSkillType must be called before the view is created,
 * because initViews reads it.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.GetPidByAppid;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragIOTLinkSkillsHome extends FragIOTAccountLoginBase {
    RecyclerView recyclerView;
    private View rootView = null;
    private SkillAdapter adapter;
    /**
     * The adapter is given this same list instance. This fragment only appends to it.
     */
    private List<LPIoTSkillInfo> skills = new ArrayList<>();
    private Handler mainHandler = new Handler();

    /**
     * Copied into every DataInfo built on a tap. A value of 0 turns on both this screen's fetch
     * and the status check in FragIOTLinkSkill.
     */
    int skillType = 0;

    public void setSkillType(int type){
        skillType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once, so the fetch in initViews runs once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_link_skill_home, null);
            initViews();
            bindListeners();
            initContent();

            bindClickListeners(rootView);
        }
        return rootView;
    }

    public void initViews() {
        recyclerView = rootView.findViewById(R.id.recycle_view);
        setBackVisible(rootView, true);
        // The Skip text and colors are set, but the button is kept hidden on this screen.
        setButtonVisible(rootView, false);

        setTitleText(rootView, SkinStrings.getString("Link alexa skill"));
        setButtonText(rootView, SkinStrings.getString("Skip"));
        ColorStateList colors = SkinStrings.getColorStateList(
                ThemeColors.colorSubText,
                ThemeColors.colorGray);
        setButtonTextColor(rootView, colors);
        setButtonBackground(rootView, (Drawable) null);


        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new SkillAdapter(getActivity());
        // The adapter gets the list while it is still empty. fetchSkillsByProject fills it and
        // triggers a refresh later.
        adapter.setSkills(skills);
        recyclerView.setAdapter(adapter);

        if(skillType == 0){
            fetchProjectId();
        }
    }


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

    private void fetchProjectId() {
        // The dialog is dismissed here on failure or when no project comes back. Otherwise it is
        // dismissed by fetchSkillsByProject.
        showLoading(30000);

        IotAccountService.Companion.getInstance().getPidByAppId(IOTLocalPreference.Companion.getAccessToken(), new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object err) {
                HttpResponse response = (HttpResponse) err;
                GetPidByAppid pidByAppid = GsonUtil.fromJson(response.body, GetPidByAppid.class);
                LogHelper.Companion.log("IOT_SERVICE", "get GetPid Success: " + response.body);

                // A missing or empty project list only hides the loading dialog, so the list stays
                // empty and nothing is shown.
                if(pidByAppid == null || pidByAppid.getResult() == null || pidByAppid.getResult().size() <= 0){
                    hideLoading();
                }else{
                    // Only the first project is used. For example, a result of [{projectId A},
                    // {projectId B}] fetches skills for A only.
                    fetchSkillsByProject(pidByAppid.getResult().get(0).getProjectId());
                }
            }
            @Override
            public void onFailure(Exception err) {
                hideLoading();
                LogHelper.Companion.log("IOT_SERVICE", "get GetPid Failed: " + err.getLocalizedMessage());
            }
        });
    }

    private void fetchSkillsByProject(String projectID) {
        IotAccountService.Companion.getInstance().getSkillByProjectId(projectID, new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object err) {
                HttpResponse response = (HttpResponse) err;
                LogHelper.Companion.log("IOT_SERVICE", "get Skill by project Success: " + response.body);
                try {
                    JSONObject jsonObject = new JSONObject(response.body);
                    // Expects a JSON object with a "result" array. Each element is deserialized on
                    // its own, and elements that GsonUtil returns as null are skipped. A body that
                    // JSONObject cannot parse throws JSONException, which ends parsing but keeps
                    // the entries already added.
                    if(jsonObject.has("result")){
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        if(jsonArray != null){
                            for (int i=0;i<jsonArray.length();i++){
                                LPIoTSkillInfo skillInfo = GsonUtil.fromJson(((JSONObject) jsonArray.get(i)).toString(), LPIoTSkillInfo.class);
                                if(skillInfo != null){
                                    skills.add(skillInfo);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    hideLoading();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setSkills(skills);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception err) {
                hideLoading();
                LogHelper.Companion.log("IOT_SERVICE", "get Skill by project faile: " + err.getLocalizedMessage());
            }
        });
    }

    /**
     * Builds a fresh detail fragment and a fresh DataInfo on each tap and shows it through
     * AccountLoginActivity.showFragment.
     */
    private void openSkill(int position){
        FragIOTLinkSkill fragIOTLinkSkill = new FragIOTLinkSkill();
        if(skills != null && skills.size() >= position){
            fragIOTLinkSkill.setSkillInfo(skills.get(position));
        }
        fragIOTLinkSkill.setDataInfo(buildDataInfo());
        ((AccountLoginActivity)getActivity()).showFragment(fragIOTLinkSkill, true);
    }

    public void bindListeners() {
        adapter.setListener(new SkillAdapter.OnSkillClickListener() {
            @Override
            public void onSkillClick(int index) {
                openSkill(index);
            }
        });
    }


    /**
     * frameId points at activity_content, deviceItem is the application's current device at tap
     * time, and type carries skillType.
     */
    private DataInfo buildDataInfo(){
        DataInfo dataInfo = new DataInfo();
        dataInfo.frameId = R.id.activity_content;
        dataInfo.deviceItem = WAApplication.instance.currentDevice;
        dataInfo.type = skillType;
        return dataInfo;
    }

    public void initContent() {
        initSkin();
    }

    private void initSkin() {
        applyTheme(rootView);
    }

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

}
