/*
 * Holds two string settings and is referenced by AppConfig.noNet.
 */
package com.myapp.wrap.config;

public class NoNetModule {
    public String open;
    public String blockWebError;
}
