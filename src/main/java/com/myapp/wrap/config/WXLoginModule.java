/*
 * Holds a single open string and is referenced by AppConfig.wxLogin.
 */
package com.myapp.wrap.config;

public class WXLoginModule {
    public String open;
}
