/*
 * Optional block; all four fields are copied unchanged into hotUpdate.
 */
package com.myapp.wrap.dibaqu;

public class DibaquHotUpdate {
    public String open;
    public String title;
    public String content;
    public String conform;
}
