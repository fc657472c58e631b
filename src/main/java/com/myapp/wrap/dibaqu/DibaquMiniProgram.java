/*
 * Optional block; only open is copied, into launchMiniProgram.
 */
package com.myapp.wrap.dibaqu;

public class DibaquMiniProgram {
    public String open;
}
