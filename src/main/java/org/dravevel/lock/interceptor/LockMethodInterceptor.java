/*
 * Runs each public method annotated with CacheLock under a Hazelcast distributed lock. The key
 * comes from the injected CacheKeyGenerator and must be built before the lock is looked up. The
 * method proceeds only if tryLock succeeds within the annotation's expire and time unit. Failures
 * inside the try end as ErrorMessageException, and the finally block releases the lock only if
 * this thread holds it.
 */
package org.dravevel.lock.interceptor;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.Assert;
import org.dravevel.common.constants.ErrorCode;
import org.dravevel.common.error.ErrorMessageException;
import org.dravevel.lock.annotation.CacheLock;

/**
 * Hazelcast 缓存锁 AOP
 */
@Aspect
@Configuration
public class LockMethodInterceptor {
    private static final Logger log = LoggerFactory.getLogger(LockMethodInterceptor.class);

    private final CacheKeyGenerator cacheKeyGenerator;

    private final HazelcastInstance hazelcastInstance;

    public LockMethodInterceptor(CacheKeyGenerator cacheKeyGenerator, HazelcastInstance hazelcastInstance) {
        this.cacheKeyGenerator = cacheKeyGenerator;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * 切面
     */
    @Around("execution(public * *(..)) && @annotation( org.dravevel.lock.annotation.CacheLock)")
    public Object interceptor(ProceedingJoinPoint pjp) {
        // 获取方法
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Method method = signature.getMethod();
        CacheLock lock = method.getAnnotation(CacheLock.class);
        // key 不能为空
        Assert.hasText(lock.prefix(), "lock key don't null...");
        // 获取自定义 key
        final String lockKey = cacheKeyGenerator.getLockKey(pjp);
        // Calls with the same key get the same cluster-wide lock, so equal keys serialize across
        // members.
        ILock iLock = hazelcastInstance.getLock(lockKey);
        // With tryLock(time, unit), expire is how long to wait for the lock, not how long it is
        // held.
        try {
            // 获取锁
            boolean isLocked = iLock.tryLock(lock.expire(), lock.timeUnit());
            // The exception thrown here is caught by the Throwable handler below and rethrown as a
            // copy.
            if (!isLocked) {
                // 获取锁失败并抛出自定义异常
                throw new ErrorMessageException(ErrorCode.WEBTWOCLIENTERROR);
            }
            // 执行方法
            return pjp.proceed();
        } catch (InterruptedException e) {
            log.error("加锁异常, error = {}", e.getMessage());
            // Restores the interrupt flag cleared by tryLock; control then falls through to the
            // generic throw after the finally.
            Thread.currentThread().interrupt();
        } catch (Throwable throwable) {
            // Lock failures and business ErrorMessageExceptions are rethrown wrapped; any other
            // Throwable becomes the generic error's cause.
            if (throwable instanceof ErrorMessageException) {
                throw new ErrorMessageException((ErrorMessageException) throwable);
            }
            // initCause returns Throwable, hence the cast back to ErrorMessageException.
            throw (ErrorMessageException) new ErrorMessageException(ErrorCode.WEBTWOCLIENTERROR).initCause(throwable);
        } finally {
            // 释放锁 (仅在当前线程持有锁时)
            if (iLock.isLockedByCurrentThread()) {
                // The guard skips unlock after a failed or interrupted tryLock, where unlocking a
                // lock not held would throw.
                iLock.unlock();
            }
        }
        // Reached after interruption.
        throw new ErrorMessageException(ErrorCode.WEBTWOCLIENTERROR);
    }

}
