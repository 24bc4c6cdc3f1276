package com.lorletro.beegoingwl.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /** Stands in for the app's end: System.exit is refused (and noted) so the test JVM lives on. */
    private static final class ExitTrap extends SecurityManager {
        volatile Integer status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    /** The app registers its handler at start; Bugly's crash report, set up after it, hands on to it. */
    @Test
    public void uncaughtExceptionOnABackgroundThreadShowsTheMessageAndEndsTheApp() throws Exception {
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            worker.start();
            worker.join();
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), trap.status);
        assertEquals("抱歉，程序出现异常，即将关闭程序", ShadowToast.getTextOfLatestToast());
    }
}
