/*
 * Base class for indexed meshes. Subclasses produce interleaved vertex floats and short indices,
 * wrap them in a VertexBuffer and an IndexBuffer, and bind the attributes for their shader. The
 * constructor records only the layout, so a subclass must assign both buffers before draw,
 * updateDrawData or deleteBuffers is called. draw binds the index buffer, makes one glDrawElements
 * call for the mesh type and then unbinds it.
 */
package com.sr.resounding.mesh;

import android.opengl.GLES20;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.program.ShaderProgram;

import static com.sr.resounding.Constants.BYTES_PER_FLOAT;

public abstract class MeshEx {
	
	public static enum MeshType {
		Triangles, Lines, Points
	}
	
	protected final static int COLOR_COMPONENT_COUNT = 3;
	protected final static int NORMAL_COMPONENT_COUNT = 3;
	protected final static int TEXTURE_COMPONENT_COUNT = 2;
	protected final static int POSITION_COMPONENT_COUNT = 3;
	protected final static int FLOAT_COMPONENT_COUNT = 1;
	
	protected final int VERTS_PER_FACE_RECT = 4;
	protected final int ELEMENTS_PER_TRIANGLE = 3;
	protected final int TRIS_PER_FACE = 2;
	
	protected final MeshType meshType;
	protected final int TOTAL_COMPONENT_COUNT;
    protected final int STRIDE;
    
    protected VertexBuffer vertexBuffer;
    protected IndexBuffer indexBuffer;
    
    public MeshEx(int totalComponentCount, MeshType meshType) {
    	this.meshType = meshType;
    	TOTAL_COMPONENT_COUNT = totalComponentCount; 
    	// Byte distance between vertices, shared by every attribute pointer of a subclass.
    	STRIDE = TOTAL_COMPONENT_COUNT * BYTES_PER_FLOAT;
    }
    
    public abstract float[] generateVertices();
    public abstract short[] generateIndices();
    public abstract float getScaledRadius();
    
    public abstract void bindData(ShaderProgram program);
    
    public void draw() {
    	// With an element buffer bound, glDrawElements reads its last argument as a byte offset
    	// into that buffer.
    	GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.getBufferId());
    	
    	// Lines is drawn as GL_LINES. Offset 0 reads from the start of the bound element buffer.
    	if(meshType == MeshEx.MeshType.Triangles)
    		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.getNumIndices(), 
    				GLES20.GL_UNSIGNED_SHORT, 0 );
    	else if(meshType == MeshEx.MeshType.Points)
    		GLES20.glDrawElements(GLES20.GL_POINTS, indexBuffer.getNumIndices(),
    				GLES20.GL_UNSIGNED_SHORT, 0 );
    	else {
    		GLES20.glDrawElements(GLES20.GL_LINES, indexBuffer.getNumIndices(), 
    				GLES20.GL_UNSIGNED_SHORT, 0 );
    	}
    	// Unbinding means later draws do not pick up this mesh's index buffer by mistake.
    	GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
    
    public void updateDrawData(){
    	// The old GL buffers are deleted while their ids can still be reached, because the fields
    	// are reassigned just after.
    	deleteBuffers();
    	vertexBuffer = new VertexBuffer(generateVertices());
    	indexBuffer = new IndexBuffer(generateIndices());
    }
    
    public void deleteBuffers(){
    	// Only the GL objects are deleted here. The Java wrappers still hold these ids until they
    	// are replaced.
    	final int[] buffersToDelete = {vertexBuffer.getBufferId(),
				indexBuffer.getBufferId()};
    	
		GLES20.glDeleteBuffers(buffersToDelete.length,
				buffersToDelete, 0);
    }
}
