package config;

import android.content.res.Resources;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

/**
 * All colors are read from WAApplication.instance when this class first loads, so that instance
 * must already be set. Touching any field earlier fails during static initialization.
 */
public class ThemeColors {
	private static Resources resources = WAApplication.instance.getResources();


	// 通用
	public static int colorAccent = resources.getColor(R.color.color_03b18c); // 视觉效果： 强调色
	public static int colorContentBg = resources.getColor(R.color.content_bg); //视觉效果： 主体、内容部分的背景色
	public static int colorText = resources.getColor(R.color.white);//视觉效果： 文本
	public static int colorIcon = resources.getColor(R.color.white);// 视觉效果：矢量图标的颜色
	public static int colorHeaderBg = resources.getColor(R.color.header_bg);//视觉效果： 标题、工具栏部分的背景色
	public static int colorSubText = resources.getColor(R.color.white);//视觉效果： 次要文本
	public static int colorGray = resources.getColor(R.color.gray);//视觉效果： 图标、按钮形状

	public static int colorBorder = resources.getColor(R.color.white);//视觉效果：边框

	public static int colorHighlight = resources.getColor(R.color.color_03b18c);//视觉效果：标记、高亮效果

	public static int colorMuted = resources.getColor(R.color.gray);//视觉效果：弱化

	public static int colorDark = resources.getColor(R.color.color_0A232a);// 暗
	public static int colorLight = resources.getColor(R.color.white);// 亮
	public static int colorDeep = resources.getColor(R.color.color_14272d);//深
	public static int colorTint = resources.getColor(R.color.color_03b18c);//浅
	/**
	 * This is a literal rather than a resource, and neither apply method reassigns it.
	 */
	public static int colorNone = 0xffffffff;

	public static int colorHint = resources.getColor(R.color.white);//弱
	public static int colorDisabled = resources.getColor(R.color.gray);//暗
	public static int colorActive = resources.getColor(R.color.color_03b18c);//活
	public static int colorSelected = resources.getColor(R.color.color_406C63);//选

	public static int colorSurface = resources.getColor(R.color.white); // 表面的背景色
	public static int colorOverlay = resources.getColor(R.color.white);// 覆盖内容的颜色

	public static int colorPrimary = resources.getColor(R.color.color_03b18c); // 主要强调或正文文本颜色
	public static int colorSecondary = resources.getColor(R.color.gray); // 次要文本、标题文本
	public static int colorAlt = resources.getColor(R.color.color_406C63); //替代前景颜色

	public static int colorBackdrop = resources.getColor(R.color.color_03b18c);//背景颜色
	public static int colorTitle = resources.getColor(R.color.white);//标题颜色
	public static int colorSubtitle = resources.getColor(R.color.white);//子标题颜色
	public static int colorBlack = resources.getColor(R.color.black);//黑色

	public static int colorLabel = resources.getColor(R.color.gray);// 标签颜色

	public static int colorIndicator = resources.getColor(R.color.white);//指示器颜色

	public static int colorTrack = resources.getColor(R.color.gray);//轨道颜色

	public static int colorFrame = resources.getColor(R.color.white);// 边框颜色

	public static int colorPanel = resources.getColor(R.color.color_0A232a);//控制面板颜色

	public static int colorRow = resources.getColor(R.color.white);// 行颜色
	public static int colorBar = resources.getColor(R.color.color_03b18c);//bar颜色
	public static int colorLine = resources.getColor(R.color.color_03b18c);//行颜色
	public static int colorFill = resources.getColor(R.color.gray);//填充颜色
	public static int colorWatermark = resources.getColor(R.color.color_acacac);//水印、低权重细节
	public static int colorLink = resources.getColor(R.color.color_1e87f6);//link 可点击文字

	/**
	 * This group, like colorText, colorFrame, colorFill, colorWatermark and colorLink, is set only
	 * here. No apply method changes it.
	 */
	public static int colorCard = resources.getColor(R.color.white);// 卡片颜色
	public static int colorHeading = resources.getColor(R.color.gray);//标题颜色
	public static int colorCaption = resources.getColor(R.color.white);//说明文字颜色
	public static int colorFooter = resources.getColor(R.color.gray);//页脚颜色


	/**
	 * Order matters: the defaults go first and the dark set then overwrites them. The fields are
	 * plain static ints, so a value a view has already copied stays as it was. Read the fields
	 * again after calling this.
	 */
	public static void applyTheme() {
		applyDefaultTheme();

		if (AppConfig.darkThemeEnabled) {
			applyDarkTheme();
		}
	}

