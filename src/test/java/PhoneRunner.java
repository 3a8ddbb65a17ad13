import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;

/**
 * Runs a test class on a phone: MicroEmulator's headless host starts CMidlet from target/classes,
 * and each test runs on the copy of its class that the MIDlet's own class loader makes, so it sees
 * the game's state as the host runs it. The host's loader keeps no annotations, so the tests are
 * found on this side and called there by name.
 */
public final class PhoneRunner extends BlockJUnit4ClassRunner {
    private final Class<?> onPhone;

    public PhoneRunner(Class<?> test) throws Exception {
        super(test);
        // The tests sit on the app class path too, so the MIDlet's loader can load Phone and the
        // test classes.
        String path = "target/classes" + File.pathSeparator + "target/test-classes";
        org.microemu.app.Headless.main(new String[] {"--appclasspath", path, "--propertiesjad", "target/game.jad", "CMidlet"});
        Object midlet = null;
        // Waits up to 200 × 50 ms (ten seconds) for the host to publish the MIDlet.
        for (int wait = 0; midlet == null && wait < 200; ++wait) {
            Thread.sleep(50);
            midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        }

        ClassLoader loader = midlet.getClass().getClassLoader();
        // Boot runs once per test class, so every test in the class shares one running game and
        // must leave it usable.
        loader.loadClass("Phone").getDeclaredMethod("boot").invoke(null);
        onPhone = loader.loadClass(test.getName());
    }

    protected Object createTest() throws Exception {
        // Instances come from the phone-side class, so their static fields are the host's game.
        return onPhone.getDeclaredConstructor().newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    onPhone.getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // Rethrows the cause so JUnit reports the test's own assertion rather than the
                    // reflection wrapper.
                    throw e.getCause();
                }
            }
        };
    }
}
