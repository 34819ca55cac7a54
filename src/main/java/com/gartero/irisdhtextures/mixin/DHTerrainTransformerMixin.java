/*
 * Hooks the Distant Horizons terrain shader transform in two places. The vertex init step is
 * replaced by one that also decodes a texture index and a face direction and passes them on with
 * the block position. Fragment shaders receive working dh_hasTexture and dh_sampleTexture
 * functions that read those values. The vertex outputs iris_vBlockPos and iris_TexId must match
 * the fragment inputs in name, type and flat qualifier.
 */
package com.gartero.irisdhtextures.mixin;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.util.Type;

import net.irisshaders.iris.gl.shader.ShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;
import net.irisshaders.iris.pipeline.transform.transformer.CommonTransformer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.irisshaders.iris.pipeline.transform.transformer.DHTerrainTransformer", remap = false)
public abstract class DHTerrainTransformerMixin {
	@Inject(method = "transform", at = @At("TAIL"), remap = false)
	private static void irisDhTextures$injectFragmentTextureSupport(
			ASTParser parser,
			TranslationUnit tree,
			Root root,
			Parameters parameters,
			CallbackInfo callbackInfo
	) {
		// Only fragment shaders sample the atlas, so other stages keep the plain transform.
		if (parameters.type.glShaderType != ShaderType.FRAGMENT) {
			return;
		}

		// Texture index 0 means no texture. The atlas is laid out 256 tiles wide with 16-pixel
		// tiles: index 300 gives column 44 and row 1, so the tile origin is (704, 16). The
		// fractional block position, mapped per face, then adds 0 to 16 pixels, and the sum is
		// divided by the atlas size to get normalised UVs. The dhBlockAtlas uniform is bound by
		// IrisLodRenderProgramMixin.
		tree.parseAndInjectNodes(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
			"in vec3 iris_vBlockPos;",
			"flat in uvec2 iris_TexId;",
			"uniform sampler2D dhBlockAtlas;",
			"bool dh_hasTexture() { return iris_TexId.x != 0u; }",
			"""
				vec2 dh_blockFaceUv() {
				    vec3 pos = fract(iris_vBlockPos);
				    switch (iris_TexId.y) {
				        case 0u: return vec2(pos.x, 1.0 - pos.z); // down
				        case 1u: return vec2(pos.x, pos.z);       // up
				        case 2u: return vec2(1.0 - pos.x, 1.0 - pos.y); // north
				        case 3u: return vec2(pos.x, 1.0 - pos.y);       // south
				        case 4u: return vec2(pos.z, 1.0 - pos.y);       // west
				        default: return vec2(1.0 - pos.z, 1.0 - pos.y); // east
				    }
				}
				""",
			"""
				vec4 dh_sampleTexture() {
				    ivec2 atlasSize = textureSize(dhBlockAtlas, 0);
				    vec2 tileOrigin = vec2(
				        float(iris_TexId.x % 256u),
				        float(iris_TexId.x / 256u)
				    ) * 16.0;
				    vec2 uv = (tileOrigin + dh_blockFaceUv() * 16.0) / vec2(atlasSize);
				    return texture(dhBlockAtlas, uv);
				}
				"""
		);
	}

	/**
	 * Injected at HEAD and cancelled, so this body replaces the original injectVertInit entirely.
	 */
	@Inject(method = "injectVertInit", at = @At("HEAD"), cancellable = true, remap = false)
	private static void irisDhTextures$replaceVertexInit(
			ASTParser parser,
			TranslationUnit tree,
			Root root,
			Parameters parameters,
			CallbackInfo callbackInfo
	) {
		// Bits 8 to 15 of vPosition.a are micro-offset flags: 1 enables the x offset and 2 negates
		// it, 16 and 32 do the same for z. For example, flags 3 give mx = -mircoOffset. The low
		// byte holds two light nibbles: 0xA3 gives coordinates (10.5/16, 3.5/16). The texture
		// index joins irisExtra.z as the low byte with irisExtra.w shifted left by 8, so z = 44
		// and w = 1 give 300. irisExtra.y selects both the normal and the face case.
		tree.parseAndInjectNodes(parser, ASTInjectionPoint.BEFORE_FUNCTIONS,
			"vec3 _vert_position;",
			"vec2 _vert_tex_light_coord;",
			"int dhMaterialId;",
			"vec4 _vert_color;",
			"vec3 _vert_normal;",
			"uniform float mircoOffset;",
			"uniform vec3 modelOffset;",
			"out vec3 iris_vBlockPos;",
			"flat out uvec2 iris_TexId;",
			"const vec3 irisNormals[6] = vec3[](vec3(0,-1,0),vec3(0,1,0),vec3(0,0,-1),vec3(0,0,1),vec3(-1,0,0),vec3(1,0,0));",
			"""
				void _vert_init() {
				    uint meta = vPosition.a;
				    uint mirco = (meta & 0xFF00u) >> 8u;
				    float mx = (mirco & 1u) != 0u ? mircoOffset : 0.0;
				    mx = (mirco & 2u) != 0u ? -mx : mx;
				    float my = (mirco & 4u) != 0u ? mircoOffset : 0.0;
				    my = (mirco & 8u) != 0u ? -my : my;
				    float mz = (mirco & 16u) != 0u ? mircoOffset : 0.0;
				    mz = (mirco & 32u) != 0u ? -mz : mz;
				    uint lights = meta & 0xFFu;
				    _vert_position = vPosition.xyz + vec3(mx, 0, mz);
				    _vert_normal = irisNormals[irisExtra.y];
				    dhMaterialId = int(irisExtra.x);
				    _vert_tex_light_coord = vec2(
				        (float(lights / 16u) + 0.5) / 16.0,
				        (mod(float(lights), 16.0) + 0.5) / 16.0
				    );
				    iris_vBlockPos = vec3(vPosition.xyz);
				    iris_TexId = uvec2(irisExtra.z | (irisExtra.w << 8u), irisExtra.y);
				    _vert_color = iris_color;
				}
				"""
		);

		// The inputs are declared only if the shader lacks them, which avoids duplicate
		// declarations.
		CommonTransformer.addIfNotExists(root, parser, tree, "iris_color", Type.F32VEC4, StorageQualifier.StorageType.IN);
		CommonTransformer.addIfNotExists(root, parser, tree, "vPosition", Type.U32VEC4, StorageQualifier.StorageType.IN);
		CommonTransformer.addIfNotExists(root, parser, tree, "irisExtra", Type.U32VEC4, StorageQualifier.StorageType.IN);
		// Prepending makes _vert_init run before main's own statements, so the _vert_ globals are
		// filled before they are read.
		tree.prependMainFunctionBody(parser, "_vert_init();");
		callbackInfo.cancel();
	}
}
