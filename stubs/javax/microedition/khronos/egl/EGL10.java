/*
 * Stand-in for the device's EGL, for the Robolectric host: only the methods and objects that
 * FallBallSurfaceView uses. Android's own EGL10 builds its objects from the native GLImpl, which
 * Robolectric can't load. EGLContext.getEGL() hands out an implementation that does nothing.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
	Object EGL_DEFAULT_DISPLAY = new Object();
	EGLContext EGL_NO_CONTEXT = new EGLContext() {
		public javax.microedition.khronos.opengles.GL getGL() {
			return null;
		}
	};
	EGLSurface EGL_NO_SURFACE = new EGLSurface() {};

	EGLDisplay eglGetDisplay(Object native_display);
	boolean eglInitialize(EGLDisplay display, int[] major_minor);
	boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config);
	EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list);
	EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list);
	boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
	boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
	int eglGetError();
	boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
	boolean eglDestroyContext(EGLDisplay display, EGLContext context);
	boolean eglTerminate(EGLDisplay display);
}
