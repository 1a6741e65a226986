/*
 * Builds two textured quads: a horizontal top face and a vertical side face, each oriented by the
 * given inner cube face. Each vertex holds position, texture coordinates and normal in eight
 * floats. generateVertices writes four corners for each face in the order shown in the index
 * diagram, and generateIndices splits each face into two triangles. The constructor stores the two
 * base points and the face, then fills both GPU buffers. bindData then maps the three attributes
 * for a NoteBlockShaderProgram.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.objects.Cube;
import com.sr.resounding.program.NoteBlockShaderProgram;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.util.Geometry;
import com.sr.resounding.util.MeshUtil;

import static com.sr.resounding.Constants.BOUNDARY_SIZE;
import static com.sr.resounding.Constants.BYTES_PER_FLOAT;

public class NoteBlockMeshEx extends MeshEx {

	private static final int VERTICES_PER_FACE = 4;
	private static final int FACES = 2;
	private Geometry.Point topBase;
	private Geometry.Point sideBase;
	/**
	 * Chooses the direction vectors that generateVertices uses to lay out both faces.
	 */
	Cube.CubeFace innerFace;
	
	public NoteBlockMeshEx(Geometry.Point sideBase, Geometry.Point topBase, Cube.CubeFace innerFace) {
		// Eight floats per vertex: 3 for position, 2 for texture and 3 for the normal.
		super(8, MeshType.Triangles);
		this.sideBase = sideBase;
		this.topBase = topBase;
		this.innerFace = innerFace;
		
		vertexBuffer = new VertexBuffer(generateVertices());
		indexBuffer = new IndexBuffer(generateIndices());
	}
	
	@Override
	public void bindData(ShaderProgram program) {
		NoteBlockShaderProgram noteShader = (NoteBlockShaderProgram) program;
		vertexBuffer.setVertexAttribPointer(0,
				noteShader.getPositionLocation(),
				POSITION_COMPONENT_COUNT, STRIDE);
		
		// Texture coordinates come after the 3 position floats of each vertex.
		vertexBuffer.setVertexAttribPointer(POSITION_COMPONENT_COUNT*BYTES_PER_FLOAT,
				noteShader.getTextureCoordsLocation(),
				TEXTURE_COMPONENT_COUNT, STRIDE);
        
		// Normals start 5 floats into each vertex, after position and texture.
		vertexBuffer.setVertexAttribPointer((POSITION_COMPONENT_COUNT+TEXTURE_COMPONENT_COUNT)*BYTES_PER_FLOAT,
				noteShader.getNormalLocation(),
				NORMAL_COMPONENT_COUNT, STRIDE);
	}

	@Override
	public float[] generateVertices() {
		// 8 floats * 4 corners * 2 faces = 64 floats.
		float[] ret = new float[TOTAL_COMPONENT_COUNT*VERTICES_PER_FACE*FACES];
		int offset = 0;
		Geometry.Vector topNormal = new Geometry.Vector(0.0f, 1.0f, 0.0f);
		Geometry.Vector sideNormal = null;
		// The side face rises by BOUNDARY_SIZE, the same length that toLeftVertical spans on the
		// top face.
		Geometry.Vector cubeUp = new Geometry.Vector(0.0f, BOUNDARY_SIZE, 0.0f);
		Geometry.Vector toLeftVertical = null, toFrontHorizontal = null;
		//Construct the absolutely positioned points representing the note blocks
		switch(innerFace) {
			// For each face, toLeftVertical runs BOUNDARY_SIZE along the face normal and
			// toFrontHorizontal runs 36 units across it, both with y 0 so the top face stays flat.
			// For example, FRONT spans +z by BOUNDARY_SIZE and +x by 36, with a +z normal.
			case BACK:	 	toLeftVertical = new Geometry.Vector(0.0f, 0.0f, -BOUNDARY_SIZE);
							toFrontHorizontal = new Geometry.Vector(-36.0f, 0.0f, 0.0f);
							sideNormal = new Geometry.Vector(0.0f, 0.0f, -1.0f);
							break;
			case FRONT:		toLeftVertical = new Geometry.Vector(0.0f, 0.0f, BOUNDARY_SIZE);
							toFrontHorizontal = new Geometry.Vector(36.0f, 0.0f, 0.0f);
							sideNormal = new Geometry.Vector(0.0f, 0.0f, 1.0f);
							break;
			case LEFT:		toLeftVertical = new Geometry.Vector(-BOUNDARY_SIZE, 0.0f, 0.0f);
							toFrontHorizontal = new Geometry.Vector(0.0f, 0.0f, 36.0f);
							sideNormal = new Geometry.Vector(-1.0f, 0.0f, 0.0f);
							break;
			case RIGHT:		toLeftVertical = new Geometry.Vector(BOUNDARY_SIZE, 0.0f, 0.0f);
							toFrontHorizontal = new Geometry.Vector(0.0f, 0.0f, -36.0f);
							sideNormal = new Geometry.Vector(1.0f, 0.0f, 0.0f);
							break;
			default:		break;
		}
		// The top corners are written as base, base+left, base+front, base+front+left, with
		// texture coordinates (0,1), (1,1), (0,0), (1,0). The returned offset is where the next
		// vertex is written.
		offset = MeshUtil.addPTNVertex(ret, topBase, 0, 1, topNormal, offset);
		Geometry.Point topLeft = topBase.translate(toLeftVertical);
		offset = MeshUtil.addPTNVertex(ret, topLeft, 1, 1, topNormal, offset);
		topLeft = topBase.translate(toFrontHorizontal);
		offset = MeshUtil.addPTNVertex(ret, topLeft, 0, 0, topNormal, offset);
		topLeft = topBase.translate(toFrontHorizontal).translate(toLeftVertical);
		offset = MeshUtil.addPTNVertex(ret, topLeft, 1, 0, topNormal, offset);
		
		// The side corners are base, base+front, base+up, base+front+up. The first texture
		// coordinate is 1 on the bottom edge and 0 on the top edge, and the second is 1 at the
		// base and 0 toward the front.
		offset = MeshUtil.addPTNVertex(ret, sideBase, 1, 1, sideNormal, offset);
		topLeft = sideBase.translate(toFrontHorizontal);
		offset = MeshUtil.addPTNVertex(ret, topLeft, 1, 0, sideNormal, offset);
		topLeft = sideBase.translate(cubeUp);
		offset = MeshUtil.addPTNVertex(ret, topLeft, 0, 1, sideNormal, offset);
		topLeft = sideBase.translate(toFrontHorizontal).translate(cubeUp);
		offset = MeshUtil.addPTNVertex(ret, topLeft, 0, 0, sideNormal, offset);
		
		return ret;
	}

	@Override
	public short[] generateIndices() {
		// 3 indices * 2 triangles * 2 faces = 12 indices.
		short[] indices = new short[ELEMENTS_PER_TRIANGLE * TRIS_PER_FACE * FACES];
		
		/*
		    0   1
		    2   3
		    
		    4   5
		    6   7
		    */
		int offset = 0;
		short baseIndex = 0;
		// Triangles (0,1,2) and (1,3,2) share the 1–2 diagonal and wind the same way.
		indices[offset++] = baseIndex;
		indices[offset++] = (short) (baseIndex + 1);
		indices[offset++] = (short) (baseIndex + 2);
		
		indices[offset++] = (short) (baseIndex + 1);
		indices[offset++] = (short) (baseIndex + 3);
		indices[offset++] = (short) (baseIndex + 2);
		
		// The side face repeats the same pattern, shifted by its first vertex index, 4.
		baseIndex = 4;
		indices[offset++] = baseIndex;
		indices[offset++] = (short) (baseIndex + 1);
		indices[offset++] = (short) (baseIndex + 2);
		
		indices[offset++] = (short) (baseIndex + 1);
		indices[offset++] = (short) (baseIndex + 3);
		indices[offset++] = (short) (baseIndex + 2);
		
 		return indices;
	}

	@Override
	public float getScaledRadius() {
		// Always returns 0, whatever the face.
		return 0;
	}

	public Geometry.Point getSideBase() {
		// Returns the stored point itself, not a copy.
		return sideBase;
	}

}
