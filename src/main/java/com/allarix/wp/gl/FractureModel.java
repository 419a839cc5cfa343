/*
 * Base for the scene's fracture-shaded models: it exposes the base class's scene and params as
 * this package's Scene and MyParams, selects the Fracture shader, and keeps the current sprite.
 */
package com.allarix.wp.gl;

import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.settings.MyParams;
import com.allarix.wp.shader.ShaderManager;

public abstract class FractureModel extends Model {
	private SpriteSheet.Sprite mSprite = SpriteSheet.Sprite.grain;
	
	Scene mScene = null;
	MyParams mParams = null;

	public FractureModel(SceneBase scene) {
		super(scene);
		mScene = (Scene) mSceneObj;
		mParams = (MyParams) mParamsObj;
		mShaderType = ShaderManager.FractureShaderType.Fracture;
	}
	
	public static float getSpriteRatio(SpriteSheet.Sprite sprite) {
		return (float) sprite.width / sprite.height;
	}
	
	
	public SpriteSheet.Sprite getSprite() {
		return mSprite;
	}
	public void setSprite(SpriteSheet.Sprite sprite) {
		// Also switches the texture resource to the sprite's, so the two stay in step.
		mSprite = sprite;
		setTextureResId(sprite.res);
	}	

}
