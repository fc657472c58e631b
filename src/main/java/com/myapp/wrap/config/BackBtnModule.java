/*
 * Referenced by AppConfig.exit; Utils.doBtnAction clears cookies only when clearCookie is exactly
 * "1".
 */
package com.myapp.wrap.config;

public class BackBtnModule {
    public String open;
    public String back;
    public String clearCookie;
    public String type;
    public String stat;
    public String exitConfirm;
}
