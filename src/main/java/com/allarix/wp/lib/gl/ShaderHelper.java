package com.allarix.wp.lib.gl;

import android.opengl.GLES20;

public class ShaderHelper {

	/**
	 * Compiles a shader of the given type; throws with GL's log when it fails.
	 */
	public static int compileShader(int shaderType, String source) {
		int handle = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(handle, source);
		GLES20.glCompileShader(handle);
		int[] status = new int[1];
		GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, status, 0);
		if (handle == 0 || status[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(handle);
			GLES20.glDeleteShader(handle);
			throw new RuntimeException("Error compiling shader: " + log);
		}
		return handle;
	}

	/**
	 * Links the two shaders, binding attributes[i] to index firstAttribute + i; throws with GL's
	 * log when it fails.
	 */
	public static int createAndLinkProgram(int vertexShaderHandle, int fragmentShaderHandle,
			String[] attributes, int firstAttribute) {
		int handle = GLES20.glCreateProgram();
		GLES20.glAttachShader(handle, vertexShaderHandle);
		GLES20.glAttachShader(handle, fragmentShaderHandle);
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				GLES20.glBindAttribLocation(handle, firstAttribute + i, attributes[i]);
			}
		}
		GLES20.glLinkProgram(handle);
		int[] status = new int[1];
		GLES20.glGetProgramiv(handle, GLES20.GL_LINK_STATUS, status, 0);
		if (handle == 0 || status[0] == 0) {
			String log = GLES20.glGetProgramInfoLog(handle);
			GLES20.glDeleteProgram(handle);
			throw new RuntimeException("Error linking program: " + log);
		}
		return handle;
	}
}
