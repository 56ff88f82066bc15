/*
 * Maps an Alexa-capable device and the app's Alexa flags to the resources the Alexa screens show:
 * a hint mode number, a per-model Alexa image, three success images with their animations, and the
 * list of Alexa locales. Drawable and animation ids are looked up by name at runtime through the
 * application's Resources, so a name with no matching resource gives id 0 instead of an error. The
 * three success-image getters and the two animation-id getters feed showSuccessImages and
 * showStaticSuccessImage, while callers read the mode and the image id directly. Every member is
 * static and reads global state from WAApplication.instance and AppConfig.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalsabex.SkinStrings;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty.Model31326;
import com.galsaza.model.DeviceProperty.PrefixedModels;
import com.galsaza.model.DeviceProperty.Model3132x;
import com.galsaza.model.alexa.AlexaLanguageItem;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.model.EasyLinkProduct;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class AlexaDeviceResources {

	// Selects which Alexa hints and buttons are shown, from the app's Alexa flags
	public static int getHintMode(DeviceItem deviceItem) {
		// Mode 2 is the fallback when none of the flag combinations below match, for example talk
		// button on and in-app off. The checks run in order, so the wake word wins over the talk
		// button: wake word plus in-app gives 3, wake word alone gives 4, talk button plus in-app
		// gives 1, and in-app without the talk button gives 0.
		int ret = 2;
		if (AppConfig.alexaWakeWord && AppConfig.alexaInApp) {
			ret = 3;
		} else if (AppConfig.alexaWakeWord) {
			ret = 4;
		} else if (AppConfig.alexaTalkButton && AppConfig.alexaInApp) {
			ret = 1;
		} else if (!AppConfig.alexaTalkButton && AppConfig.alexaInApp) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Returns the drawable id of the Alexa illustration for the device's model, or 0 for a null
	 * device, an unmatched model, or a name with no drawable.
	 */
	public static int getAlexaImageResId(DeviceItem device) {
		if (device == null) {
			return 0;
		}
		int resid = 0;
		// The first match wins, so the order of these tests matters. Some tests read
		// devStatus.project and others read the device's own project field. Prefix tests are
		// case-sensitive, so a project starting with DiDa_PRO does not pass the DIDA test and
		// reaches its own branch.
		if (Model31326.matches(device.devStatus.project)) {
			resid = getDrawableResId("alexa_bush_31326");

		} else if (Model3132x.is31322(device.devStatus.project)) {
			resid = getDrawableResId("alexa_kameleon_001");

		} else if (Model3132x.is31323(device.devStatus.project)) {
			resid = getDrawableResId("alexa_choros_001");

		} else if (device.project.startsWith("808XL")) {
			resid = getDrawableResId("alexa_anim_far_1");

		} else if (device.project.startsWith("Zolo_Halo")) {
			resid = getDrawableResId("alexa_far_02");

		} else if (device.project.startsWith("Wood_Rhythm")) {
			resid = getDrawableResId("alexa_anim_far_1");

		} else if (device.project.startsWith("SWF2001")) {
			resid = getDrawableResId("alexa_anim_far_swf2001");

		} else if (device.project.startsWith("SWF1004")) {
			resid = getDrawableResId("alexa_anim_far_swf1004");

		} else if (device.project.startsWith("SWF3001")) {
			resid = getDrawableResId("alexa_anim_far_swf3001");

		} else if (device.project.startsWith("SWF4001")) {
			resid = getDrawableResId("alexa_anim_far_swf4001");

		} else if (PrefixedModels.isCaw18057(device.devStatus.project)) {
			resid = getDrawableResId("amazon_alexa_001_sp5575");

		} else if (PrefixedModels.isBrandedModel(device.devStatus.project)) {
			resid = getDrawableResId("amazon_alexa_001_sb3728");

		} else if (device.project.startsWith("CAW-12150")) {
			resid = getDrawableResId("amazon_alexa_387");

		} else if (device.project.startsWith("IKBFV378")) {
			resid = getDrawableResId("amazon_alexa_378");

		} else if (device.project.startsWith("QAS-400")) {
			resid = getDrawableResId("amazon_alexa_qas400");

		} else if (device.project.startsWith("ZX1708") || device.project.startsWith("ZX-1708")) {
			resid = getDrawableResId("amazon_alexa_qas800");

		} else if (device.project.startsWith("WA703")) {
			resid = getDrawableResId("amazon_alexa_qas100");

		} else if (device.project.startsWith("HCN_BWD03")) {
			resid = getDrawableResId("amazon_alexa_vs01");

		} else if (device.project.startsWith("PWF1002")) {
			resid = getDrawableResId("alexa_anim_pwf1002");

		} else if (device.project.startsWith("Majority_Darwin")) {
			resid = getDrawableResId("alexa_anim_wa704");

		} else if (device.project.startsWith("WA725D")) {
			resid = getDrawableResId("alexa_anim_wa725d");

		} else if (device.project.startsWith("MET8040")) {
			resid = getDrawableResId("alexa_gif_icwfv428b");

		} else if (device.project.startsWith("MD-3119")) {
			resid = getDrawableResId("alexa_gif_md3119");

		} else if (device.project.startsWith("DIDA")) {
			resid = getDrawableResId("alexa_gif_dida");

		} else if (device.project.startsWith("DiDa_PRO")) {
			resid = getDrawableResId("alexa_gif_didapro");

		} else if (AppConfig.directEzEnabled && AppConfig.directEzProductImages && EasyLinkProduct.hasCustomProducts()) {
			String name = EasyLinkProduct.getAlexaImageName(device);
			resid = getDrawableResId(name);
		}
		return resid;
	}

	private static int getDrawableResId(String resName) {
		// getIdentifier returns 0 when no drawable of that name exists in this package, and
		// callers treat 0 as no image.
		int id = WAApplication.instance.getResources().getIdentifier(resName, "drawable", WAApplication.instance.getPackageName());
		return id;
	}

	public static void showSuccessImages(DeviceItem device, ImageView image1, ImageView image2, ImageView image3) {
		Drawable d1 = getSuccessImage1(device);
		Drawable d2 = getSuccessImage2(device);
		Drawable d3 = getSuccessImage3(device);
		// All three frames must load; otherwise the views are left untouched and no animation
		// starts.
		if (d1 == null || d2 == null || d3 == null) {
			return;
		}
		image1.setImageDrawable(d1);
		image2.setImageDrawable(d2);
		image3.setImageDrawable(d3);

		int resid1 = getFingerAnimResId(device);
		int resid2 = getAlphaAnimResId(device);
		// A zero id means the anim resource was not found, which includes a null device giving an
		// empty name. Both animations therefore start only when both ids resolve: image2 gets the
		// finger animation and image3 gets the alpha animation.
		if (resid1 > 0 && resid2 > 0) {
			Animation fromAnim = AnimationUtils.loadAnimation(WAApplication.instance.getApplicationContext(), resid1);
			Animation fromAnim2 = AnimationUtils.loadAnimation(WAApplication.instance.getApplicationContext(), resid2);
			image2.startAnimation(fromAnim);
			image3.startAnimation(fromAnim2);
		}
	}

	public static Drawable getSuccessImage1(DeviceItem device) {
		// A null device keeps the empty name, so the skin lookup is not asked for the success
		// frame.
		String resName = "";
		if (device != null) {
			resName = "sourcemanage_alexa_success_01";
		}
		Drawable d1 = SkinStrings.loadDrawable(WAApplication.instance, 0, resName);
		return d1;
	}

	public static Drawable getSuccessImage2(DeviceItem device) {
		String resName = "";
		if (device != null) {
			resName = "sourcemanage_alexa_success_02";
		}
		Drawable d2 = SkinStrings.loadDrawable(WAApplication.instance, 0, resName);
		return d2;
	}

	public static Drawable getSuccessImage3(DeviceItem device) {
		String resName = "";
		if (device != null) {
			resName = "sourcemanage_alexa_success_03";
		}
		Drawable d3 = SkinStrings.loadDrawable(WAApplication.instance, 0, resName);
		return d3;
	}

	public static int getFingerAnimResId(DeviceItem device) {
		String resName = "";
		if (device != null) {
			resName = "anim_img_finger";
		}
		int resid1 = WAApplication.instance.getResources().getIdentifier(resName, "anim", WAApplication.instance.getPackageName());
		return resid1;
	}

	public static int getAlphaAnimResId(DeviceItem device) {
		String resName = "";
		if (device != null) {
			resName = "anim_img_alpha";
		}
		int resid2 = WAApplication.instance.getResources().getIdentifier(resName, "anim", WAApplication.instance.getPackageName());
		return resid2;
	}

	/**
	 * Shows only the first success frame and hides the two animated overlays; if that frame fails
	 * to load, every view is left as it was.
	 */
	public static void showStaticSuccessImage(DeviceItem device, ImageView image1, ImageView image2, ImageView image3) {
		Drawable d1 = getSuccessImage1(device);
		if (d1 == null) {
			return;
		}
		image2.setVisibility(View.GONE);
		image3.setVisibility(View.GONE);
		image1.setImageDrawable(d1);
	}

	public static List<AlexaLanguageItem> getLanguages() {
		List<AlexaLanguageItem> ret = new ArrayList<AlexaLanguageItem>();
		DeviceItem device = WAApplication.instance.selectedDevice;

		// When the locale is locked to US only, en-US is the sole entry and the list built below
		// is skipped.
		if (AppConfig.alexaLocaleLocked && AppConfig.alexaUsLocaleOnly) {
			ret.add(createLanguage("en-US"));
			return ret;
		}

		String temp = "alexa_language_unconfiged";
		if (temp.equals("alexa_language_unconfiged") || temp.isEmpty()) {
			ret.add(createLanguage("en-US"));
			ret.add(createLanguage("en-GB"));
			ret.add(createLanguage("de-DE"));
			return ret;
		}

		String[] locales = temp.split(",");
		if (locales == null || locales.length == 0) {
			ret.add(createLanguage("en-US"));
			ret.add(createLanguage("en-GB"));
			ret.add(createLanguage("de-DE"));
			return ret;
		}

		for (int i = 0; i < locales.length; ++i) {
			AlexaLanguageItem item = createLanguage(locales[i]);
			if (item != null) {
				ret.add(item);
			}
		}
		return ret;
	}

	private static AlexaLanguageItem createLanguage(String name) {
		AlexaLanguageItem item = new AlexaLanguageItem(name);
		return item;
	}
}
