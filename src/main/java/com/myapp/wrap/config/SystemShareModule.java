/*
 * Holds a single open string and is referenced by AppConfig.share.
 */
package com.myapp.wrap.config;

public class SystemShareModule {
    public String open;
}
