/*
 * Referenced by AppConfig.footer; it holds color and display strings, an int navigatorHeight, and
 * a list of ButtonItem.
 */
package com.myapp.wrap.config;

import java.util.List;

public class BottomNavModule {
    public String open;
    public String backgroundColor;
    public String color;
    public String selectedColor;
    public String showType;
    public String show;
    public int navigatorHeight;
    public List<ButtonItem> list;
}
