package com.obladex.opengl;

import java.nio.Buffer;

/** The fixed-function GL calls GLShape and the probe scenes draw with (same meaning as in OpenGL 1.x). */
public interface GL {
	void glEnable(int cap);
	void glColor3f(float r, float g, float b);
	void glPushMatrix();
	void glPopMatrix();
	void glTranslatef(float x, float y, float z);
	void glRotatef(float angle, float x, float y, float z);
	void glEnableClientState(int array);
	void glDisableClientState(int array);
	void glVertexPointer(int size, int type, int stride, Buffer pointer);
	void glNormalPointer(int type, int stride, Buffer pointer);
	void glDrawElements(int mode, int count, int type, Buffer indices);
	void glDrawArrays(int mode, int first, int count);
}
