/*
 * Builds a solid wall along the line from start to end: 18 units tall in y and 9 units thick,
 * centered on that line. The length is cut into 18-unit pieces, and each piece maps the texture
 * once. The constructor derives the unit direction and the horizontal perpendicular pNormal.
 * generateVertices then writes a start cap, a front, top and back face for each piece, and an end
 * cap, counting the faces in numFaces for generateIndices. Along the way it records the four edges
 * of the wall's footprint, with normals facing away from the wall, in collisionData.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.program.BoundaryShaderProgram;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.util.Geometry;

import java.util.ArrayList;
import java.util.List;

public class WallMeshEx extends MeshEx {

    private int numFaces;
    private Geometry.Vector direction;
    private Geometry.Vector pNormal;

    private Geometry.Point start;
    private Geometry.Point end;
    private boolean topToBottom;
    private boolean leftToRight;

    /**
     * Footprint edges at base height, in the order start cap, front, end cap, back, each with its
     * normal facing away from the wall.
     */
    List<CollisionData> collisionData;

    public WallMeshEx(Geometry.Point start, Geometry.Point end) {
        super(8, MeshType.Triangles);

        this.start = start;
        this.end = end;

        // Calculate direction
        direction = Geometry.vectorBetween(start, end);
        direction.normalize();

        // Set perpendicular normal
        pNormal = new Geometry.Vector(direction.z, 0, -direction.x);

        collisionData = new ArrayList<>(4);
        // generateVertices counts the faces afresh on every call (a rebuilt wall calls it again).
        // generateIndices sizes its array from them, so vertices must be generated before indices.
        numFaces = 0;

        vertexBuffer = new VertexBuffer(generateVertices());
        indexBuffer = new IndexBuffer(generateIndices());
    }

    @Override
    public void bindData(ShaderProgram program) {

        BoundaryShaderProgram boundaryShaderProgram = (BoundaryShaderProgram) program;

        vertexBuffer.setVertexAttribPointer(0, boundaryShaderProgram.getPositionLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);

        vertexBuffer.setVertexAttribPointer(12, boundaryShaderProgram.getTextureCoordsLocation(),
                TEXTURE_COMPONENT_COUNT, STRIDE);

        vertexBuffer.setVertexAttribPointer(20, boundaryShaderProgram.getNormalLocation(),
                NORMAL_COMPONENT_COUNT, STRIDE);
    }

    @Override
    public float[] generateVertices() {

        int numVertices = 0;

        // Get length of full wall to tile with material.
        float wallLength = Geometry.vectorBetween(start, end).length();
        // The piece count rounds up. A 40-unit wall gives 2 whole pieces plus a 4-unit remainder,
        // so 3 pieces, 2 + 3 * 3 = 11 faces and 44 vertices. A zero-length wall gets no pieces,
        // only the two caps.
        int segments = (int)(wallLength / 18.0f);
        if ( wallLength % 18.0f > 0 ) {
            segments++;
        }

        // Start verts
        numVertices += 8 * TOTAL_COMPONENT_COUNT;
        // These two faces are the start and end caps, and the eight vertices counted above are
        // four for each.
        numFaces = 2;

        // Faces for each segment
        // Per segment: 3 faces
        // Per face: 4 verts
        numVertices += (segments * 12 * TOTAL_COMPONENT_COUNT);
        numFaces += segments * 3;

        // Allocate space for vertices.
        float[] vertices = new float[numVertices];

        int offset = 0;

        // Generate starting vertices and faces.

        Geometry.Vector up = new Geometry.Vector(0, 18.0f, 0);
        // negativeWidth crosses the full 9-unit thickness from the front side to the back.
        Geometry.Vector positiveWidth = Geometry.Vector.multiply(pNormal, 9.0f);
        Geometry.Vector negativeWidth = Geometry.Vector.multiply(positiveWidth, -1);
        Geometry.Vector sideNormal = Geometry.Vector.multiply(direction, -1);

        // Shifting 4.5 toward pNormal puts the front side half a thickness off the start-end line,
        // so the wall spans +4.5 to -4.5 around it. basePoint is the front-bottom corner, and the
        // loop walks it along the wall.
        Geometry.Point basePoint = start.translate(Geometry.Vector.multiply(pNormal, 4.5f));

        // p2 keeps the front corner at the start, because basePoint moves in the loop; p1 below is
        // the back corner there.
        Geometry.Point p2 = new Geometry.Point(basePoint.x, basePoint.y, basePoint.z);

        offset = addVertex(vertices, basePoint, 0, 0, sideNormal, offset);

        Geometry.Point vertex = basePoint.translate(negativeWidth);

        Geometry.Point p1 = new Geometry.Point(vertex.x, vertex.y, vertex.z);

        // The start cap edge runs from the back corner to the front corner and faces along
        // -direction.
        collisionData.add(new CollisionData(new Geometry.PointPair(p1, p2), new Geometry.Vector(sideNormal)));

        offset = addVertex(vertices, vertex, 1, 0, sideNormal, offset);

        vertex = basePoint.translate(up);

        offset = addVertex(vertices, vertex, 0, 1, sideNormal, offset);

        vertex = basePoint.translate(negativeWidth);
        vertex = vertex.translate(up);

        offset = addVertex(vertices, vertex, 1, 1, sideNormal, offset);

        //
        // Generate segment faces.
        //

        Geometry.Vector segment = Geometry.Vector.multiply(direction, 18.0f);

            // Each pass writes three faces of four vertices, then moves basePoint to the far end
            // of its piece.
            for ( int i = 0; i < segments; i++ ) {

                // If it is the last segment, readjust the length so the wall starts and
                // ends at the proper points.
                if ( i == segments - 1 ) {
                    // segment still holds the full 18-unit step here, because it is replaced only
                    // on this last pass. For a 40-unit wall the first two pieces cover 36, so the
                    // last is 40 - 36 = 4 long but still spans u 0 to 1.
                    float currentLength = Geometry.Vector.multiply(segment, segments - 1).length();
                    segment = Geometry.Vector.multiply(direction, wallLength - currentLength);
                }

                // Front face
                sideNormal = pNormal;

                offset = addVertex(vertices, basePoint, 0, 0, sideNormal, offset);

                vertex = basePoint.translate(up);

                offset = addVertex(vertices, vertex, 0, 1, sideNormal, offset);

                vertex = basePoint.translate(segment);

                offset = addVertex(vertices, vertex, 1, 0, sideNormal, offset);

                vertex = basePoint.translate(up);
                vertex = vertex.translate(segment);

                offset = addVertex(vertices, vertex, 1, 1, sideNormal, offset);

                // Top Face
                sideNormal = Geometry.Vector.normalize(up);

                // The top face lies at height 18, runs from the front edge across to the back
                // edge, and has normal (0, 1, 0).
                vertex = basePoint.translate(up);
                offset = addVertex(vertices, vertex, 0, 0, sideNormal, offset);

                vertex = vertex.translate(negativeWidth);
                offset = addVertex(vertices, vertex, 1, 0, sideNormal, offset);

                vertex = basePoint.translate(up);
                vertex = vertex.translate(segment);
                offset = addVertex(vertices, vertex, 0, 1, sideNormal, offset);

                vertex = vertex.translate(negativeWidth);
                offset = addVertex(vertices, vertex, 1, 1, sideNormal, offset);

                // Back Face
                sideNormal = Geometry.Vector.multiply(pNormal, -1.0f);

                // The back face sits one full thickness from basePoint and faces -pNormal.
                vertex = basePoint.translate(negativeWidth);
                offset = addVertex(vertices, vertex, 0, 0, sideNormal, offset);

                vertex = vertex.translate(segment);
                offset = addVertex(vertices, vertex, 1, 0, sideNormal, offset);

                vertex = basePoint.translate(negativeWidth);
                vertex = vertex.translate(up);
                offset = addVertex(vertices, vertex, 0, 1, sideNormal, offset);

                vertex = vertex.translate(segment);
                offset = addVertex(vertices, vertex, 1, 1, sideNormal, offset);

                // Translate spot on wall.
                basePoint = basePoint.translate(segment);
            }

        //
        // Generate end vertices.
        //

        Geometry.Point p3 = new Geometry.Point(basePoint.x, basePoint.y, basePoint.z);
        // After the loop basePoint is the front corner at the end, so p2 to p3 is the whole front
        // edge.
        collisionData.add(new CollisionData(new Geometry.PointPair(p2, p3), new Geometry.Vector(pNormal)));

        vertex = basePoint.translate(negativeWidth);
        Geometry.Point p4 = new Geometry.Point(vertex.x, vertex.y, vertex.z);
        // p3 to p4 crosses the end cap and faces along direction; p4 back to p1 is the back edge
        // and faces -pNormal.
        collisionData.add(new CollisionData(new Geometry.PointPair(p3, p4), new Geometry.Vector(direction)));
        collisionData.add(new CollisionData(new Geometry.PointPair(p4, p1), Geometry.Vector.multiply(pNormal, -1.0f)));

        sideNormal = direction;

        offset = addVertex(vertices, vertex, 0, 0, sideNormal, offset);
        offset = addVertex(vertices, basePoint, 1, 0, sideNormal, offset);

        vertex = vertex.translate(up);
        offset = addVertex(vertices, vertex, 0, 1, sideNormal, offset);

        vertex = basePoint.translate(up);
        // The returned offset is dropped because this is the last vertex written.
        addVertex(vertices, vertex, 1, 1, sideNormal, offset);

        // Return verts.
        return vertices;
    }

    @Override
    public short[] generateIndices() {

        // Each face owns four consecutive vertices, so face f uses 4f to 4f + 3, and local 0-1-2
        // and 1-3-2 split it. Short indices limit a wall to 8192 faces.
        short[] indices = new short[numFaces * 6];
        int index = 0;
        short offset = 0;

        for ( int f = 0; f < numFaces; f++ ) {

            // First Triangle
            indices[index++] = offset;
            indices[index++] = (short)(offset + 1);
            indices[index++] = (short)(offset + 2);

            // Second Triangle
            indices[index++] = (short)(offset + 1);
            indices[index++] = (short)(offset + 3);
            indices[index++] = (short)(offset + 2);

            offset += 4;
        }

        return indices;
    }

    /**
     * Writes one vertex as 3 position, 2 texture and 3 normal floats, the 8-float layout whose
     * byte offsets 0, 12 and 20 bindData uses, and returns the offset just past it.
     */
    private int addVertex(float[] vertices, Geometry.Point vertex, float u, float v, Geometry.Vector normal, int offset) {
        vertices[offset++] = vertex.x;
        vertices[offset++] = vertex.y;
        vertices[offset++] = vertex.z;

        vertices[offset++] = u;
        vertices[offset++] = v;

        vertices[offset++] = normal.x;
        vertices[offset++] = normal.y;
        vertices[offset++] = normal.z;

        return offset;
    }

    @Override
    public float getScaledRadius() {
        return 0;
    }

    public Geometry.Vector getDirection() {
        return direction;
    }

    public Geometry.Point getStart() {
        return start;
    }

    public Geometry.Point getEnd() {
        return end;
    }

    public Geometry.Vector getpNormal() {
        return pNormal;
    }

    /**
     * Returns the list itself, so callers see and can change the recorded edges.
     */
    public List<CollisionData> getCollisionData() {
        return collisionData;
    }

    /**
     * Holds one footprint edge of the wall and the normal facing away from it. As a non-static
     * inner class, each instance is tied to its WallMeshEx.
     */
    public class CollisionData {
        private Geometry.PointPair faceVertices;
        private Geometry.Vector normal;

        public CollisionData() { }

        public CollisionData(Geometry.PointPair faceVertices, Geometry.Vector normal) {
            this.faceVertices = faceVertices;
            this.normal = normal;
        }

        public Geometry.PointPair getFaceVertices() {
            return faceVertices;
        }

        public void setFaceVertices(Geometry.PointPair faceVertices) {
            this.faceVertices = faceVertices;
        }

        public Geometry.Vector getNormal() {
            return normal;
        }

        public void setNormal(Geometry.Vector normal) {
            this.normal = normal;
        }
    }
}
