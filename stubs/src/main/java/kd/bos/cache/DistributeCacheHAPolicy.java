/* Stand-in of the platform host: the cache's availability policy (nothing to set here). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
