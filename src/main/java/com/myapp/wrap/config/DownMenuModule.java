/*
 * Holds a single open string and is referenced by AppConfig.dropdownBar.
 */
package com.myapp.wrap.config;

public class DownMenuModule {
    public String open;
}
