package ellelio;

import com.jogamp.opengl.GL2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class OffscreenOpenGL {
    private int framebuffer;
    private int renderbuffer;
    private int texture;
    private int depthRenderbuffer;
    private int textureWidth;
    private int textureHeight;

    /**
     * Needs a current GL context, and every handle belongs to that context.
     */
    public OffscreenOpenGL(GL2 gl, int width, int height) {
        textureWidth = width;
        textureHeight = height;
        int[] renderbufferArray=new int[1];
        gl.glGenFramebuffers(1, renderbufferArray, 0);

        framebuffer = renderbufferArray[0];

        gl.glGenRenderbuffers(1, renderbufferArray, 0);
        renderbuffer = renderbufferArray[0];

        int[] textureArray=new int[1];
        gl.glGenTextures(1, textureArray, 0);
        texture= textureArray[0];

        gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
        // A null data pointer only allocates width*height RGBA storage; the contents stay
        // undefined until something is drawn or cleared.
        gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, textureWidth, textureHeight, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, null);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);


        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, framebuffer);
        gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, texture, 0);

        int[] depthRenderbufferArray=new int[1];
        gl.glGenRenderbuffers(1, depthRenderbufferArray, 0);
        depthRenderbuffer = depthRenderbufferArray[0];

        gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, depthRenderbuffer);
        // A depth attachment lets depth-tested drawing work while this framebuffer is bound.
        gl.glRenderbufferStorage(GL2.GL_RENDERBUFFER, GL2.GL_DEPTH_COMPONENT, textureWidth, textureHeight);
        gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_RENDERBUFFER, depthRenderbuffer);

        // An incomplete framebuffer is only reported, and the object is still constructed.
        if (gl.glCheckFramebufferStatus(GL2.GL_FRAMEBUFFER) != GL2.GL_FRAMEBUFFER_COMPLETE) {
            System.out.println("Framebuffer not complete!");
        }

        // Rebinding 0 sends later drawing back to the default framebuffer.
        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
    }

    public void bind(GL2 gl) {
        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, framebuffer);
    }

    public void unbind(GL2 gl) {
        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
    }

    public void renderToOffscreen(GL2 gl) {
        // Clears the color texture and the depth buffer, then restores the default framebuffer.
        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, framebuffer);
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
    }

    public void readFromOffscreenBuffer(GL2 gl) {
        gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
    }

    
    public int[] getPixels(GL2 gl, int x, int y, int width, int height) {
        gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
        int[] pixels=new int[width*height];
        // The whole texture is read, 4 bytes per pixel, one for each of R, G, B and A.
        ByteBuffer buffer = ByteBuffer.allocateDirect(textureWidth*textureHeight*4);
        gl.glGetTexImage(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, buffer);
        // Copies the width x height block whose bottom-left pixel is x,y, rows from the bottom,
        // each pixel as ARGB like saveTextureToPNG: 0x11223344 (RGBA) becomes 0x44112233.
        for (int j = 0; j < height; j++)
            for (int i = 0; i < width; i++)
                pixels[j*width+i] = Integer.rotateRight(buffer.getInt(((y+j)*textureWidth+x+i)*4), 8);
        return pixels;
    }

    /**
     * Deletes the framebuffer, both renderbuffers and the texture; needs the same context current.
     */
    public void dispose(GL2 gl) {
        gl.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
        gl.glDeleteRenderbuffers(2, new int[] { renderbuffer, depthRenderbuffer }, 0);
        gl.glDeleteTextures(1, new int[] { texture }, 0);
    }
    public void saveTextureToPNG(GL2 gl, String filename) throws IOException {
        // Bind the texture
        gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);

        // Allocate a buffer to hold the pixel data
        int[] pixels=new int[textureWidth*textureHeight];
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length*4);

        // Read the texture data into the buffer
        gl.glGetTexImage(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, buffer);

        // Convert the ByteBuffer to an int array where each int represents one pixel
        buffer.rewind(); // Go back to start of the buffer
        for (int i = 0; i < pixels.length; i++) {
        	// ByteBuffer reads big-endian by default, so the bytes R,G,B,A arrive as 0xRRGGBBAA.
        	int rgba = buffer.getInt(); // Read RGBA as a single integer

        	// Moves alpha to the top byte to form ARGB: R=0x11, G=0x22, B=0x33, A=0x44 reads as
        	// 0x11223344 and becomes 0x44112233.
        	pixels[i]= (rgba & 0xFF) << 24 | 
        			((rgba >> 24) & 0xFF) << 16 | 
        			((rgba >> 16) & 0xFF) << 8 | 
        			((rgba >> 8) & 0xFF);
        }
        // OpenGL reads starting from the bottom-left, but BufferedImage expects the top-left.
        // We flip the image vertically by swapping rows.
        int width=textureWidth;
        int height=textureHeight;
        int[] tempRow = new int[width];
        // Only height/2 row pairs are swapped; with an odd height the middle row stays in place.
        for (int y = 0; y < height / 2; y++) {
            System.arraycopy(pixels, y * width, tempRow, 0, width);
            System.arraycopy(pixels, (height - y - 1) * width, pixels, y * width, width);
            System.arraycopy(tempRow, 0, pixels, (height - y - 1) * width, width);
        }
        // Create a BufferedImage and set the pixel data
        BufferedImage img = new BufferedImage(textureWidth, textureHeight, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, textureWidth, textureHeight, pixels, 0, textureWidth);

        // Write the image to a file; a failed write reaches the caller.
        ImageIO.write(img, "PNG", new File(filename));
        System.out.println("Image saved to " + filename);
    }
}
