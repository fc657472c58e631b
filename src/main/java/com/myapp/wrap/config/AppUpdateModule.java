/*
 * Holds six string settings and is referenced by AppConfig.strongUpdate.
 */
package com.myapp.wrap.config;

public class AppUpdateModule {
    public String open;
    public String title;
    public String content;
    public String conform;
    public String cancel;
    public String url;
}
