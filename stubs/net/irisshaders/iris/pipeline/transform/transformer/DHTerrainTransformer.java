package net.irisshaders.iris.pipeline.transform.transformer;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier.StorageType;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.*;
import io.github.douira.glsl_transformer.util.Type;

import net.irisshaders.iris.gl.shader.ShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;

/** Stand-in for Iris's transform of Distant Horizons terrain programs. */
public final class DHTerrainTransformer {
	public static void transform(ASTParser parser, TranslationUnit tree, Root root, Parameters parameters) {
		// Iris's version also runs the common transform on every stage. Here fragment sources pass
		// through untouched, and vertex sources get only this init.
		if (parameters.type.glShaderType == ShaderType.VERTEX) {
			injectVertInit(parser, tree, root, parameters);
		}
	}

	/** A plain vertex init, run first in main: sets the _vert_ globals from DH's inputs. */
	private static void injectVertInit(ASTParser parser, TranslationUnit tree, Root root, Parameters parameters) {
		tree.parseAndInjectNodes(parser, ASTInjectionPoint.BEFORE_FUNCTIONS, "vec3 _vert_position;",
			"void _vert_init() { _vert_position = vec3(vPosition.xyz); }");
		CommonTransformer.addIfNotExists(root, parser, tree, "vPosition", Type.U32VEC4, StorageType.IN);
		tree.prependMainFunctionBody(parser, "_vert_init();");
	}
}
