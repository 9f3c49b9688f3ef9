package shz.cache;

/**
 * @see java.lang.ref.Reference
 * @see SingleCache
 * @see ObjectPool
 */
public enum RefType {
    /**
     * Soft references are kept until memory runs low; weak ones are cleared at the next
     * collection.
     */
    SOFT,
    WEAK,
}
