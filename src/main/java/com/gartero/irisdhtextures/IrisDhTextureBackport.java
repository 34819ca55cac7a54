/*
 * Declares the NeoForge mod entry point under MOD_ID; its constructor does nothing.
 */
package com.gartero.irisdhtextures;

import net.neoforged.fml.common.Mod;

@Mod(IrisDhTextureBackport.MOD_ID)
public final class IrisDhTextureBackport {
	public static final String MOD_ID = "iris_dh_texture_backport";

	public IrisDhTextureBackport() {
	}
}
