/*
 * Builds an indexed triangle sphere of a given radius around a center point, with a position and a
 * normal for each vertex. The constructor stores the shape settings and then fills the vertex
 * buffer from generateVertices and the index buffer from generateIndices. Both methods depend on
 * one vertex layout: the upper rings in order, then the top pole, then a copy of all of these
 * mirrored in y that forms the lower half. bindData maps the two interleaved attributes for a
 * SphereShaderProgram, and the inherited draw issues the triangles.
 */
package com.sr.resounding.mesh;

import android.opengl.Matrix;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.program.SphereShaderProgram;
import com.sr.resounding.util.Geometry;

import java.util.HashMap;

import static com.sr.resounding.Constants.BYTES_PER_FLOAT;

public class MarbleMeshEx extends MeshEx {

	private final Geometry.Point center;
	private final float radius;
	/**
	 * Number of rings in each half, starting at the equator and spaced 90/slices degrees apart.
	 */
	private final int slices;
    /**
     * Number of vertices in each ring, spaced 360/precision degrees about the y axis.
     */
    private final int precision;
    /**
     * Keyed by Integer; the getter returns this same map, so changes callers make to it show up
     * here.
     */
    private HashMap<Integer, SceneObject> impendingCollisions;
    
	public MarbleMeshEx(Geometry.Point center, float radius, int precision, int slices) {
		// Each vertex is six floats, three for position and three for the normal, which sets
		// STRIDE and the offsets that bindData uses.
		super(6, MeshType.Triangles);
		this.center = center;
		this.radius = radius;
		this.precision = precision;
		this.slices = slices;
		
		// The shape fields must be assigned before these calls, because both generators read them.
		vertexBuffer = new VertexBuffer(generateVertices());
		indexBuffer = new IndexBuffer(generateIndices());
		impendingCollisions = new HashMap<Integer, SceneObject>();
	}
	 
	@Override
	public void bindData(ShaderProgram program) {
		// Any other program type throws ClassCastException here.
		SphereShaderProgram sphereProgram = (SphereShaderProgram) program;
		vertexBuffer.setVertexAttribPointer(0,
				sphereProgram.getPositionLocation(),
				POSITION_COMPONENT_COUNT, STRIDE);
		
		vertexBuffer.setVertexAttribPointer(POSITION_COMPONENT_COUNT*BYTES_PER_FLOAT,
				sphereProgram.getNormalLocation(),
				NORMAL_COMPONENT_COUNT, STRIDE);
	}
	
