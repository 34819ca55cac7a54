package net.irisshaders.iris.pipeline.transform.transformer;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;

import net.irisshaders.iris.pipeline.transform.parameter.Parameters;

/** Stand-in for Iris's transform of DH programs without a block atlas: it leaves the source as is. */
public final class DHGenericTransformer {
	public static void transform(ASTParser parser, TranslationUnit tree, Root root, Parameters parameters) {
	}
}
