/*
 * Holds a single open string and is referenced by AppConfig.zoom.
 */
package com.myapp.wrap.config;

public class ZoomModule {
    public String open;
}
