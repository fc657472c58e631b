/*
 * Holds four string settings and is referenced by AppConfig.hotUpdate.
 */
package com.myapp.wrap.config;

public class HotUpdateModule {
    public String open;
    public String title;
    public String content;
    public String conform;
}
