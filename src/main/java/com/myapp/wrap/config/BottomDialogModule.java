/*
 * Holds a single open string and is referenced by AppConfig.bottomBar.
 */
package com.myapp.wrap.config;

public class BottomDialogModule {
    public String open;
}
