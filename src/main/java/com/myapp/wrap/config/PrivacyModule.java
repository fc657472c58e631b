/*
 * Referenced by AppConfig.agreement; it holds ten strings for a title, content, two buttons, two
 * links with their texts, and a type.
 */
package com.myapp.wrap.config;

public class PrivacyModule {
    public String open;
    public String title;
    public String content;
    public String cancleBtn;
    public String confirmBtn;
    public String leftLink;
    public String rightLink;
    public String leftText;
    public String rightText;
    public String type;
}
