package net.irisshaders.iris.gl.blending;

/** Stand-in for Iris's BufferBlendOverride: the LOD program only names it. */
public class BufferBlendOverride {
}
