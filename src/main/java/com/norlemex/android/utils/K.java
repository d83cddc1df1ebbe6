/*
 * Keeps the older constant names for the web page intent keys and the credit-card application page
 * URLs. Each field simply takes its value from WebConstants, so changing WebConstants changes
 * these too.
 */
package com.norlemex.android.utils;

import com.norlemex.android.config.WebConstants;

/**
 * Old names of the web page keys and the credit-card application pages of WebConstants.
 */
public class K {
    public static final String webViewActivityTitle = WebConstants.titleKey;
    public static final String webViewActivityURL = WebConstants.urlKey;
    public static final String webViewActivityParams = WebConstants.paramsKey;
    public static final String webViewActivityOptions = WebConstants.optionsKey;
    public static final String webViewTitleType = WebConstants.titleTypeKey;

    /**
     * The application pages, in the order their suffixes number them, plus the progress query
     * page.
     */
    public static final String credit_pufa = WebConstants.indexActivityUrl;
    public static final String credit_pufa_1 = WebConstants.basicInfoUrl;
    public static final String credit_pufa_2 = WebConstants.detailInfoUrl;
    public static final String credit_pufa_3 = WebConstants.confirmUrl;
    public static final String credit_pufa_4 = WebConstants.submitUrl;
    public static final String credit_queue_pufa = WebConstants.applyProgressUrl;
}
