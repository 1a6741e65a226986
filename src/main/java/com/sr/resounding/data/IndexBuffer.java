/*
 * Uploads a short index array into an OpenGL element array buffer and lets its contents be
 * rewritten later. The constructor creates the buffer, copies the indices through a native-order
 * direct buffer, and unbinds it. updateIndices overwrites from offset zero with glBufferSubData,
 * so it needs the GL context current and an array that fits the size set at construction.
 * getNumIndices keeps reporting the constructor's count.
 */
package com.sr.resounding.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.*;
import static com.sr.resounding.Constants.BYTES_PER_SHORT;

public class IndexBuffer {
    private short[] indices;

    private final int bufferId;
    private final int numIndices;

    public IndexBuffer(short[] indices) {
        numIndices = indices.length;
        this.indices = indices;

        final int[] buffers = new int[1];

        glGenBuffers(buffers.length, buffers, 0);

        // An id of 0 means no buffer was generated, so construction fails instead of keeping an
        // unusable id.
        if (buffers[0] == 0) {
            throw new RuntimeException("Could not get buffers or some shit");
        }

        bufferId = buffers[0];

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, bufferId);

        // GL reads from direct, native-order memory; the position is reset because put leaves it
        // at the end of the data.
        ShortBuffer indexArray = ByteBuffer.allocateDirect(indices.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer().put(indices);
        indexArray.position(0);

        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexArray.capacity() * BYTES_PER_SHORT, indexArray, GL_STATIC_DRAW);
        
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void updateIndices(short[] indices) {
        this.indices = indices;

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, bufferId);

        ShortBuffer indexArray = ByteBuffer.allocateDirect(indices.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer().put(indices);
        indexArray.position(0);

        // Writes from byte 0 and leaves any bytes past the new array's length unchanged.
        glBufferSubData(GL_ELEMENT_ARRAY_BUFFER, 0, indexArray.capacity() * BYTES_PER_SHORT, indexArray);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public int getBufferId() {
        return bufferId;
    }

    public int getNumIndices() {
        return numIndices;
    }
}
