package com.gartero.irisdhtextures;

import static org.junit.jupiter.api.Assertions.*;

import com.seibel.distanthorizons.api.DhApi;

import examplehost.ExampleHost;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.irisshaders.iris.gl.shader.*;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.*;
import org.lwjgl.opengl.GL33C;

/**
 * One test a job of shared/jobs.md, each run in a freshly started mod: through the mixins, with
 * fresh static state.
 */
@ExtendWith(IrisDhTexturesTest.class)
public class IrisDhTexturesTest implements InvocationInterceptor {
	/**
	 * Relative, so it is resolved against the JVM's working directory.
	 */
	private static final Path PACK = Path.of("stubs/examplehost/pack");

	@Override
	public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context, ExtensionContext extension) throws Throwable {
		// JUnit needs proceed() or skip() called exactly once per interceptor. Skipping drops the
		// call on the instance from the ordinary class loader.
		invocation.skip();
		// Each start() builds a new StandInLoader. This test's name starts with
		// com.gartero.irisdhtextures., so that loader defines its own copy of the class, with its
		// own statics, instead of delegating.
		Class<?> test = StandInLoader.start().getClass().getClassLoader().loadClass(getClass().getName());
		try {
			// getMethod with no parameter types finds only public no-argument tests. The copy's
			// @ExtendWith is never consulted here, so the interception does not repeat.
			test.getMethod(context.getExecutable().getName()).invoke(test.getConstructor().newInstance());
		} catch (InvocationTargetException exception) {
			// Unwraps the reflective wrapper, so an assertion failure in the copy reaches JUnit as
			// this test's own failure.
			throw exception.getCause();
		}
	}

	/**
	 * A limit of -1 keeps trailing empty pieces, so pieces minus one is the match count. For
	 * example, "a,b," split on "," gives [a, b, ""], which is 3 pieces and 2 matches.
	 * Pattern.quote stops characters such as = [ ] in part from acting as regex.
	 */
	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void startConstructsTheMod() throws Exception {
		// net.neoforged classes are not hosted, so this is the same StandInLoader class with its
		// one Mixin transformer. The call still builds another loader and mod instance.
		Object mod = StandInLoader.start();
		assertEquals("com.gartero.irisdhtextures.IrisDhTextureBackport", mod.getClass().getName());
	}

	@Test
	public void texturesDefineNeedsDistantHorizons() {
		// RenderProxy(0) makes the atlas lookup fail, yet the define is still expected, so it
		// follows DH's presence rather than the atlas. The text matched is the StringPair record's
		// toString, and a count of 1 rules out a doubled define.
		DhApi.Delayed.renderProxy = new DhApi.RenderProxy(0);
		assertEquals(1, count(StandardMacros.createStandardEnvironmentDefines().toString(), "key=DISTANT_HORIZONS_TEXTURES, value=]"));
		DhApi.Delayed.renderProxy = null;
		// contains also matches the longer DISTANT_HORIZONS_TEXTURES, so with no proxy neither
		// define may appear.
		assertFalse(StandardMacros.createStandardEnvironmentDefines().toString().contains("DISTANT_HORIZONS"));
	}

	@Test
	public void genericFragmentGainsFallbacks() throws Exception {
		String fragment = ExampleHost.patch(PACK, "dh_water.fsh", ShaderType.FRAGMENT, false);
		assertTrue(fragment.contains("return false;") && fragment.contains("return vec4(1.0f);"), fragment);
		// The same generic transform on a vertex source must add no text containing dh_.
		assertFalse(ExampleHost.patch(PACK, "dh_terrain.vsh", ShaderType.VERTEX, false).contains("dh_"));
	}

	@Test
	public void terrainPairPassesTextureIdAndLinks() throws Exception {
		String vertex = ExampleHost.patch(PACK, "dh_terrain.vsh", ShaderType.VERTEX, true);
		// In this packing, z = 3 and w = 1 give 3 | 256 = 259 as the first component, with y as
		// the second.
		assertTrue(vertex.contains("iris_TexId = uvec2(irisExtra.z | (irisExtra.w << 8u), irisExtra.y);"), vertex);
		// _vert_init(); must stay the first statement of main, so nothing the mod adds may come
		// before it.
		assertTrue(vertex.contains("void main() {\n\t_vert_init();"), vertex);
		assertEquals(1, count(vertex, "in vec4 iris_color;"));
		// Linking checks the fragment stage, and that each declaration stands once.
		ExampleHost.run(PACK);
	}

	@Test
	public void lodProgramBindsAtlasOnUnit0() throws Exception {
		ExampleHost.run(PACK);
		int sampler = ExampleHost.terrain.tryGetUniformLocation2("dhBlockAtlas");
		// run left the terrain program current and unit 0 active. So this sets the sampler to 3,
		// clears unit 0, then switches to unit 2, and the checks pass only if fillUniformData
		// itself sets the sampler to 0 and binds the atlas on unit 0.
		GL33C.glUniform1i(sampler, 3);
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
		GL33C.glActiveTexture(GL33C.GL_TEXTURE2);
		ExampleHost.terrain.fillUniformData(null, null, 0, 0.0f);
		assertEquals(0, GL33C.glGetUniformi(GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM), sampler));
		assertEquals(ExampleHost.atlas, ExampleHost.boundOnUnit0());

		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
		// The water program comes from the generic transform, so its fill must leave unit 0 empty.
		ExampleHost.water.fillUniformData(null, null, 0, 0.0f);
		assertEquals(0, ExampleHost.boundOnUnit0());
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, ExampleHost.atlas);
		// With a failing lookup the bridge has no id, and the terrain fill must then leave the
		// atlas already bound on unit 0 in place.
		DhApi.Delayed.renderProxy = new DhApi.RenderProxy(0);
		ExampleHost.terrain.fillUniformData(null, null, 0, 0.0f);
		assertEquals(ExampleHost.atlas, ExampleHost.boundOnUnit0());
	}

	@Test
	public void bridgeReadsSuccessfulIdOnly() {
		// Fresh statics mean no proxy yet, which gives 0.
		assertEquals(0, DhAtlasBridge.getTextureId());
		DhApi.Delayed.renderProxy = new DhApi.RenderProxy(7);
		assertEquals(7, DhAtlasBridge.getTextureId());
		// A payload of 7 with success false must still give 0.
		DhApi.Delayed.renderProxy = new DhApi.RenderProxy(7) {
			@Override
			public DhApi.Result getDhBlockRatioAtlasTextureGlId() {
				return new DhApi.Result(false, 7);
			}
		};
		assertEquals(0, DhAtlasBridge.getTextureId());
	}

	@Test
	public void bridgeStaysZeroOnceApiFails() {
		// System.err is one JVM-wide stream shared by all class loaders, so the original is kept
		// and put back before counting.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		DhApi.Delayed.renderProxy = new DhApi.RenderProxy(7) {
			@Override
			public DhApi.Result getDhBlockRatioAtlasTextureGlId() {
				throw new IllegalStateException("not ready");
			}
		};
		assertEquals(0, DhAtlasBridge.getTextureId());
		// A working proxy afterwards still gives 0, because the first failure sticks.
		DhApi.Delayed.renderProxy = new DhApi.RenderProxy(7);
		assertEquals(0, DhAtlasBridge.getTextureId());
		System.setErr(err);
		// Two calls follow the failure, but the warning must appear only once.
		assertEquals(1, count(captured.toString(), "DH texture atlas API is unavailable"));
	}
}
