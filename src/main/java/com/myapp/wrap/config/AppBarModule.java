/*
 * Holds string display settings plus left and right lists of ButtonItem, and is referenced by
 * AppConfig.header.
 */
package com.myapp.wrap.config;

import java.util.List;

public class AppBarModule {
    public String open;
    public String backgroundColor;
    public String color;
    public String title;
    public List<ButtonItem> left;
    public List<ButtonItem> right;
}
