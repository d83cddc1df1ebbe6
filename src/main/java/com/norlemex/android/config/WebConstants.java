package com.norlemex.android.config;

/**
 *	web常量
 *
 */
public class WebConstants {
	//传递数据的key
	public static String dataKey = "kData";
	//WebViewActivity 标题key
	public static String titleKey = "webViewActivityTitle";
	//WebViewActivity url key
	public static String urlKey = "webViewActivityURL";
	//WebViewActivity 参数key
	public static String paramsKey = "webViewActivityParams";
	//WebViewActivity 选项key
	public static String optionsKey = "webViewActivityOptions";
	//WebViewActivity 标题类型key
	public static String titleTypeKey = "webViewTitleType";

	//申请窗口
	public static String indexActivityUrl = "https://ecentre.spdbccc.com.cn/creditcard/indexActivity.htm?data=P1393938";
	//申请基本信息
	public static String basicInfoUrl = "https://ecentre.spdbccc.com.cn/creditcard/toBasicInfo.htm";
	//申请详细信息
	public static String detailInfoUrl = "https://ecentre.spdbccc.com.cn/creditcard/toDetailInfo.htm";
	//申请确认信息
	public static String confirmUrl = "https://ecentre.spdbccc.com.cn/creditcard/toConfirm.htm";
	//申请提交
	public static String submitUrl = "https://ecentre.spdbccc.com.cn/creditcard/toSubmit.htm";
	//申请进度查询
	public static String applyProgressUrl = "http://www.spdbccc.com.cn/spdb/cupd/applyProgress.do?method=index";
	//信用卡状态key
	public static String creditCardStatusKey = "CreditCardStatus";
	//是否展示风控key
	public static String isSafetyShowKey = "isSafetyShow";

}
