/*
 * Optional block; when present, ConfigAdapter copies all nine fields unchanged into WXPayModule.
 */
package com.myapp.wrap.dibaqu;

public class DibaquWXPay {
    public String open;/*是否启用微信支付*/
    public String appId;
    public String appSecret;
    public String universalLink;
    public String key;
    public String macId;
    public String notifyUrl;
    public String clientUrl;
    public String clientBackUrl;
}
