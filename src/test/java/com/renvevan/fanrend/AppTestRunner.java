/*
 * Robolectric runner that adds one bytecode interceptor, so that System.exit calls made in the app
 * package write the exit code to a system property instead of ending the test JVM.
 * createClassLoaderConfig marks the app package for instrumentation, which is what lets the
 * interceptor reach those call sites, and findInterceptors keeps Robolectric's own interceptors
 * and adds this one.
 */
package com.renvevan.fanrend;

import static java.lang.invoke.MethodType.methodType;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

// 应用代码里的 System.exit 会结束测试 JVM：这里把它换成记录退出码（系统属性 EXIT）
public class AppTestRunner extends RobolectricTestRunner {
	/**
	 * AppTest clears this property before each test, so a non-null value always comes from the
	 * current test.
	 */
	public static final String EXIT = "fanrend.exit";

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * The code is stored as text, so System.exit(0) is read back as "0".
	 */
	public static void exit(int lngStatus) {
		System.setProperty(EXIT, String.valueOf(lngStatus));
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Only instrumented classes have their System.exit calls redirected, and app classes
		// outside this package would still end the JVM.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedPackage("com.renvevan.fanrend").build();
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		// The defaults are copied first, because replacing them would drop the interceptors
		// Robolectric itself needs.
		Collection<Interceptor> cllInterceptors = new ArrayList<Interceptor>(super.findInterceptors());
		cllInterceptors.add(new SystemExitInterceptor());
		return cllInterceptors;
	}

	// Robolectric 在沙箱里用无参构造方法重新创建拦截器
	public static class SystemExitInterceptor extends Interceptor {
		public SystemExitInterceptor() {
			// Matches System.exit under any signature, and handle and getMethodHandle provide the
			// replacement.
			super(new MethodRef(System.class, "exit"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature methodSignature) {
			return (theClass, value, params) -> {
				// params[0] is the boxed int argument of System.exit(int).
				exit((Integer) params[0]);
				return null;
			};
		}

		@Override
		public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			// The handle's type, void(int), is the same as System.exit(int), so it can stand in
			// for the original call.
			return MethodHandles.lookup().findStatic(AppTestRunner.class, "exit", methodType(void.class, int.class));
		}
	}
}
