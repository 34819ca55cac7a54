/*
 * After Iris's generic Distant Horizons shader transform runs, it injects stub dh_hasTexture and
 * dh_sampleTexture functions into fragment shaders. Shader code that calls them can then compile
 * in programs that have no texture inputs.
 */
package com.gartero.irisdhtextures.mixin;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;

import net.irisshaders.iris.gl.shader.ShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.irisshaders.iris.pipeline.transform.transformer.DHGenericTransformer", remap = false)
public abstract class DHGenericTransformerMixin {
	@Inject(method = "transform", at = @At("TAIL"), remap = false)
	private static void irisDhTextures$injectTextureFallbacks(
			ASTParser parser,
			TranslationUnit tree,
			Root root,
			Parameters parameters,
			CallbackInfo callbackInfo
	) {
		// Vertex and other stages are left unchanged; only fragment shaders get the stubs.
		if (parameters.type.glShaderType != ShaderType.FRAGMENT) {
			return;
		}

		// The stubs report no texture and return opaque white, so multiplying a colour by the
		// sample leaves the colour unchanged.
		tree.parseAndInjectNodes(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
			"bool dh_hasTexture() { return false; }",
			"vec4 dh_sampleTexture() { return vec4(1.0); }"
		);
	}
}
