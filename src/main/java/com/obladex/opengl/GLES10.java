package com.obladex.opengl;

/** OpenGL ES 1.0 primitive types. */
public class GLES10 {
	public static final int GL_LINES = 1, GL_LINE_STRIP = 3, GL_TRIANGLES = 4;
}