	@Override
	public float[] generateVertices() {
		int TOP_AND_BOTTOM = 2;
		// Each half has one ring of precision vertices per slice plus one pole. For example,
		// slices 2 and precision 4 give 8*2+2 = 18 vertices, or 108 floats.
		float[] ret = new float[(precision * slices * TOP_AND_BOTTOM + TOP_AND_BOTTOM) * TOTAL_COMPONENT_COUNT];
		int offset = 0;
		
		float thetaIncrement = 90f/slices;
		float phiIncrement = 360f/precision;
		double thetaRads = Math.toRadians(thetaIncrement);
		double phiRads = Math.toRadians(phiIncrement);
		double currentThetaRads, currentPhiRads;
		float currentTheta;
		
		//Initial matrix point to begin at
		float[] pt = new float[4];
		pt[0] = 0.0f;
		pt[1] = 0.0f;
		pt[2] = 0.0f;
		pt[3] = 1.0f;
		
		float[] t = new float[16];
		Matrix.setIdentityM(t, 0);
		// Each vertex is pt pushed out by radius along x, tilted about z by the ring angle, then
		// spun about y by the step angle, and then moved to the center.
		Matrix.translateM(t, 0, radius, 0.0f, 0.0f);
		
		//All rotation matrices to build the composite transformation matrix
		float[] r = new float[16];
		float[] r2 = new float[16];
		
		//The composite rotation matrices
		float[] rt = new float[16];
		float[] rr2 = new float[16];
		
		//Create the vertices of the upper half, except the top vertex
		for(int theta = 0; theta < slices; theta++) {
			// Ring 0 is the equator, and the last ring stops one step short of the pole. For
			// example, slices 2 gives rings at 0 and 45 degrees.
			currentTheta = thetaIncrement * theta;
			currentThetaRads = thetaRads * theta;
			Matrix.setIdentityM(r, 0);
			Matrix.rotateM(r, 0, currentTheta, 0f, 0f, 1f);
			// rt = r * t, so the translation applies first and the tilt about z second, which puts
			// the point at (radius*cos, radius*sin, 0).
			Matrix.multiplyMM(rt, 0, r, 0, t, 0);
			for(int phi = 0; phi < precision; phi++) {
				currentPhiRads = phiRads * phi;
				float currentPhi = phiIncrement * phi;
				Matrix.setIdentityM(r2, 0);
				Matrix.rotateM(r2, 0, currentPhi, 0f, 1f, 0f);
				// The spin about y is applied last, so every phi keeps the height
				// radius*sin(theta) and each ring lies in one horizontal plane.
				Matrix.multiplyMM(rr2, 0, r2, 0, rt, 0);
				float[] newPt = new float[4];
				Matrix.multiplyMV(newPt, 0, rr2, 0, pt, 0);
				
				double mag = Math.sqrt((newPt[0]*newPt[0]) + (newPt[1]*newPt[1]) + (newPt[2]*newPt[2]));
				double theta_angle = Math.atan2(newPt[2], newPt[0]);
				double phi_angle = Math.acos(newPt[1] / mag);
				double u = theta_angle /(2 * Math.PI);
				double v = phi_angle/Math.PI;
				// The center offset is added only after the rotations, because every rotation
				// pivots on the origin.
				ret[offset++] = newPt[0] + center.x;
				ret[offset++] = newPt[1] + center.y;
				ret[offset++] = newPt[2] + center.z;
				//Normal
				Geometry.Vector norm = Geometry.Vector.normalize(new Geometry.Vector( newPt[0], newPt[1], newPt[2] ) );
				ret[offset++] = norm.x;
				ret[offset++] = norm.y;
				ret[offset++] = norm.z;
			}
		}
		
		//Top vertex
		ret[offset++] = center.x;
		float topPtY = radius;
		ret[offset++] = center.y + topPtY;
		float topPtZ = 0.0f;
		ret[offset++] = center.z + topPtZ;
		double mag = Math.sqrt((topPtY*topPtY));
		double theta_angle = Math.atan2(topPtZ, 0);
		double phi_angle = Math.acos(topPtY / mag);
		double u = theta_angle /(2 * Math.PI);
		double v = phi_angle/Math.PI;
		//Normal
		Geometry.Vector norm = Geometry.Vector.normalize(new Geometry.Vector(0f, radius, 0f));
		ret[offset++] = norm.x;
		ret[offset++] = norm.y;
		ret[offset++] = norm.z;
		//Copy all other vertices to the bottom half, mirrored through the center's y
		int endOfVertices = offset;
		for(int i = 0; i < endOfVertices; i = i + TOTAL_COMPONENT_COUNT) {
			float x = ret[i]; 
			ret[offset++] = x;
			
			// Reflects through the plane y = center.y. For example, with center.y 1, a y of 3
			// becomes -1. The equator ring maps onto itself, so it appears twice.
			float y = 2 * center.y - ret[i+1];
			ret[offset++] = y;
			
			float z = ret[i+2];
			ret[offset++] = z;
			
			mag = Math.sqrt((x*x) + (y*y) + (z*z));
			theta_angle = Math.atan2(z, x);
			phi_angle = Math.acos(y / mag);
			u = theta_angle /(2 * Math.PI);
			v = phi_angle/Math.PI;
			//Normal
			ret[offset++] = ret[i+3];
			// The reflection negates only the y part of the normal.
			ret[offset++] = ret[i+4] * -1;
			ret[offset++] = ret[i+5];
		}
		return ret;
	}

