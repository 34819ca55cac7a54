package net.irisshaders.iris.pipeline.transform.transformer;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.*;
import io.github.douira.glsl_transformer.util.Type;

/** Stand-in for Iris's shared shader transform helpers. */
public final class CommonTransformer {
	/** Declares {@code <storage> <type> <name>;} at the top, unless the tree declares the name. */
	public static void addIfNotExists(Root root, ASTParser parser, TranslationUnit tree, String name, Type type, StorageQualifier.StorageType storage) {
		if (root.identifierIndex.getStream(name).noneMatch(identifier -> identifier.getParent() instanceof DeclarationMember)) {
			tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, storage.name().toLowerCase() + " " + type.getMostCompactName() + " " + name + ";");
		}
	}
}
