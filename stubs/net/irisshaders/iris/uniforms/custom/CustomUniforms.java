package net.irisshaders.iris.uniforms.custom;

/** Stand-in for Iris's CustomUniforms: the LOD program only names it. */
public class CustomUniforms {
}
