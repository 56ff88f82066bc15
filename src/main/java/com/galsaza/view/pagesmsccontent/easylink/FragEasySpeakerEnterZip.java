package com.galsaza.view.pagesmsccontent.easylink;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Asks the zip code of the speaker's place, keeps it in the app's settings, and closes setup.
 */
public class FragEasySpeakerEnterZip extends FragEasyLinkBackBase {

    private EditText zipInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Zip_code", "adddevice_Please_enter_your_zip_code");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Done", v -> onNext());
        zipInput = showStepInput(root);
        return root;
    }

    /**
     * The zip code is kept in the app's preferences under "zipcode", then setup closes.
     */
    @Override
    public void onNext() {
        hideKeyboard(zipInput);
        getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE)
                .edit().putString("zipcode", zipInput.getText().toString().trim()).apply();
        getActivity().finish();
    }
}
