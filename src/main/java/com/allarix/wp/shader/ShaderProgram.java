package com.allarix.wp.shader;

import android.content.Context;

/** The program of the Default shader type. */
public class ShaderProgram extends FractureShader {
	public ShaderProgram(Context context, boolean standard, ShaderManagerBase.ShaderType shaderType) {
		super(context, standard, shaderType);
	}
}
