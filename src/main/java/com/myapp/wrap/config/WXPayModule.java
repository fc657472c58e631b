/*
 * Referenced by AppConfig.wxPay; it holds nine string settings for payment identifiers and
 * callback urls.
 */
package com.myapp.wrap.config;

public class WXPayModule {
    public String open;
    public String appId;
    public String appSecret;
    public String universalLink;
    public String key;
    public String macId;
    public String notifyUrl;
    public String clientUrl;
    public String clientBackUrl;
}