	@Override
	public short[] generateIndices() {
		// There are slices-1 gaps between the rings of one half, with precision quads in each gap,
		// and each quad becomes two triangles.
		int NUM_QUADS = precision * (slices - 1);
		int TOP_AND_BOTTOM_TRIANGLES = precision * 3;
		int MIRRORED_HALVES = 2;
		// For example, slices 2 and precision 4 give 12*2 + 4*3*2*2 = 72 indices. Each index is
		// cast to short and drawn as GL_UNSIGNED_SHORT, so 2*precision*slices+2 vertices must not
		// go above 65536.
		short[] ret = new short[TOP_AND_BOTTOM_TRIANGLES*MIRRORED_HALVES + NUM_QUADS*3*MIRRORED_HALVES*2];
		
		int offset = 0;
		//Generate triangles for the quads of the upper half
		for(int i = 0; i < slices - 1; i++) {
			for(int j = 0; j < precision; j++) {
				//Generate regular quad strip
				if((j + 1) % precision != 0) {
					// Vertex k of ring i is at precision*i + k. The quad is split along the
					// diagonal from (i, j+1) to (i+1, j).
					ret[offset++] = (short) (precision * i + j);
					ret[offset++] = (short) (precision * i + j + 1);
					ret[offset++] = (short) (precision * (i + 1) + j);
					ret[offset++] = (short) (precision * i + j + 1);
					ret[offset++] = (short) (precision * (i + 1) + j + 1);
					ret[offset++] = (short) (precision * (i + 1) + j);
				//Generate quad strip around the wrap around
				} else {
					// On the last column the next vertex is column 0 of the same ring. For
					// example, precision 4, i 0, j 3 gives triangles 3,0,7 and 0,4,7.
					ret[offset++] = (short) (precision * i + j);
					ret[offset++] = (short) (precision * i);
					ret[offset++] = (short) (precision * (i + 1) + j);
					ret[offset++] = (short) (precision * i);
					ret[offset++] = (short) (precision * (i + 1));
					ret[offset++] = (short) (precision * (i + 1) + j);
				}
			}
		}	
		
		// The fan joins the top ring, which starts at precision*(slices-1), to the pole at
		// precision*slices.
		int topTriStart = precision * (slices - 1);
		int topVertex = precision * slices;
		for(int i = 0; i < precision; i++) {
			if((i + 1) % precision != 0) {
				ret[offset++] = (short) (topTriStart + i);
				ret[offset++] = (short) (topTriStart + i + 1);
				ret[offset++] = (short) (topVertex);
			//Generate top triangle strip around the wrap around
			} else {
				ret[offset++] = (short) (topTriStart + i);
				ret[offset++] = (short) (topTriStart);
				ret[offset++] = (short) (topVertex);
			}	
		}
		
		// From here on, topVertex is only the start of the mirrored copy, at precision*slices+1.
		topVertex = topVertex + 1;
		for(int i = 0; i < slices - 1; i++) {
			for(int j = 0; j < precision; j++) {
				//Generate regular quad strip
				if((j + 1) % precision != 0) {
					// Each triangle winds the opposite way from its upper twin, because the y
					// reflection reverses handedness. This gives both halves the same facing.
					ret[offset++] = (short) (precision * i + j + topVertex);
					ret[offset++] = (short) (precision * (i + 1) + j + topVertex);
					ret[offset++] = (short) (precision * (i + 1) + j + 1 + topVertex);
					ret[offset++] = (short) (precision * i + j + 1 + topVertex);
					ret[offset++] = (short) (precision * i + j + topVertex);
					ret[offset++] = (short) (precision * (i + 1) + j + 1 + topVertex);
				//Generate quad strip around the wrap around
				} else {
					ret[offset++] = (short) (precision * i + j + topVertex);
					ret[offset++] = (short) (precision * (i + 1) + j + topVertex);
					ret[offset++] = (short) (precision * (i + 1) + topVertex);
					ret[offset++] = (short) (precision * i + topVertex);
					ret[offset++] = (short) (precision * i + j + topVertex);
					ret[offset++] = (short) (precision * (i + 1) + topVertex);
				}
			}
		}
		
		// The last mirrored ring starts at precision*(slices-1) + precision*slices + 1. The bottom
		// pole is the final vertex, at 2*precision*slices+1.
		topTriStart = topTriStart + topVertex;
		topVertex = topVertex + precision * slices;
		for(int i = 0; i < precision; i++) {
			if((i + 1) % precision != 0) {
				// The pair order is swapped compared with the top fan, for the same winding reason
				// as the lower quads.
				ret[offset++] = (short) (topTriStart + i + 1);
				ret[offset++] = (short) (topTriStart + i);
				ret[offset++] = (short) (topVertex);
			//Generate bottom triangle strip around the wrap around
			} else {
				ret[offset++] = (short) (topTriStart);
				ret[offset++] = (short) (topTriStart + i);
				ret[offset++] = (short) (topVertex);
			}	
		}
		
		return ret;
	}
	 
	/**
	 * Returns the stored map itself, not a copy.
	 */
	public HashMap<Integer, SceneObject> getImpendingCollisions() {
		return impendingCollisions;
	}

	public void setImpendingCollisions(
			HashMap<Integer, SceneObject> impendingCollisions) {
		this.impendingCollisions = impendingCollisions;
	}

	@Override
	public float getScaledRadius() {
		// Returns the radius given at construction, with no scale applied.
		return radius;
	}

}
