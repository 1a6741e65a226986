/*
 * Base class for meshes drawn without an index buffer. A subclass supplies the vertex floats and
 * the attribute binding, and draw makes one glDrawArrays call over every vertex. The per-vertex
 * float count passed to the constructor sets both the stride and how the vertex count is worked
 * out.
 */
package com.sr.resounding.mesh;

import android.opengl.GLES20;

import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.program.ShaderProgram;

import static com.sr.resounding.Constants.BYTES_PER_FLOAT;

public abstract class Mesh {

	protected final static int POSITION_COMPONENT_COUNT = 3;
    protected final static int TEXTURE_COMPONENT_COUNT = 2;
    protected final static int COLOR_COMPONENT_COUNT = 3;
    protected final static int NORMAL_COMPONENT_COUNT = 3;
    protected final int TOTAL_COMPONENT_COUNT;
    protected final int STRIDE;
    
    protected final VertexBuffer vertexBuffer;
    
	MeshEx.MeshType meshType;
	
	public Mesh(int totalComponentCount, MeshEx.MeshType meshType){
		TOTAL_COMPONENT_COUNT = totalComponentCount;
		// Byte distance between consecutive vertices in the interleaved buffer.
		STRIDE = totalComponentCount * BYTES_PER_FLOAT;
		this.meshType = meshType;
		
		// The vertex buffer is built inside the base constructor, so generateVertices runs before
		// any subclass constructor body.
		vertexBuffer = new VertexBuffer(generateVertices());
		
	}  
	
	public abstract void bindData(ShaderProgram program);
	public abstract float[] generateVertices();
	public abstract void releaseData(ShaderProgram program);
	
	public void draw(){
		int type = -1;
		switch (meshType){
		case Points:	type = GLES20.GL_POINTS;
						break;
		case Lines:		type = GLES20.GL_LINES;
						break;
		case Triangles: type = GLES20.GL_TRIANGLES;
						break;
		default:		break;
		}
		
		// Vertex count is total floats divided by floats per vertex. For example, 24 floats at 6
		// per vertex draws 4 vertices.
		GLES20.glDrawArrays(type, 0, vertexBuffer.getVertices().length / TOTAL_COMPONENT_COUNT);
	}
}
