/*
 * Holds a single open string and is referenced by AppConfig.installTip.
 */
package com.myapp.wrap.config;

public class InstallTipModule {
    public String open;
}
