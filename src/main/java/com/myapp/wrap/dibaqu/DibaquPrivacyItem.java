package com.myapp.wrap.dibaqu;

/**
 * Each field is copied to AppConfig.agreement as is. open replaces the "0" default only when this
 * block exists.
 */
public class DibaquPrivacyItem {
    /** 是否开启协议功能 */
    public String open;
    /** 标题 */
    public String title;
    /** 内容 */
    public String content;
    /** 不同意的文字 */
    public String cancleBtn;
    /** 同意的文字 */
    public String confirmBtn;
    /** 超链接1 */
    public String leftLink;
    /** 超链接2 */
    public String rightLink;
    /** 超链接1显示文字 */
    public String leftText;
    /** 超链接2显示文字 */
    public String rightText;
    /** 隐私政策弹窗, 分上弹出和中间弹出两种模式; 上:top , 中间:middle */
    public String type;
}
