package jp.wellavio.io_explorer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps the JNI bridge and the classes it returns out of Robolectric's sandboxes, so that every
 * sandbox shares the one native library the JVM may load.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Every class the bridge passes across JNI needs a line here; any class left out would be
		// loaded again in each sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("jp.wellavio.io_explorer.usb.MSDosFatLibJniBridge")
				.doNotAcquireClass("jp.wellavio.io_explorer.usb.JNIFSChildItem")
				.doNotAcquireClass("jp.wellavio.io_explorer.usb.JNIFSStatItem")
				.doNotAcquireClass("jp.wellavio.io_explorer.usb.JNIFSStatFSItem")
				.build();
	}
}
