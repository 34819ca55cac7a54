package net.irisshaders.iris.gl.shader;

/** Stand-in for Iris's GL shader stages. */
public enum ShaderType {
	/**
	 * Only two stages are listed here. Iris's enum also has geometry, compute and tessellation
	 * stages and holds each one's GL id.
	 */
	VERTEX,
	FRAGMENT
}
