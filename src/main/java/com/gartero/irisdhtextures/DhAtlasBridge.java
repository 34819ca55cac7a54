/*
 * Fetches the OpenGL texture id of the Distant Horizons block atlas through reflection, returning
 * 0 whenever it cannot get one. getTextureId resolves the static renderProxy field and the atlas
 * method once, calls the method, then reads the public success and payload fields of the result
 * object, caching those fields per result class. Any reflective or linkage failure sets a
 * permanent off flag, so later calls return 0 at once, and the warning is printed only the first
 * time.
 */
package com.gartero.irisdhtextures;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class DhAtlasBridge {
	private static final String DELAYED_CLASS = "com.seibel.distanthorizons.api.DhApi$Delayed";
	private static final String METHOD_NAME = "getDhBlockRatioAtlasTextureGlId";

	/**
	 * Only disable sets this, and nothing clears it, so after one failure every later getTextureId
	 * call returns 0 without touching reflection.
	 */
	private static volatile boolean permanentlyUnavailable;
	private static volatile boolean warned;
	private static volatile Field renderProxyField;
	private static volatile Method atlasMethod;
	private static volatile Class<?> resultClass;
	private static volatile Field successField;
	private static volatile Field payloadField;

	private DhAtlasBridge() {
	}

	public static int getTextureId() {
		if (permanentlyUnavailable) {
			return 0;
		}

		try {
			ensureMethodResolved();
			if (atlasMethod == null || renderProxyField == null) {
				return 0;
			}

			Object renderProxy = renderProxyField.get(null);
			if (renderProxy == null) {
				return 0;
			}

			Object atlasResult = atlasMethod.invoke(renderProxy);
			if (atlasResult == null) {
				return 0;
			}

			ensureResultFields(atlasResult.getClass());
			if (successField == null || payloadField == null || !successField.getBoolean(atlasResult)) {
				return 0;
			}

			// A null or non-numeric payload fails the instanceof test and gives 0; an Integer
			// payload of 7 gives 7.
			return payloadField.get(atlasResult) instanceof Number number ? number.intValue() : 0;
		} catch (ReflectiveOperationException | LinkageError exception) {
			disable(exception);
			return 0;
		}
	}

	/**
	 * Synchronized so concurrent first calls resolve only once; it returns early once atlasMethod
	 * is cached.
	 */
	private static synchronized void ensureMethodResolved() throws ReflectiveOperationException {
		if (atlasMethod != null || permanentlyUnavailable) {
			return;
		}

		// Passing false loads the class without running its static initializers.
		Class<?> delayedClass = Class.forName(DELAYED_CLASS, false, DhAtlasBridge.class.getClassLoader());
		renderProxyField = delayedClass.getField("renderProxy");
		atlasMethod = renderProxyField.getType().getMethod(METHOD_NAME);
	}

	/**
	 * The cache is keyed on the runtime class of the result, so a result of a different class
	 * triggers a fresh lookup.
	 */
	private static synchronized void ensureResultFields(Class<?> active) throws NoSuchFieldException {
		if (active == resultClass && successField != null && payloadField != null) {
			return;
		}

		Field success = active.getField("success");
		Field payload = active.getField("payload");
		success.setAccessible(true);
		payload.setAccessible(true);

		// The cache is written only after both lookups succeed, so a NoSuchFieldException leaves
		// the previous cache in place.
		resultClass = active;
		successField = success;
		payloadField = payload;
	}

	private static void disable(Throwable throwable) {
		permanentlyUnavailable = true;
		if (!warned) {
			warned = true;
			System.err.println("[Iris DH Texture Backport] DH texture atlas API is unavailable; LOD textures will stay disabled. Distant Horizons 3.3.0+ is required.");
			throwable.printStackTrace(System.err);
		}
	}
}
