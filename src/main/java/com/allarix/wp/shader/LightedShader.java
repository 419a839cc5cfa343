package com.allarix.wp.shader;

import android.content.Context;

/** The program of the Lighted shader type. */
public class LightedShader extends FractureShader {
	public LightedShader(Context context, boolean standard, ShaderManagerBase.ShaderType shaderType) {
		super(context, standard, shaderType);
	}
}
