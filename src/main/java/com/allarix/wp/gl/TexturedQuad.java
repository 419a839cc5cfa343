/*
 * A unit-size plane with a fixed colour whose alpha becomes the plane's alpha. Its texture is
 * looked up from the scene's texture manager by its sprite on first use, then cached.
 */
package com.allarix.wp.gl;

import android.graphics.Color;

import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.lib.gl.TextureManagerBase;
import com.allarix.wp.shader.ShaderManager;

class TexturedQuad extends Plane {

    private static final float PLANE_SIZE = 1f;

	TextureManagerBase.Texture mTexture = null;
	private int mStaticColor;
	
	public TexturedQuad(SceneBase scene) {
		super(scene, PLANE_SIZE);
		setColor(0xffFF00FF); // Default to magenta         
	}

	public TexturedQuad(SceneBase scene, int color) {
		super(scene, PLANE_SIZE);
		setColor(color);
	}	
	
	private void setColor(int color) {
		mStaticColor = color;
		// Maps the alpha byte to [0, 1]: 0x80 gives 128/255, about 0.5.
		setAlpha(Color.alpha(color) / 255f);
	}
	
	@Override
	public int getMyColor() {
		return mStaticColor;
	}
	
	@Override
	public float[] getTexCoordsAtlasData() {
		grabTexture();
		return mTexture.texCoords;
	}

	private void grabTexture() {
		// The texture is fetched only while null, so changing the sprite after the first lookup
		// does not change the texture.
		if (mTexture == null) {
			SpriteSheet.Sprite sprite = getSprite();						
			
			mTexture = mScene.mTextureManager.getTextureHandle(
					sprite.ordinal(),
					sprite.res,
					sprite.x,
					sprite.y,
					sprite.width,
					sprite.height,
					ShaderManager.FractureShaderType.Fracture);
		}
	}	
	
	@Override
	public int getTextureHandle() {
		grabTexture();
		return mTexture.textureId;
	}
	
	@Override
	public int getBlendModeSrc() {
		grabTexture();
		return mTexture.blendModeSrc;
	}
}
