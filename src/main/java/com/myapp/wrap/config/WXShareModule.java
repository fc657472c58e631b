/*
 * Holds a single open string and is referenced by AppConfig.wxShare.
 */
package com.myapp.wrap.config;

public class WXShareModule {
    public String open;
}
