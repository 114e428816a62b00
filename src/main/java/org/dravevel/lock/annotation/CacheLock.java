/*
 * Marks a method to run under a lock keyed from prefix, waiting up to expire in timeUnit.
 */
package org.dravevel.lock.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 方法级分布式锁
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheLock {

    /** 锁前缀 */
    String prefix() default "";

    /** 获取锁的等待时间 */
    long expire();

    /**
     * For example, expire = 100 with MILLISECONDS means a 100 ms wait.
     */
    TimeUnit timeUnit();

}
