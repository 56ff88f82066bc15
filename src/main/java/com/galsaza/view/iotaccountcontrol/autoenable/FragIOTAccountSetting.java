/*
 * Shows an account settings menu with two fixed rows, Account and Link skill, in a vertical list
 * with dividers. Tapping a row checks the stored IoT access token. Account opens either the
 * sign-in screen or the switch-account screen in the hosting activity. Link skill opens the
 * skill-linking home only when a token exists. Back finishes the whole activity instead of popping
 * a fragment.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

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
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;

import java.util.ArrayList;
import java.util.List;

public class FragIOTAccountSetting extends FragIOTAccountLoginBase {
    RecyclerView recyclerView;
    private View rootView = null;
    private AccountSettingAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs once for each cached view, and initViews must run before setupAdapterListener
        // because initViews creates the adapter that the listener is attached to.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_account_setting, null);

            initViews();
            setupAdapterListener();
            initContent();
            bindClickListeners(rootView);

        }
        return rootView;
    }

    List<String> items = new ArrayList<>();
    Handler handler = new Handler();

    public void initViews(){
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycle_view);
        setBackVisible(rootView,true);
        setButtonVisible(rootView,false);
        setTitleText(rootView, SkinStrings.get("Account Setting"));

        initItems();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL));
        adapter = new AccountSettingAdapter(getActivity());
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);


    }


    /**
     * Rebuilds the row labels in place. Their order fixes the click positions, with 0 for Account
     * and 1 for Link skill, so changing the order here means changing onItemClick as well.
     */
    private void initItems() {
        if(items ==null){
            items = new ArrayList<>();
        }else{
            items.clear();
        }
        items.add("Account");
        items.add("Link skill");
    }

    public void setupAdapterListener() {

        adapter.setListener(new AccountSettingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                if (pos == 0){
                    // An empty token means no account is signed in, so the sign-in screen is
                    // shown; otherwise the switch-account screen is shown.
                    if (StringUtils.isEmpty(IOTLocalPreference.Companion.getAccessToken())){
                        ((AccountLoginActivity)getActivity()).showFragmentByTag("SIGN IN",true);
                    }else{
                        ((AccountLoginActivity)getActivity()).showFragmentByTag("SWITCH ACCOUNT",true);
                    }
                }else if(pos == 1){
                    // Linking needs a signed-in account, so without a token only a toast appears
                    // and no screen changes.
                    if(StringUtils.isEmpty(IOTLocalPreference.Companion.getAccessToken())) {
                        WAApplication.instance.showToast(getActivity(), true, "Please login");
                    }else{
                       FragIOTLinkSkillsHome fragIOTLinkSkillsHome = new FragIOTLinkSkillsHome();
                        fragIOTLinkSkillsHome.setSkillType(0);
                       ((AccountLoginActivity)getActivity()).showFragment(fragIOTLinkSkillsHome,true);
                    }
                }
            }
        });



    }

    public void initContent(){
        initHeader();
    }

    private void initHeader(){
        applyTheme(rootView);
    }



    @Override
    public void onBackAction() {
        // After the base handling, back closes the whole activity, not just this fragment.
        super.onBackAction();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

}
