/*
 * Stand-in for the device's OpenGL ES 1.x, used only by the start and the tests (on a device the
 * GL10 comes from GLSurfaceView). Its GL10 takes every call and draws nothing: it hands out
 * texture names from glGenTextures and keeps each call so that a run can print or check it.
 */
package com.selvotro.comics.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL implements InvocationHandler {

	/** One GL call: its method name and arguments (arrays as they were after the call). */
	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args == null ? new Object[0] : args;
		}

		public float floatArg(int i) {
			return ((Number) args[i]).floatValue();
		}

		@Override
		public String toString() {
			StringBuilder line = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				line.append(i == 0 ? "" : ", ");
				if (arg instanceof float[]) {
					line.append(Arrays.toString((float[]) arg));
				} else if (arg instanceof int[]) {
					line.append(Arrays.toString((int[]) arg));
				} else if (arg instanceof Buffer) {
					line.append(arg.getClass().getSimpleName());
				} else {
					line.append(arg);
				}
			}
			return line.append(')').toString();
		}
	}

	private final List<Call> calls = new ArrayList<Call>();
	private int lastTexture = 0;
	public final GL10 gl = (GL10) Proxy.newProxyInstance(RecordingGL.class.getClassLoader(),
			new Class<?>[] { GL10.class }, this);

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? proxy == args[0]
					: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "RecordingGL";
		}
		// Names count up from 1 and are never reused, unlike GL, which may reuse deleted names.
		if (method.getName().equals("glGenTextures")) {
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				names[(Integer) args[2] + i] = ++lastTexture;
			}
		}
		Object[] kept = args == null ? null : args.clone();
		for (int i = 0; kept != null && i < kept.length; i++) {
			if (kept[i] instanceof float[]) {
				kept[i] = ((float[]) kept[i]).clone();
			} else if (kept[i] instanceof int[]) {
				kept[i] = ((int[]) kept[i]).clone();
			}
		}
		calls.add(new Call(method.getName(), kept));
		Class<?> type = method.getReturnType();
		// Queries return 0 or false, unlike GL, which reports real state.
		return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
	}

	/** Returns the calls made since the last take and forgets them. */
	public synchronized List<Call> takeCalls() {
		List<Call> taken = new ArrayList<Call>(calls);
		calls.clear();
		return taken;
	}
}