	/**
	 * This overrides only the fields it lists. colorAlt keeps its default value.
	 */
	private static void applyDarkTheme() {
		colorAccent = resources.getColor(R.color.color_E5000000); //视觉效果： 强调色
		colorHeaderBg = resources.getColor(R.color.white);//视觉效果： 标题、工具栏部分的背景色
		colorSubText = resources.getColor(R.color.color_E5000000);//视觉效果： 次要文本
		colorGray = resources.getColor(R.color. color_55000000);//视觉效果： 图标、按钮形状。
		colorIcon = resources.getColor(R.color.color_E5000000);// 视觉效果：矢量图标的颜色
		colorSecondary = resources.getColor(R.color.color_666666); // 次要文本、标题文本
		colorOverlay = resources.getColor(R.color.color_E5000000);// 覆盖内容的颜色
		colorPrimary = resources.getColor(R.color.color_E5000000); // 主要强调或正文文本颜色
		colorContentBg = resources.getColor(R.color.white); //视觉效果： 主体、内容部分的背景色

		colorTint = resources.getColor(R.color.color_E5000000);//浅
		colorDark = resources.getColor(R.color.transparent);// 暗
		colorLight = resources.getColor(R.color. color_E5000000);// 亮

		colorHint = resources.getColor(R.color. color_E5000000);// 弱
		colorDisabled = resources.getColor(R.color.color_55000000);//暗
		colorHighlight = resources.getColor(R.color.color_E5000000);//标记、高亮效果。

		colorMuted = resources.getColor(R.color.color_666666);//弱化
		colorBorder = resources.getColor(R.color.color_E5000000);//边框
		colorDeep = resources.getColor(R.color.white);//深
		colorTitle = resources.getColor(R.color.color_E5000000);//标题颜色
		colorSubtitle = resources.getColor(R.color.white);//子标题颜色
		colorBackdrop = resources.getColor(R.color.transparent);//背景颜色
		colorIndicator = resources.getColor(R.color.color_E5000000);//指示器颜色
		colorTrack = resources.getColor(R.color.color_55000000);//轨道颜色

		colorBlack = resources.getColor(R.color.color_E5000000);//黑色
		colorLabel = resources.getColor(R.color.color_666666);//标签颜色
		colorPanel = resources.getColor(R.color.transparent);//控制面板颜色
		colorRow = resources.getColor(R.color.color_E5000000);//行颜色
		colorBar = resources.getColor(R.color.color_E5000000);//bar颜色
		colorLine = resources.getColor(R.color.color_E5000000);//行颜色
		colorActive = resources.getColor(R.color.color_E5000000);//活
		colorSelected = resources.getColor(R.color.color_55000000);//选
		colorSurface = resources.getColor(R.color.white); // 表面的背景色
	}

	/**
	 * Every field the dark set writes is reset to its default here, so running this again with
	 * the dark flag off restores the default look. The three background fields are then made
	 * transparent when transparentBackground is true.
	 */
	private static void applyDefaultTheme() {
		// 通用色

		colorSecondary = resources.getColor(R.color.gray); // 次要文本、标题文本
		colorPrimary = resources.getColor(R.color.color_03b18c); // 主要强调或正文文本颜色

		colorOverlay = resources.getColor(R.color.white);// 覆盖内容的颜色
		colorAlt = resources.getColor(R.color.color_406C63); //替代前景颜色

		colorAccent = resources.getColor(R.color.color_03b18c); // 视觉效果： 强调色
		colorContentBg = resources.getColor(R.color.content_bg); //视觉效果： 主体、内容部分的背景色
		colorIcon = resources.getColor(R.color.white);// 视觉效果：矢量图标的颜色
		colorHeaderBg = resources.getColor(R.color.header_bg);//视觉效果： 标题、工具栏部分的背景色
		colorSubText = resources.getColor(R.color.white);//视觉效果： 次要文本
		colorGray = resources.getColor(R.color.gray);//视觉效果： 图标、按钮形状
		colorBorder = resources.getColor(R.color.white);//视觉效果：边框
		colorHighlight = resources.getColor(R.color.color_03b18c);//视觉效果：标记、高亮效果
		colorMuted = resources.getColor(R.color.gray);//视觉效果：弱化
		colorDark = resources.getColor(R.color.color_0A232a);// 暗
		colorLight = resources.getColor(R.color.white);// 亮
		colorDeep = resources.getColor(R.color.color_14272d);//深
		colorTint = resources.getColor(R.color.color_03b18c);//浅
		colorHint = resources.getColor(R.color.white);//弱
		colorDisabled = resources.getColor(R.color.gray);//暗
		colorActive = resources.getColor(R.color.color_03b18c);//活
		colorSelected = resources.getColor(R.color.color_406C63);//选
		colorSurface = resources.getColor(R.color.white); // 表面的背景色
		colorBackdrop = resources.getColor(R.color.color_03b18c);//背景颜色
		colorTitle = resources.getColor(R.color.white);//标题颜色
		colorSubtitle = resources.getColor(R.color.white);//子标题颜色
		colorBlack = resources.getColor(R.color.black);//黑色
		colorLabel = resources.getColor(R.color.gray);// 标签颜色
		colorIndicator = resources.getColor(R.color.white);//指示器颜色
		colorTrack = resources.getColor(R.color.gray);//轨道颜色
		colorPanel = resources.getColor(R.color.color_0A232a);//控制面板颜色
		colorRow = resources.getColor(R.color.white);// 行颜色
		colorBar = resources.getColor(R.color.color_03b18c);//bar颜色
		colorLine = resources.getColor(R.color.color_03b18c);//行颜色

		// This runs before the dark set. That set then makes colorDark and colorBackdrop
		// transparent as well, but turns colorContentBg white.
		if (AppConfig.transparentBackground) {
			colorContentBg = resources.getColor(R.color.transparent); //视觉效果： 主体、内容部分的背景色
			colorBackdrop = resources.getColor(R.color.transparent);//背景颜色
			colorDark = resources.getColor(R.color.transparent);// 暗
		}


	}
}
