/*
 * Relative endpoint paths and HTML page names as string constants. The ".action" entries start
 * with "/", and the page entries do not.
 */
package com.norlemex.android.http.api;

public interface API {
    String Login_API = "/login.action";
    String Logout_API = "/logout.action";
    String WorkKey_API = "/getWorkKey.action";
    String HeartBeat_API = "/heartBeat.action";
    String Send_Mobile_Msg_API = "/sendMobileMessage.action";
    String Check_ImageCode_And_PhoneCode_API = "/checkImageCodeAndPhoneMessage.action";
    String Img_Verify_Code_API = "/getImageCode.action";
    String AUTH_STATUS = "/authStatus.action";
    String CHECK_IS_DREDGE_MACHINE = "/checkIsDredgeMachine.action";
    String GET_PIV_INFO = "/getLeaguerInfo.action";
    String GETDISCOUNTLIST = "/getDiscountList.action";
    String GETFIRSTPAGE = "/getFirstPage.action";
    String PERFECT_UNION_MANAGE = "/perfectUnionManage.action";
    String REPORT_ONLINE_DICT_AREA = "/reportOnlineDictArea.action";
    String REPORT_ONLINE_PAY_MERCHANT = "/reportOnlinePayMerchant.action";
    String GETDISCOUNTACCOUNT = "/getDiscountAccount.action";
    String QUERY_ONLINE_PAY_CATEGORY = "/queryOnlinePayCategory.action";
    String ROBOT_CHAT_API = "/userInfo.action";
    String GET_FEE = "/getFee.action";

    // html pages
    String VIPH5_API = "member.html";
    String PRIVACY_AGREEMENT_API = "privacy-agreement.html";
    String VIP_AGREMENT_API = "vip-agreement.html";
    String DISCOUNT_API = "discount.html";
    String ServiceCharge_API = "ServiceCharge.html";

}
