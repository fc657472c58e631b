/*
 * Optional block; only open is copied, into wxLogin, defaulting to "0".
 */
package com.myapp.wrap.dibaqu;

public class DibaquWXLogin {
    public String open;/*是否启用微信登录*/
}
