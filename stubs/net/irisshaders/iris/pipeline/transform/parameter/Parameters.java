package net.irisshaders.iris.pipeline.transform.parameter;

import net.irisshaders.iris.gl.shader.ShaderType;

/** Stand-in for Iris's shader transform parameters: the stage being patched. */
public class Parameters {
	public final Stage type;

	public Parameters(ShaderType stage) {
		this.type = new Stage(stage);
	}

	public static final class Stage {
		public final ShaderType glShaderType;

		Stage(ShaderType glShaderType) {
			this.glShaderType = glShaderType;
		}
	}
}
