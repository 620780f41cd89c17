package torsara.com.torsara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.auth.ApiRequestAccess;
import torsara.stub.device.Device;
import torsara.stub.server.StubServer;

/**
 * Runs the app under Robolectric against the replacement server, on a phone set up by
 * {@link Device#phone}. Each test class gets a fresh JVM (see the pom), so the server is started
 * once per class and the app's statics start clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** A seed user of the replacement server. */
    public static final String DANA = "+972502345678";

    protected static StubServer server;

    protected Application app;
    protected Device device;

    @BeforeClass
    public static void startServer() throws Exception {
        // Test runs from other checkouts on this machine may hold the port for a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = new StubServer().start();
            } catch (java.net.BindException e) {
                if (tries > 600) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        device = Device.phone(app);
    }

    /**
     * Runs the main looper until the condition holds, while the app's background threads work.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Signs in through the app's own requests, with the code the server "sent".
     */
    protected User signIn(String phone) {
        final boolean[] done = new boolean[1];
        final String[] error = new String[1];
        final ApiRequestAccess api = new ApiRequestAccess(app);
        final TAction<String> onFail = new TAction<String>() {
            @Override
            public void execute(String s) {
                error[0] = s;
            }
        };
        api.request(phone, new Action() {
            @Override
            public void execute() {
                api.login(phone, server.lastCode(phone), new Action() {
                    @Override
                    public void execute() {
                        done[0] = true;
                    }
                }, onFail);
            }
        }, onFail);
        waitFor("sign-in of " + phone, () -> done[0] || error[0] != null);
        if (error[0] != null) {
            fail("sign-in failed: " + error[0]);
        }
        return UserManager.getInstance().getCurrentUser();
    }
}
