package net.irisshaders.iris.pipeline;

/** Stand-in for Iris's IrisRenderingPipeline: the LOD program only names it. */
public class IrisRenderingPipeline {
}
