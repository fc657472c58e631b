/*
 * Holds a single open string and is referenced by AppConfig.useX5.
 */
package com.myapp.wrap.config;

public class X5Module {
    public String open;
}
