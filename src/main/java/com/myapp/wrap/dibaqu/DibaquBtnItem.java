package com.myapp.wrap.dibaqu;

public class DibaquBtnItem {
    public String icon;/*图标*/
    public String text;/*文字*/
    /**
     * Unlike ButtonItem, action here is a text tag or URL, not a numeric code.
     */
    public String action;/*动作: @home, @back, @share, @sideBar, @systemBrowser|url, http... */
}
