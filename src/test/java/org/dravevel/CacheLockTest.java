/*
 * Spring Boot tests that drive a CacheLock-annotated bean backed by Hazelcast. They check that
 * results pass through and that a second call with equal arguments is refused while the first
 * holds the lock. They also check that different arguments proceed, that failures surface as
 * ErrorMessageException with WEBTWOCLIENTERROR and leave no lock held, and that an empty prefix is
 * rejected before the body runs.
 */
package org.dravevel;

import static java.util.concurrent.TimeUnit.*;
import static org.dravevel.common.constants.ErrorCode.WEBTWOCLIENTERROR;
import static org.junit.jupiter.api.Assertions.*;

import com.hazelcast.core.*;
import java.util.concurrent.*;
import org.dravevel.common.error.ErrorMessageException;
import org.dravevel.lock.annotation.CacheLock;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

@SpringBootTest
@Import(CacheLockTest.Caller.class)
class CacheLockTest {

    static class Caller {
        /**
         * Each latch counts once and stays open afterwards, so only one test can use "hold".
         */
        static final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        /**
         * It stays false unless unnamed() actually runs.
         */
        static boolean ran;

        @CacheLock(prefix = "t", expire = 100, timeUnit = MILLISECONDS)
        public String run(String arg) throws Exception {
            switch (arg) {
                case "hold" -> {
                    held.countDown();
                    release.await(5, SECONDS);
                }
                case "business" -> throw new ErrorMessageException(WEBTWOCLIENTERROR);
                case "fail" -> throw new IllegalStateException();
                default -> { }
            }
            return arg;
        }

        @CacheLock(expire = 1, timeUnit = SECONDS)
        public void unnamed() {
            ran = true;
        }
    }

    @Autowired
    Caller caller;

    @Autowired
    HazelcastInstance hazelcast;

    boolean anyLocked() {
        // Each distributed object is cast to ILock, so all of them must be locks.
        return hazelcast.getDistributedObjects().stream().anyMatch(o -> ((ILock) o).isLocked());
    }

    @Test
    void returnsResultAndFreesLock() throws Exception {
        assertEquals("a", caller.run("a"));
        assertFalse(anyLocked());
    }

    @Test
    void equalArgumentsWaitOthersRun() throws Exception {
        FutureTask<String> first = new FutureTask<>(() -> caller.run("hold"));
        new Thread(first).start();
        // Waiting here ensures the background call owns "t:[hold]" before the competing call
        // starts.
        assertTrue(Caller.held.await(5, SECONDS));
        // The same key is still held past the 100 ms wait, so this call is refused.
        assertEquals(WEBTWOCLIENTERROR, assertThrows(ErrorMessageException.class, () -> caller.run("hold")).getErrorCode());
        // A different argument gives "t:[other]", which is free.
        assertEquals("other", caller.run("other"));
        Caller.release.countDown();
        assertEquals("hold", first.get());
    }

    @Test
    void failuresKeepCodeAndFreeLock() {
        // The business exception comes back wrapped, with the original as cause.
        assertNotNull(assertThrows(ErrorMessageException.class, () -> caller.run("business")).getCause());
        ErrorMessageException failed = assertThrows(ErrorMessageException.class, () -> caller.run("fail"));
        assertEquals(WEBTWOCLIENTERROR, failed.getErrorCode());
        assertInstanceOf(IllegalStateException.class, failed.getCause());
        assertFalse(anyLocked());
    }

    @Test
    void emptyPrefixRefused() {
        // The empty prefix would give key ":[]", and the test expects this to be refused.
        assertThrows(IllegalArgumentException.class, caller::unnamed);
        assertFalse(Caller.ran);
    }
}
