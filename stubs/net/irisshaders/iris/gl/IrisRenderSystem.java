package net.irisshaders.iris.gl;

import org.lwjgl.opengl.GL13C;

/** Stand-in for Iris's GL state helper. */
public final class IrisRenderSystem {
	public static void bindTextureToUnit(int target, int unit, int texture) {
		GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
		GL13C.glBindTexture(target, texture);
	}
}
