/*
 * Adds an empty-valued DISTANT_HORIZONS_TEXTURES define to Iris's standard shader defines when
 * DISTANT_HORIZONS is present and the texture define is not. Shader packs can then test for
 * texture support with a preprocessor check.
 */
package com.gartero.irisdhtextures.mixin;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import net.irisshaders.iris.helpers.StringPair;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.irisshaders.iris.gl.shader.StandardMacros", remap = false)
public abstract class StandardMacrosMixin {
	@Inject(method = "createStandardEnvironmentDefines", at = @At("RETURN"), cancellable = true, remap = false)
	private static void irisDhTextures$addTextureDefine(CallbackInfoReturnable<ImmutableList<StringPair>> callbackInfo) {
		var returnValue = callbackInfo.getReturnValue();
		// A null result is passed through unchanged.
		if (returnValue == null) {
			return;
		}

		boolean hasDistantHorizons = false;
		boolean hasDistantHorizonsTextures = false;
		for (StringPair pair : returnValue) {
			if ("DISTANT_HORIZONS".equals(pair.key())) {
				hasDistantHorizons = true;
			} else if ("DISTANT_HORIZONS_TEXTURES".equals(pair.key())) {
				hasDistantHorizonsTextures = true;
			}
		}

		// The list is left alone when Distant Horizons is absent, and when the define already
		// exists, so it is never added twice.
		if (!hasDistantHorizons || hasDistantHorizonsTextures) {
			return;
		}

		// An ImmutableList cannot be appended to, so it is copied into a mutable list, extended
		// and frozen again, with the new define placed last.
		List<StringPair> pairs = new ArrayList<>(returnValue);
		pairs.add(new StringPair("DISTANT_HORIZONS_TEXTURES", ""));
		callbackInfo.setReturnValue(ImmutableList.copyOf(pairs));
	}
}
