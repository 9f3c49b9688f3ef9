package shz.cache;

/**
 * Marker type with no members.
 */
public interface CacheOperate {
}
