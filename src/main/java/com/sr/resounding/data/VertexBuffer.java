/*
 * Holds vertex floats in an OpenGL array buffer and connects byte ranges of it to shader
 * attributes. The constructor creates and fills the buffer. updateVertices and updateBuffer
 * overwrite it in place with glBufferSubData, so new data must fit the size set at construction.
 * setVertexAttribPointer records one attribute's layout from this buffer. Each method unbinds
 * GL_ARRAY_BUFFER before returning, so callers cannot rely on it staying bound.
 */
package com.sr.resounding.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;
import static com.sr.resounding.Constants.BYTES_PER_FLOAT;

public class VertexBuffer {
    private float[] vertices;

    private final int bufferId;

    public VertexBuffer(float[] vertices) {
        this.vertices = vertices;

        final int[] buffers = new int[1];

        glGenBuffers(buffers.length, buffers, 0);

        if (buffers[0] == 0) {
            throw new RuntimeException("Could not get buffers or some shit");
        }

        bufferId = buffers[0];

        glBindBuffer(GL_ARRAY_BUFFER, bufferId);

        // Direct, native-order memory is what GL reads; the position is reset to 0 because put
        // leaves it after the last float.
        FloatBuffer vertexArray = ByteBuffer.allocateDirect(vertices.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices);
        vertexArray.position(0);

        glBufferData(GL_ARRAY_BUFFER, vertexArray.capacity() * BYTES_PER_FLOAT, vertexArray, GL_STATIC_DRAW);

        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    public void updateVertices(float[] vertices) {
        this.vertices = vertices;

        glBindBuffer(GL_ARRAY_BUFFER, bufferId);

        FloatBuffer vertexArray = ByteBuffer.allocateDirect(vertices.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices);
        vertexArray.position(0);

        // Writes from byte 0; bytes past the new array's length keep their old values.
        glBufferSubData(GL_ARRAY_BUFFER, 0, vertexArray.capacity() * BYTES_PER_FLOAT, vertexArray);

        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    /**
     * dataOffset and dataSize are byte counts, and the caller must position vertexArray at the
     * first float to copy.
     */
    public void updateBuffer(int dataOffset, int dataSize, FloatBuffer vertexArray) {
        glBindBuffer(GL_ARRAY_BUFFER, bufferId);
        glBufferSubData(GL_ARRAY_BUFFER, dataOffset, dataSize, vertexArray);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    /**
     * dataOffset and stride are in bytes. The buffer is bound when glVertexAttribPointer runs, so
     * the offset refers to this buffer, and that link stays after the unbind.
     */
    public void setVertexAttribPointer(int dataOffset, int attributeLocation, int componentCount, int stride) {
        glBindBuffer(GL_ARRAY_BUFFER, bufferId);
        glVertexAttribPointer(attributeLocation, componentCount, GL_FLOAT, false, stride, dataOffset);
        glEnableVertexAttribArray(attributeLocation);

        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    public float[] getVertices() {
        return vertices;
    }

    public int getBufferId() {
        return bufferId;
    }
}
