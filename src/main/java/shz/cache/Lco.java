/*
 * Two constants naming local cache operations, usable as a CacheOperate.
 */
package shz.cache;

/**
 * 本地缓存操作
 */
public enum Lco implements CacheOperate {
    GET,
    DEL,
}
