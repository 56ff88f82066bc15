/*
 * Shows a help web page inside a WebView and closes the activity from a close icon. onCreateView
 * inflates the layout once, hides the back button and turns the more button into a close icon with
 * pressed and normal states. The first onResume shows a countdown dialog and loads the help URL,
 * which comes from a translated string key; later resumes do not reload it. The more action
 * finishes the activity after a 500 ms delay.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class FragIOTInstructionH5EDGE extends FragIOTAccountLoginBase  {
	
	private View rootView = null;
	private TextView titleView = null;
	private Button backButton = null;
	private Button moreButton;
	
	private WebView webView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_iot_instruction_h5, null);
			initViews();
			initListeners();
			applyCloseIcon();
			bindClickListeners(rootView);
		}
		return rootView;
	}
	
	public void initViews() {
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		backButton = (Button) rootView.findViewById(R.id.vback);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		webView = rootView.findViewById(R.id.webview_instruction);
		
		// The vtitle text is cleared, and the visible title is set through setTitleText with the
		// translated "Help" label.
		titleView.setText("");
		backButton.setVisibility(View.GONE);
		moreButton.setVisibility(View.VISIBLE);
		setTitleText(rootView, SkinStrings.translate("Help").toUpperCase());
	}

	public void initListeners(){ }

	@Override
	public void onMoreAction() {
		super.onMoreAction();
		if(getActivity() != null) {
			// The value is delayed 500 ms on the io scheduler and then delivered on the main
			// thread, where onDelayElapsed can finish the activity.
			Flowable.just(true).delay(500L, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((v) -> onDelayElapsed(v));
		}
	}

	private void onDelayElapsed(Boolean value){
		// The activity is checked again because it may already be gone when the delay ends.
		if(getActivity() != null) {
			getActivity().finish();
		}
	}
	
	@Override
	public void onBackAction() {
		super.onBackAction();
	}
	
	public void applyCloseIcon() {
        // Builds a state drawable from the "icon_close_f" icon tinted white and the "icon_close_p"
        // icon tinted color_BBBBBB.
        Drawable drawable =
				SkinStrings.createIconStateDrawable(WAApplication.instance, "icon_close_f", getResources().getColor(R.color.white), "icon_close_p", getResources().getColor(R.color.color_BBBBBB));

        // If the skin icons cannot be built, the button keeps the background from the layout.
        if (drawable != null)
        	moreButton.setBackground(drawable);
    }
	/**
	 * The flag is per instance and only goes from false to true, so the countdown dialog and page
	 * load happen on the first resume only.
	 */
	boolean helpLoaded = false;
	@Override
	public void onResume() {
		super.onResume();
		if(!helpLoaded) {
			helpLoaded = true;
			loadHelpPage();
		}
	}

	private void loadHelpPage(){
		// Shows a countdown dialog for at most 10000 ms while the page loads.
		WAApplication.instance.showCountdownDialog(getActivity(), 10000L, null);
		// The page address is read from the translated string table under this key, so it can
		// differ between skins and languages.
		String urlAddress = SkinStrings.translate("http_iot_general_helpter_h5");
		// The WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser, and closes the countdown dialog once the page has finished loading.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
		});
		webView.loadUrl(urlAddress);
	}
}
