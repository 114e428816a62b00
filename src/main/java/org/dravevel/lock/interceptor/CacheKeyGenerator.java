package org.dravevel.lock.interceptor;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Builds the Hazelcast lock name from the join point; calls with equal keys serialize against each
 * other.
 */
public interface CacheKeyGenerator {

    /**
     * 获取 AOP 参数,生成指定缓存 Key
     *
     * @param pjp PJP
     * @return 缓存 KEY
     */
    String getLockKey(ProceedingJoinPoint pjp);

}
