/*
 * Optional update block; all six fields are copied unchanged into strongUpdate.
 */
package com.myapp.wrap.dibaqu;

public class DibaquAppUpdate {
    public String open;
    public String title;
    public String content;
    public String conform;
    public String cancel;
    public String url;
}
