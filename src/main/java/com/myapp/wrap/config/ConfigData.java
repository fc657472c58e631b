/*
 * Wraps an int code, a message and one AppConfig, and is held by AppConfig.data.
 */
package com.myapp.wrap.config;

public class ConfigData {
    public int code;
    public String msg;
    public AppConfig data;
}
