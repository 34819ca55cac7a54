package net.irisshaders.iris.gl.shader;

import com.google.common.collect.ImmutableList;
import com.seibel.distanthorizons.api.DhApi;

import net.irisshaders.iris.helpers.StringPair;

/** Stand-in for Iris's standard shader defines: DISTANT_HORIZONS only while DH is there. */
public final class StandardMacros {
	public static ImmutableList<StringPair> createStandardEnvironmentDefines() {
		// Only DISTANT_HORIZONS is given here. Iris's list also carries many other defines, such
		// as MC_VERSION and IS_IRIS.
		return DhApi.Delayed.renderProxy != null ? ImmutableList.of(new StringPair("DISTANT_HORIZONS", "")) : ImmutableList.of();
	}
}
