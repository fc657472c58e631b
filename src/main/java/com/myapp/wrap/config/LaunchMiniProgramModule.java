/*
 * Holds a single open string and is referenced by AppConfig.launchMiniProgram.
 */
package com.myapp.wrap.config;

public class LaunchMiniProgramModule {
    public String open;
}
