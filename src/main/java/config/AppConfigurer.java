/*
 * Sets the app's feature flags on the shared static AppConfig at startup. applyDefaults writes a
 * fixed set of defaults, then runs configure steps that may override them. Each step compares a
 * built-in setting string with its own "unconfiged" marker and returns on a match or a blank
 * value. Otherwise it branches on the setting and writes the matching flags, leaving them
 * untouched for an unknown value. Because every setting is a literal, each step has one fixed
 * outcome.
 */
package config;

import android.text.TextUtils;

import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.model.EasyLinkProduct;

public class AppConfigurer
{
	public static void applyDefaults()
	{
		AppConfig.defaultsApplied = true;

		AppConfig.useLegacyAuth = false;
		AppConfig.showWelcome = true;
		AppConfig.enableTrace = false;
		AppConfig.bleSetupEnabled = true;
		AppConfig.localTCPEnabled = true;
		AppConfig.multiRoomEnabled = true;
		// In a chained assignment the value passes right to left, so all three flags become true.
		AppConfig.supportAlexa = AppConfig.alexaEnabled = AppConfig.alexaPlayViewEnabled = true;
		AppConfig.spotifyPlayViewEnabled = true;
		AppConfig.enableDirectLink = true;
		AppConfig.iotLoginEnabled = true;
		AppConfig.feedbackEnabled = true;
		// Both STATISTICS_LIBRARY and statisticsEnabled become true.
		AppConfig.STATISTICS_LIBRARY = AppConfig.statisticsEnabled = true;
		AppConfig.enableCrashReport = true;
		AppConfig.upgradeEnabled = AppConfig.checkFirmwareOnResume = AppConfig.checkOtaOnResume = true;

		// These steps must run after the defaults so they can override them; for example,
		// configureIotLogin turns iotLoginEnabled, set true above, back to false.
		configureAlexaMode();
		configureDuerosMode();

		configureBlesetup();
		configureDirectLink();
		configureLibraryFlag();
		configureMusicSource();
		configureAvsSuffix();
		configureDirectSetupMode();
		configureSpotifyGroup();
		configureSpotifyLinkToAlexa();
		configureIotLogin();
	}

	// ==============================================================================
	// EasyLink flag
	// ==============================================================================

	private static void configureLibraryFlag()
	{
		// Only turns EasyLink on; when unavailable, hasEasyLink keeps its earlier value.
		if (EasyLinkProduct.isAvailable()) {
			AppConfig.hasEasyLink = true;
		}
	}

	// ==============================================================================
	// AVS suffix configuration
	// ==============================================================================

	private static void configureAvsSuffix()
	{
		// The setting "false" differs from its marker and is not blank, so neither guard returns.
		if ("false".equals("avs_suffix_unconfiged")) return;
		if (TextUtils.isEmpty("false") || TextUtils.isEmpty("false".trim())) {
			return;
		}

		if ("false".equalsIgnoreCase("true")) {
			AppConfig.avsSuffixEnabled = true;
			AppConfig.avsSuffixFlag = true;
		} else if ("false".equalsIgnoreCase("false")) {
			AppConfig.avsSuffixEnabled = false;
		}
	}

	// ==============================================================================
	// BLE setup configuration
	// ==============================================================================

	public static void configureBlesetup()
	{
		// With the setting "false", only the clearing branch below can run.
		if ("false".equals("blesetup_unconfiged")) return;
		if (TextUtils.isEmpty("false") || TextUtils.isEmpty("false".trim())) {
			return;
		}

		// useBleV2 is checked before useBleV3, so V2 wins if both are set. For "false", V2 clears
		// isBle2, V3 clears isBle3 and isBle1, otherwise isBle1.
		if ("false".equalsIgnoreCase("true")) {
			// Which flags change depends on useBleV2 and useBleV3 as AppConfig holds them when
			// this runs; applyDefaults sets neither.
			if (AppConfig.useBleV2) {
				AppConfig.isBle2 = true;
			} else if (AppConfig.useBleV3) {
				// Enabling under V3 also clears isBle2.
				AppConfig.isBle2 = false;
				AppConfig.isBle3 = true;
			} else {
				AppConfig.isBle1 = true;
			}
		} else if ("false".equalsIgnoreCase("false")) {
			if (AppConfig.useBleV2) {
				AppConfig.isBle2 = false;
			} else if (AppConfig.useBleV3) {
				AppConfig.isBle3 = false;
				AppConfig.isBle1 = false;
			} else {
				AppConfig.isBle1 = false;
			}
		}
	}

	// ==============================================================================
	// Direct link configuration
	// ==============================================================================

	public static void configureDirectLink()
	{
		// The setting "true" passes both guards, so directLinkEnabled becomes true.
		if ("true".equals("directlink_unconfiged")) return;
		if (TextUtils.isEmpty("true") || TextUtils.isEmpty("true".trim())) {
			return;
		}

		if ("true".equalsIgnoreCase("true")) {
			AppConfig.directLinkEnabled = true;
		} else if ("true".equalsIgnoreCase("false")) {
			AppConfig.directLinkEnabled = false;
		}
	}

	// ==============================================================================
	// IoT login configuration
	// ==============================================================================

	public static void configureIotLogin()
	{
		// The setting "false" passes both guards and clears iotLoginEnabled, overriding the true
		// written in applyDefaults.
		if ("false".equals("iotlogin_unconfiged")) return;
		if (TextUtils.isEmpty("false") || TextUtils.isEmpty("false".trim())) {
			return;
		}

		if ("false".equalsIgnoreCase("true")) {
			AppConfig.iotLoginEnabled = true;
		} else if ("false".equalsIgnoreCase("false")) {
			AppConfig.iotLoginEnabled = false;
		}
	}

