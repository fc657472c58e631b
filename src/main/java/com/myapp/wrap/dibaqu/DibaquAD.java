/*
 * Optional ad block; ConfigAdapter copies all four fields unchanged into ADModule.
 */
package com.myapp.wrap.dibaqu;

public class DibaquAD {
    public String open;
    public String time;
    public String action;
    public String url;
}
