/*
 * Utils.doBtnAction picks its case by action, and reads url and msg for the link and share cases.
 */
package com.myapp.wrap.config;

public class ButtonItem {
    public String action;
    public String url;
    public String icon;
    public String label;
    public String msg;
}
