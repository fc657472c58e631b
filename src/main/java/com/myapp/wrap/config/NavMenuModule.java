/*
 * Referenced by AppConfig.drawer; it holds color and display strings and a list of ButtonItem.
 */
package com.myapp.wrap.config;

import java.util.List;

public class NavMenuModule {
    public String open;
    public String showIcon;
    public String backgroundColor;
    public String topColor;
    public String lineColor;
    public String color;
    public List<ButtonItem> list;
}
