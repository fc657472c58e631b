/*
 * Holds six string settings, including a start and end time, and is referenced by
 * AppConfig.advertising_ext.
 */
package com.myapp.wrap.config;

public class ADExModule {
    public String open;
    public String time;
    public String action;
    public String url;
    public String start_time;
    public String end_time;
}
