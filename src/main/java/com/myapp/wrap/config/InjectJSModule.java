/*
 * Holds six string settings and is referenced by AppConfig.injectJs.
 */
package com.myapp.wrap.config;

public class InjectJSModule {
    public String open;
    public String quoteJs;
    public String bufanJSURL;
    public String type;
    public String url;
    public String content;
}
