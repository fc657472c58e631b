package com.myapp.wrap.dibaqu;

/**
 * userAgent is copied to the module's content field. An absent block means the UA setting stays
 * off.
 */
public class UserAgentModule {
    public String open;/*是否启动*/
    public String type;/*模式  1-追加自定义UA 不传或其他-设置或替换UA*/
    public String userAgent;/*UA内容*/
}
