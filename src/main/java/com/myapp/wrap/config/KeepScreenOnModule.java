/*
 * Holds a single open string and is referenced by AppConfig.keepScreen.
 */
package com.myapp.wrap.config;

public class KeepScreenOnModule {
    public String open;
}
