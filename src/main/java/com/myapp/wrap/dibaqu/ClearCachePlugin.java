package com.myapp.wrap.dibaqu;

/**
 * Cache clearing setting. When present it always turns the cache module on, whatever type holds.
 */
public class ClearCachePlugin {
    public String type;/*清除缓存插件类型: 1-启动自动清除,2-超过设定大小时自动清除*/
    /**
     * Read only when type is "2", and then copied to cache.clear_size.
     */
    public int size;/*自定清理的缓存大小*/
}
