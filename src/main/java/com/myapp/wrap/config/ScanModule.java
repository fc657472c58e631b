/*
 * Holds a single open string and is referenced by AppConfig.scan.
 */
package com.myapp.wrap.config;

public class ScanModule {
    public String open;
}
