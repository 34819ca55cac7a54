package com.seibel.distanthorizons.api;

/**
 * Stand-in for Distant Horizons' API: its render proxy, set once DH is there, answers the GL id of
 * the block atlas that it was given, or fails without one.
 */
public final class DhApi {
	public static final class Delayed {
		public static RenderProxy renderProxy;
	}

	public static class RenderProxy {
		private final int atlasTextureId;

		public RenderProxy(int atlasTextureId) {
			this.atlasTextureId = atlasTextureId;
		}

		public Result getDhBlockRatioAtlasTextureGlId() {
			return new Result(this.atlasTextureId != 0, this.atlasTextureId);
		}
	}

	public static class Result {
		public final boolean success;
		public final Object payload;

		public Result(boolean success, Object payload) {
			this.success = success;
			this.payload = payload;
		}
	}
}
