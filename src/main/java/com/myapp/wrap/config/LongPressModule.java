/*
 * Referenced by AppConfig.longPress; it holds an open string plus eleven separate string switches,
 * one for each long-press option.
 */
package com.myapp.wrap.config;

public class LongPressModule {
    public String open;
    public String downloadImg;
    public String copyText;
    public String copyUrl;
    public String qrcode;
    public String copyImgUrl;
    public String openWeb;
    public String qecodeOpenWeb;
    public String wxShareImg;
    public String shareImg;
    public String captureScreen;
    public String captureFullWeb;
}
