/*
 * Holds a single open string and is referenced by AppConfig.hideBottom.
 */
package com.myapp.wrap.config;

public class HideBottomModule {
    public String open;
}
