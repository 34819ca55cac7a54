package examplehost;

import com.seibel.distanthorizons.api.DhApi;

import io.github.douira.glsl_transformer.ast.print.PrintType;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import java.io.IOException;
import java.nio.file.*;

import net.irisshaders.iris.compat.dh.IrisLodRenderProgram;
import net.irisshaders.iris.gl.shader.*;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;
import net.irisshaders.iris.pipeline.transform.transformer.*;
import net.neoforged.fml.loading.StandInLoader;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.*;

/**
 * Example host, standing in for the game's part: opens a hidden GL window, gives Distant Horizons'
 * stand-in a block atlas, and runs the mod's jobs on the DH programs of a shader pack folder.
 */
public final class ExampleHost {
	public static IrisLodRenderProgram terrain, water;
	public static int atlas;

	public static void main(String[] args) throws Exception {
		StandInLoader.start().getClass().getClassLoader().loadClass(ExampleHost.class.getName()).getMethod("run", Path.class).invoke(null, Path.of(args[0]));
	}

	public static void run(Path pack) throws IOException {
		openWindow();
		atlas = uploadAtlas();
		DhApi.Delayed.renderProxy = new DhApi.RenderProxy(atlas);
		System.out.println("Standard defines: " + StandardMacros.createStandardEnvironmentDefines());
		String vertex = patch(pack, "dh_terrain.vsh", ShaderType.VERTEX, true);
		terrain = program(vertex, patch(pack, "dh_terrain.fsh", ShaderType.FRAGMENT, true));
		water = program(vertex, patch(pack, "dh_water.fsh", ShaderType.FRAGMENT, false));
		terrain.fillUniformData(new Matrix4f(), new Matrix4f(), 0, 0.0f);
		System.out.println("dhBlockAtlas = " + GL33C.glGetUniformi(GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM), terrain.tryGetUniformLocation2("dhBlockAtlas")));
		System.out.println("Texture on unit 0: " + boundOnUnit0() + ", atlas: " + atlas);
	}

	/** Patches a file of the pack through the terrain or the generic DH transform, as Iris does. */
	public static String patch(Path pack, String file, ShaderType stage, boolean dhTerrain) throws IOException {
		Parameters parameters = new Parameters(stage);
		var transformer = new SingleASTTransformer<>();
		transformer.setPrintType(PrintType.INDENTED);
		transformer.setTransformation((tree, root) -> {
			if (dhTerrain) {
				DHTerrainTransformer.transform(transformer, tree, root, parameters);
			} else {
				DHGenericTransformer.transform(transformer, tree, root, parameters);
			}
		});
		String patched = transformer.transform(Files.readString(pack.resolve(file)));
		System.out.println("--- " + file + " ---\n" + patched);
		return patched;
	}

	private static IrisLodRenderProgram program(String vertex, String fragment) {
		return new IrisLodRenderProgram("dh_terrain", true, true, null, null, vertex, fragment, null, null, null, null, null);
	}

	public static int boundOnUnit0() {
		GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
		return GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
	}

	/** Opens a hidden window with a GL 3.3 core context, as the game does. */
	private static void openWindow() {
		GLFW.glfwInit();
		GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
		GLFW.glfwMakeContextCurrent(GLFW.glfwCreateWindow(64, 64, "Example host", 0, 0));
		GL.createCapabilities();
	}

	/** Uploads a block atlas of four 16-pixel tiles: red, green, blue and white. */
	private static int uploadAtlas() {
		int[] pixels = new int[64 * 16];
		for (int pixel = 0; pixel < pixels.length; pixel++) {
			pixels[pixel] = new int[] {0xFF0000FF, 0xFF00FF00, 0xFFFF0000, -1}[pixel % 64 / 16];
		}
		int texture = GL33C.glGenTextures();
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
		GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, 64, 16, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
		return texture;
	}
}
