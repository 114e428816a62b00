/*
 * Builds lock keys from the method's CacheLock prefix, a colon and its arguments, so equal
 * arguments give equal keys.
 */
package org.dravevel.lock.interceptor;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.dravevel.lock.annotation.CacheLock;
import org.springframework.stereotype.Component;

/**
 * Key: the {@link CacheLock} prefix and the arguments.
 */
@Component
public class LockKeyGenerator implements CacheKeyGenerator {

    @Override
    public String getLockKey(ProceedingJoinPoint pjp) {
        // The intercepted method must carry CacheLock, or prefix() fails on null.
        CacheLock lock = ((MethodSignature) pjp.getSignature()).getMethod().getAnnotation(CacheLock.class);
        // For prefix "t" and argument "a" this yields "t:[a]"; with no arguments, "t:[]".
        return lock.prefix() + ":" + Arrays.deepToString(pjp.getArgs());
    }

}
