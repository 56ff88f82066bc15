/*
 * Shows the privacy policy with an Accept button. Tapping Accept saves the accepted status and
 * closes the screen, and Back is swallowed, so accepting is the only way to leave.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.PrivacyPolicyStatus;

public class PrivacyPolicyActivity extends Activity {
    private TextView acceptButton;
    private TextView policyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_privacy_policy);
            acceptButton = findViewById(R.id.accept);
            policyText=findViewById(R.id.privacy_policy);
    acceptButton.setText(SkinStrings.getString("Accept"));
    // The whole policy paragraph is passed as the lookup key to SkinStrings.
    policyText.setText(SkinStrings.getString("PRIVACY POLICY:\n" +
            "\n"+
            "\n"+
            "                                    When using the app your personal data will be collected and used by Technaxx Germany GmbH & Co. KG. Type and scope of data collection can be found in the declaration, which can be accessed at any time in the app.\n" +
            "\n"));

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrivacyPolicyStatus.savePrivacyPolicyStatus(true);
                    finish();
                }
            });
    }

    /**
     * Left empty so that Back cannot close the screen before the policy is accepted.
     */
    @Override
    public void onBackPressed() {
    }
}
