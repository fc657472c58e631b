package com.myapp.wrap.dibaqu;

/**
 * type "1" becomes module type "2"; anything else, null included, becomes "1".
 */
public class InjectJSItem {
    public String open; /*是否启用*/
    public String quoteJs; /*是否内嵌js脚本*/
    public String injectJSURL; /*内嵌js地址*/
    public String type; /*0为url, 1为代码块模式*/
    public String url; /*JS文件URL*/
    public String content; /*JS内容*/
}
