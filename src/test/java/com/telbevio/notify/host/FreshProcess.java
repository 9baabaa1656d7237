package com.telbevio.notify.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Host stand-in for a freshly installed app's process: the app keeps its state in static fields,
 * which live as long as its process, so each test gets its own Robolectric sandbox (class loader)
 * instead of sharing one with the tests before it.
 */
public class FreshProcess extends RobolectricTestRunner {

    private static int processes;

    public FreshProcess(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A configuration of its own (naming a class that does not exist) keys a sandbox of its own.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + processes++).build();
    }
}
