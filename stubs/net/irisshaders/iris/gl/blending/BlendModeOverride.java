package net.irisshaders.iris.gl.blending;

/** Stand-in for Iris's BlendModeOverride: the LOD program only names it. */
public class BlendModeOverride {
}
