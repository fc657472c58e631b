/*
 * Referenced by AppConfig.cache; it holds two strings and an int clear_size.
 */
package com.myapp.wrap.config;

public class ClearCacheModule {
    public String open;
    public String auto_clear;
    public int clear_size;
}
