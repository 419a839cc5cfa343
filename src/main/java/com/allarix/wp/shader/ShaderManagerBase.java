/*
 * Creates shader programs on first request and caches them per ShaderType in map, so getProgram
 * returns the same instance afterwards. useProgram remembers the last activated type so it can
 * skip activating the same program again. Each program takes mStandard when it is constructed, so
 * setStandardRenderer only affects programs created after the call.
 */
package com.allarix.wp.shader;

import android.content.Context;

import java.util.HashMap;

public class ShaderManagerBase {

	private static final String TAG = "ShaderManager";

	public enum ShaderTypeDefault implements ShaderType {
		None, Default, Sky, Rain, Lighted
	}

	public interface ShaderType {
	};

	HashMap<ShaderType, ShaderProgramBase> map = new HashMap<ShaderType, ShaderProgramBase>();
	Context mContext;
	ShaderType mLastShaderType = ShaderTypeDefault.None;
	boolean mStandard = true;

	public ShaderManagerBase(Context context) {
		mContext = context;
	}

	public ShaderProgramBase getProgram(ShaderType shaderType) {
		return getOrCreateProgram(shaderType);
	}

	/**
	 * Activation is skipped only when the type equals the previous one; since mLastShaderType
	 * starts as None, the first call with any other type always activates.
	 */
	public void useProgram(ShaderProgramBase sp) {
		if (sp.mShaderType != mLastShaderType) {
			sp.useProgram();
		}
		mLastShaderType = sp.mShaderType;
	}

	protected ShaderProgramBase getOrCreateProgram(ShaderType shaderType) {
		ShaderProgramBase sp = map.get(shaderType);
		if (null == sp) {
			switch ((ShaderTypeDefault) shaderType) {
			case Default:
				sp = new ShaderProgram(mContext, mStandard, shaderType);
				break;
			case Sky:
				sp = getSkyShader(shaderType);
				break;
			case Lighted:
				sp = new LightedShader(mContext, mStandard, shaderType);
				break;
			}
			map.put(shaderType, sp);
		}
		return sp;
	}

	protected ShaderProgramBase getSkyShader(ShaderType shaderType) {
		return null;
	}

	public void setStandardRenderer(boolean standard) {
		mStandard = standard;
	}
}
