package net.irisshaders.iris.compat.dh;

import net.irisshaders.iris.gl.blending.*;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL20C;

/** Stand-in for Iris's DH render program: its vertex and fragment sources, linked in GL. */
public class IrisLodRenderProgram {
	private final int id = GL20C.glCreateProgram();

	public IrisLodRenderProgram(String name, boolean hasTexture, boolean hasLightmap, BlendModeOverride blendModeOverride,
			BufferBlendOverride[] bufferOverrides, String vertexSource, String fragmentSource, String geometrySource,
			String computeSource, String tessellationSource, CustomUniforms customUniforms, IrisRenderingPipeline pipeline) {
		// Only vertex and fragment are compiled here. The geometry, tessellation, blend, uniform
		// and pipeline arguments are ignored, whereas Iris also attaches a geometry stage when one
		// is given.
		for (int stage : new int[] {GL20C.GL_VERTEX_SHADER, GL20C.GL_FRAGMENT_SHADER}) {
			int shader = GL20C.glCreateShader(stage);
			GL20C.glShaderSource(shader, stage == GL20C.GL_VERTEX_SHADER ? vertexSource : fragmentSource);
			GL20C.glCompileShader(shader);
			if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
				throw new IllegalStateException(name + ": " + GL20C.glGetShaderInfoLog(shader));
			}
			GL20C.glAttachShader(this.id, shader);
		}
		GL20C.glLinkProgram(this.id);
		if (GL20C.glGetProgrami(this.id, GL20C.GL_LINK_STATUS) == 0) {
			throw new IllegalStateException(name + ": " + GL20C.glGetProgramInfoLog(this.id));
		}
	}

	public int tryGetUniformLocation2(CharSequence name) {
		return GL20C.glGetUniformLocation(this.id, name);
	}

	/** Makes the program current, so that its uniforms can be set. */
	public void fillUniformData(Matrix4fc projection, Matrix4fc modelView, int playerUBO, float partialTicks) {
		// All arguments are ignored and the program is only made current. Iris's fillUniformData
		// also uploads the matrices and the pack's other uniforms.
		GL20C.glUseProgram(this.id);
	}
}
