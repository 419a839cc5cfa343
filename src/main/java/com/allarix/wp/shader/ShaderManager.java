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
	 * An uncached FractureShaderType is created here. Every other type goes to the base class,
	 * which creates the default types and returns cached instances.
	 */
	@Override
	protected ShaderProgramBase getOrCreateProgram(ShaderType shaderType) {
		ShaderProgramBase sp = map.get(shaderType);
		if (null == sp && shaderType instanceof FractureShaderType) {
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
