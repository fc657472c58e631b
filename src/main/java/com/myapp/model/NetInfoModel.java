package com.myapp.model;

/**
 * 网络信息（getNetInfo 返回给网页）
 */
public class NetInfoModel {
    /** 网络类型：WIFI / MOBILE / NONE ... */
    public String type;
    /** 本机 IP */
    public String ip;
}
