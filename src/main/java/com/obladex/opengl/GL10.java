package com.obladex.opengl;

/** OpenGL ES 1.0 constants for client arrays. */
public interface GL10 {
	int GL_UNSIGNED_SHORT = 0x1403, GL_FLOAT = 0x1406, GL_VERTEX_ARRAY = 0x8074, GL_NORMAL_ARRAY = 0x8075;
}
