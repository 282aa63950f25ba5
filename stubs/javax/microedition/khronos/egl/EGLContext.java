/*
 * Stand-in for the device's EGL and OpenGL ES, for the Robolectric host, where Android's own
 * EGLContext loads the native EGL and fails. getEGL() hands out an EGL10 whose calls do nothing,
 * except eglCreateContext, which returns a context whose GL10 does nothing on every call and
 * answers its type's zero. It draws nothing and keeps nothing.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLContext {
	public abstract GL getGL();

	public static EGL getEGL() {
		return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class },
				(proxy, method, args) -> !method.getName().equals("eglCreateContext") ? zero(method.getReturnType())
						: new EGLContext() {
							public GL getGL() {
								return (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
										(gl, call, values) -> zero(call.getReturnType()));
							}
						});
	}

	private static Object zero(Class<?> type) {
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
