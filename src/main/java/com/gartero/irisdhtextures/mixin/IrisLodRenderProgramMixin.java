/*
 * Adds atlas binding to Iris's Distant Horizons LOD shader program. The constructor looks up the
 * dhBlockAtlas uniform location once. After each fillUniformData, the atlas texture id is fetched
 * from DhAtlasBridge and bound to texture unit 0.
 */
package com.gartero.irisdhtextures.mixin;

import com.gartero.irisdhtextures.DhAtlasBridge;

import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.gl.blending.BlendModeOverride;
import net.irisshaders.iris.gl.blending.BufferBlendOverride;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL43C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.irisshaders.iris.compat.dh.IrisLodRenderProgram", remap = false)
public abstract class IrisLodRenderProgramMixin {
	@Shadow
	public abstract int tryGetUniformLocation2(CharSequence name);

	/**
	 * Holds -1 until the constructor stores the looked-up location; any negative value makes
	 * bindDhAtlas skip binding.
	 */
	@Unique
	private int irisDhTextures$dhBlockAtlas = -1;

	@Inject(method = "<init>", at = @At("TAIL"), remap = false)
	private void irisDhTextures$captureAtlasUniform(
			String name,
			boolean hasTexture,
			boolean hasLightmap,
			BlendModeOverride blendModeOverride,
			BufferBlendOverride[] bufferOverrides,
			String vertexSource,
			String fragmentSource,
			String geometrySource,
			String computeSource,
			String tessellationSource,
			CustomUniforms customUniforms,
			IrisRenderingPipeline pipeline,
			CallbackInfo callbackInfo
	) {
		this.irisDhTextures$dhBlockAtlas = this.tryGetUniformLocation2("dhBlockAtlas");
	}

	/**
	 * Runs after Iris has filled its own uniforms, on every call.
	 */
	@Inject(method = "fillUniformData", at = @At("TAIL"), remap = false)
	private void irisDhTextures$bindDhAtlas(
			Matrix4fc projection,
			Matrix4fc modelView,
			int playerUBO,
			float partialTicks,
			CallbackInfo callbackInfo
	) {
		if (this.irisDhTextures$dhBlockAtlas < 0) {
			return;
		}

		int textureId = DhAtlasBridge.getTextureId();
		// A 0 from the bridge means no atlas is available; nothing is bound, and unit 0 keeps
		// whatever texture it already had.
		if (textureId <= 0) {
			return;
		}

		// glUniform1i sets the uniform on the program currently in use, so this program must be
		// bound when fillUniformData runs; the sampler and the texture both use unit 0.
		GL43C.glUniform1i(this.irisDhTextures$dhBlockAtlas, 0);
		IrisRenderSystem.bindTextureToUnit(GL11.GL_TEXTURE_2D, 0, textureId);
	}
}
