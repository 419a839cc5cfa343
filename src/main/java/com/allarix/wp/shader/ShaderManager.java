package com.allarix.wp.shader;

import android.content.Context;

import com.allarix.wp.lib.gl.SceneBase;

public class ShaderManager extends ShaderManagerBase {

	public ShaderManager(SceneBase scene, Context context) {
		super(context);
	}

	public enum FractureShaderType implements ShaderType {
		Fracture
	}

	/**
	 * A type that is not cached must be a FractureShaderType, or the cast throws. Cached types go
	 * to the base class, which returns the same cached instance.
	 */
	@Override
	protected ShaderProgramBase getOrCreateProgram(ShaderType shaderType) {
		ShaderProgramBase sp = map.get(shaderType);
		if (null == sp) {
			switch ((FractureShaderType) shaderType) {
			case Fracture:
				sp = new FractureShader(mContext, mStandard, shaderType);
				break;
			}
			map.put(shaderType, sp);
		} else {
			sp = super.getOrCreateProgram(shaderType);
		}
		return sp;
	}
}
