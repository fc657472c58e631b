/*
 * Holds three string settings and is referenced by AppConfig.loadStyle.
 */
package com.myapp.wrap.config;

public class LoadingStyleModule {
    public String open;
    public String color;
    public String type;
}
