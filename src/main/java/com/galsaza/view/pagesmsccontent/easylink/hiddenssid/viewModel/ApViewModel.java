package com.galsaza.view.pagesmsccontent.easylink.hiddenssid.viewModel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galsaza.model.AccessPoint;
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.model.SecurityItem;
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.viewModel.security.SecurityMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the direct-setup pages of one activity: the networks the speaker can see, and the
 * security type chosen for a hidden network with the list it is chosen from.
 */
public class ApViewModel extends ViewModel {

    private final MutableLiveData<ArrayList<AccessPoint>> apList = new MutableLiveData<>();
    private final MutableLiveData<String> authLiveData = new MutableLiveData<>();
    private final List<SecurityItem> securityList = new ArrayList<>();

    public ApViewModel() {
        for (String name : SecurityMap.authMap().keySet()) {
            securityList.add(new SecurityItem(name));
        }
    }

    public MutableLiveData<ArrayList<AccessPoint>> getApList() {
        return apList;
    }

    public MutableLiveData<String> getAuthLiveData() {
        return authLiveData;
    }

    public List<SecurityItem> getSecurityList() {
        return securityList;
    }
}