	// ==============================================================================
	// Alexa mode configuration
	// ==============================================================================

	public static void configureAlexaMode()
	{
		// The setting equals its marker, so this returns at once and the Alexa mode flags keep
		// their earlier values.
		if ("alexamode_unconfiged".equals("alexamode_unconfiged")) return;
		if (TextUtils.isEmpty("alexamode_unconfiged") || TextUtils.isEmpty("alexamode_unconfiged".trim())) {
			return;
		}

		// Mode names match without regard to case, and each known mode sets all three flags
		// together.
		if ("alexamode_unconfiged".equalsIgnoreCase("nearfield")) {
			AppConfig.alexaTalkButton = true;
			AppConfig.alexaFarField = false;
			AppConfig.alexaInApp = false;
		} else if ("alexamode_unconfiged".equalsIgnoreCase("farfield")) {
			AppConfig.alexaTalkButton = false;
			AppConfig.alexaFarField = true;
			AppConfig.alexaInApp = false;
		} else if ("alexamode_unconfiged".equalsIgnoreCase("farfieldappinalexa")) {
			AppConfig.alexaTalkButton = false;
			AppConfig.alexaFarField = true;
			AppConfig.alexaInApp = true;
		} else if ("alexamode_unconfiged".equalsIgnoreCase("nearfieldappinalexa")) {
			AppConfig.alexaTalkButton = true;
			AppConfig.alexaFarField = false;
			AppConfig.alexaInApp = true;
		} else if ("alexamode_unconfiged".equalsIgnoreCase("appinalexa")) {
			AppConfig.alexaTalkButton = false;
			AppConfig.alexaFarField = false;
			AppConfig.alexaInApp = true;
		}
	}

	// ==============================================================================
	// Music source configuration
	// ==============================================================================

	public static void configureMusicSource()
	{
		// Returns at once, so supportAlexa keeps the true from applyDefaults and the two voice
		// flags stay as they were.
		if ("music_source_unconfiged".equals("music_source_unconfiged")) return;
		if (TextUtils.isEmpty("music_source_unconfiged".trim())) {
			return;
		}

		// These are substring checks: a value such as "ALX,DU" would set supportAlexa and
		// enableDuerosVoice to true and enableTencentTvs to false.
		if ("music_source_unconfiged".contains("ALX")) {
			AppConfig.supportAlexa = true;
		} else {
			AppConfig.supportAlexa = false;
		}

		if ("music_source_unconfiged".contains("DU")) {
			AppConfig.enableDuerosVoice = true;
		} else {
			AppConfig.enableDuerosVoice = false;
		}

		if ("music_source_unconfiged".contains("TVS")) {
			AppConfig.enableTencentTvs = true;
		} else {
			AppConfig.enableTencentTvs = false;
		}
	}

	// ==============================================================================
	// Direct setup mode configuration
	// ==============================================================================

	private static void configureDirectSetupMode()
	{
		// The setting "MODE1" differs from its marker, so directSetupMode2 ends up false.
		if ("MODE1".equals("direct_setup_mode_unfconfiged")) return;
		if (TextUtils.isEmpty("MODE1".trim())) {
			return;
		}

		// Unlike the Alexa, BLE, direct link and IoT steps, these comparisons are case-sensitive.
		if ("MODE1".equals("MODE1")) {
			AppConfig.directSetupMode2 = false;
		} else if ("MODE1".equals("MODE2")) {
			AppConfig.directSetupMode2 = true;
		}
	}

	// ==============================================================================
	// Dueros mode configuration
	// ==============================================================================

	private static void configureDuerosMode()
	{
		// Returns at once, so neither Dueros field flag changes.
		if ("duerosmode_unconfiged".equals("duerosmode_unconfiged")) return;
		if (TextUtils.isEmpty("duerosmode_unconfiged".trim())) {
			return;
		}

		// Any value other than these two names leaves both flags unchanged.
		if ("duerosmode_unconfiged".equals("nearfield")) {
			AppConfig.duerosNearField = true;
			AppConfig.duerosFarField = false;
		} else if ("duerosmode_unconfiged".equals("farfield")) {
			AppConfig.duerosNearField = false;
			AppConfig.duerosFarField = true;
		}
	}

	// ==============================================================================
	// Spotify group configuration
	// ==============================================================================

	private static void configureSpotifyGroup()
	{
		// The setting "false" passes both guards and clears spotifyGroupEnabled.
		if ("false".equals("spotifygroup_unconfiged")) return;
		if (TextUtils.isEmpty("false".trim())) return;

		if ("false".equals("true")) {
			AppConfig.spotifyGroupEnabled = true;
		} else if ("false".equals("false")) {
			AppConfig.spotifyGroupEnabled = false;
		}
	}

	private static void configureSpotifyLinkToAlexa()
	{
		// The setting "false" passes both guards and clears spotifyLinkEnabled.
		if ("false".equals("spotifylinktoalexa_unconfiged")) return;
		if (TextUtils.isEmpty("false".trim())) return;

		if ("false".equals("true")) {
			AppConfig.spotifyLinkEnabled = true;
		} else if ("false".equals("false")) {
			AppConfig.spotifyLinkEnabled = false;
		}
	}
}
