/*
 * Builds one indexed triangle mesh for a boundary made of cube blocks, drawing three square faces
 * per block (an upright wall, a top cap and a second upright wall). The constructor stores the
 * blocks and the face count, then fills the vertex buffer from generateVertices and the index
 * buffer from generateIndices, so both arrays depend on numFaces matching the faces written. Each
 * vertex holds position, texture coordinates and normal in that order, and bindData points the
 * shader's three attributes at those slots. Each face takes four vertices, and generateIndices
 * turns every group of four into two triangles.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.objects.Cube;
import com.sr.resounding.program.BoundaryShaderProgram;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.util.Geometry;
import com.sr.resounding.util.MeshUtil;

import static com.sr.resounding.Constants.BOUNDARY_SIZE;

public class BoundaryMeshEx extends MeshEx {
    private Cube[] blocks;
    /**
     * Sizes both generated arrays, so it must equal the total number of faces over all blocks;
     * blocks and numFaces are assigned before the buffers are generated because generation reads
     * them.
     */
    private int numFaces;
    private static final int VERTICES_PER_FACE = 4;
    public BoundaryMeshEx(Cube[] blocks, int numFaces) {
        super(8, MeshType.Triangles);
        this.blocks = blocks;
        this.numFaces = numFaces;
        this.vertexBuffer = new VertexBuffer(this.generateVertices());
        this.indexBuffer = new IndexBuffer(generateIndices());
    }

    @Override
    public void bindData(ShaderProgram shaderProgram) {
        // Throws ClassCastException if given any other program type.
        BoundaryShaderProgram program = (BoundaryShaderProgram) shaderProgram;
        // The offsets 0, 12 and 20 follow the order addPTNVertex writes each vertex: position,
        // then texture coordinates, then normal.
        vertexBuffer.setVertexAttribPointer(
                0,
                program.getPositionLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);
        vertexBuffer.setVertexAttribPointer(
                12,
                program.getTextureCoordsLocation(),
                TEXTURE_COMPONENT_COUNT, STRIDE);
        vertexBuffer.setVertexAttribPointer(
                20,
                program.getNormalLocation(), NORMAL_COMPONENT_COUNT, STRIDE);
    }

    @Override
    public float getScaledRadius() {
        // Returns zero whatever the blocks are.
        return 0;
    }

    @Override
    public float[] generateVertices() {
        Geometry.Vector forward = null;
        // Walls rise by BOUNDARY_SIZE; left and forward set the two horizontal edge directions for
        // each block type.
        Geometry.Vector up = new Geometry.Vector(0, BOUNDARY_SIZE, 0);
        Geometry.Point basePoint = null;
        Geometry.Point topPoint = null;
        Geometry.Point sidePoint = null;
        Cube.CubeFace[] faces = null;
        // Each face takes four vertices, so this holds exactly numFaces faces; each block writes
        // three faces here, so numFaces must be at least three per block.
        float[] vertices = new float[numFaces * VERTICES_PER_FACE * TOTAL_COMPONENT_COUNT];

        int offset = 0;
        Geometry.Vector normal;
        Geometry.Point curPoint = null;
        for (Cube cube : blocks) {
            Geometry.Vector left = null;
            basePoint = cube.getPosition();
            // The top cap sits at height BOUNDARY_SIZE, not at the block's y plus the size.
            topPoint = new Geometry.Point(cube.getPosition().x, BOUNDARY_SIZE, cube.getPosition().z);
            switch(cube.getCubeType()) {
                case BOTTOM_LEFT:
                    left = new Geometry.Vector(BOUNDARY_SIZE,0 ,0);
                    forward = new Geometry.Vector(0,0, -BOUNDARY_SIZE);
                    // The four corner types keep sidePoint on the block's position; the four edge
                    // types below move it across by left to the opposite side of the block.
                    sidePoint = basePoint;
                    break;
                case TOP_LEFT:
                    left = new Geometry.Vector(0, 0, BOUNDARY_SIZE);
                    forward = new Geometry.Vector(BOUNDARY_SIZE,0 ,0);
                    sidePoint = basePoint;
                    break;
                case TOP_RIGHT:
                    left = new Geometry.Vector(-BOUNDARY_SIZE,0 ,0);
                    forward = new Geometry.Vector(0,0, BOUNDARY_SIZE);
                    sidePoint = basePoint;
                    break;
                case BOTTOM_RIGHT:
                    left = new Geometry.Vector(0,0,-BOUNDARY_SIZE);
                    forward = new Geometry.Vector(-BOUNDARY_SIZE, 0, 0);
                    sidePoint = basePoint;
                    break;
                case LEFT_SIDE:
                    left = new Geometry.Vector(BOUNDARY_SIZE, 0, 0);
                    forward = new Geometry.Vector(0,0,-BOUNDARY_SIZE);
                    sidePoint = basePoint.translate(left);
                    break;
                case TOP_ROW:
                    left = new Geometry.Vector(0, 0, BOUNDARY_SIZE);
                    forward = new Geometry.Vector(BOUNDARY_SIZE,0 ,0);
                    sidePoint = basePoint.translate(left);
                    break;
                case RIGHT_SIDE:
                    left = new Geometry.Vector(-BOUNDARY_SIZE,0 ,0);
                    forward = new Geometry.Vector(0, 0, BOUNDARY_SIZE);
                    sidePoint = basePoint.translate(left);
                    break;
                case BOTTOM_ROW:
                    left = new Geometry.Vector(0,0,-BOUNDARY_SIZE);
                    forward = new Geometry.Vector(-BOUNDARY_SIZE,0 ,0);
                    sidePoint = basePoint.translate(left);
                    break;
            }

            // Indexes 0, 1 and 2 of this array supply the normals of the wall, top and side faces,
            // so each entry must hold at least three faces.
            faces = Cube.cubeTypes.get(cube.getCubeType());
            // Corner blocks: the side face starts at the block's own position
            if (sidePoint.x == basePoint.x && sidePoint.z == basePoint.z) {
                // For BOTTOM_LEFT with left (S,0,0) and forward (0,0,-S), the first wall spans
                // base, base+left, base+up and base+up+left, so it faces along z; the side wall
                // below spans forward and up from the same point, giving an L-shaped corner.
                int index = 0;
                normal = MeshUtil.getNormal(faces[index]);
                offset = MeshUtil.addPTNVertex(vertices, basePoint, 0, 0, normal, offset);
                curPoint = basePoint.translate(left);
                offset = MeshUtil.addPTNVertex(vertices, curPoint, 0, 1, normal, offset);
                curPoint = basePoint.translate(up);
                offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 0, normal, offset);
                curPoint = basePoint.translate(up);
                curPoint = curPoint.translate(left);
                offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 1, normal, offset);

                // The top cap spans left and forward from topPoint, covering the block's whole
                // footprint.
                index++;
                normal = MeshUtil.getNormal(faces[index]);

                offset = MeshUtil.addPTNVertex(vertices, topPoint, 0, 0, normal, offset);
                curPoint = topPoint.translate(left);
                offset = MeshUtil.addPTNVertex(vertices, curPoint, 0, 1, normal, offset);
                curPoint = topPoint.translate(forward);
                offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 0, normal, offset);
                curPoint = topPoint.translate(left);
                curPoint = curPoint.translate(forward);
                offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 1, normal, offset);

                index++;
                normal = MeshUtil.getNormal(faces[index]);
                offset = MeshUtil.addPTNVertex(vertices, sidePoint, 0, 0, normal, offset);
                curPoint = sidePoint.translate(up);
                offset = MeshUtil.addPTNVertex(vertices, curPoint, 0, 1, normal, offset);
                curPoint = sidePoint.translate(forward);
                offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 0, normal, offset);
                curPoint = sidePoint.translate(up);
                curPoint = curPoint.translate(forward);
                offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 1, normal, offset);
                // Skips the edge case below, so each block adds exactly three faces either way.
                continue;
            }
            // Edge blocks: the first wall spans forward and up, running along the boundary line.
            int index = 0;
            normal = MeshUtil.getNormal(faces[index]);
            offset = MeshUtil.addPTNVertex(vertices, basePoint, 0, 0, normal, offset);
            curPoint = basePoint.translate(forward);
            offset = MeshUtil.addPTNVertex(vertices, curPoint, 0, 1, normal, offset);
            curPoint = basePoint.translate(up);
            offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 0, normal, offset);
            curPoint = basePoint.translate(up);
            curPoint = curPoint.translate(forward);
            offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 1, normal, offset);

            index++;
            normal = MeshUtil.getNormal(faces[index]);

            offset = MeshUtil.addPTNVertex(vertices, topPoint, 0, 0, normal, offset);
            curPoint = topPoint.translate(left);
            offset = MeshUtil.addPTNVertex(vertices, curPoint, 0, 1, normal, offset);
            curPoint = topPoint.translate(forward);
            offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 0, normal, offset);
            curPoint = topPoint.translate(left);
            curPoint = curPoint.translate(forward);
            offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 1, normal, offset);

            index++;
            normal = MeshUtil.getNormal(faces[index]);
            // This wall is parallel to the first one, offset by left, so the block gets walls on
            // both sides; its second and third vertices carry texture coordinates (1,0) and (0,1),
            // the reverse of the first wall.
            offset = MeshUtil.addPTNVertex(vertices, sidePoint, 0, 0, normal, offset);
            curPoint = sidePoint.translate(forward);
            offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 0, normal, offset);
            curPoint = sidePoint.translate(up);
            offset = MeshUtil.addPTNVertex(vertices, curPoint, 0, 1, normal, offset);
            curPoint = sidePoint.translate(up);
            curPoint = curPoint.translate(forward);
            offset = MeshUtil.addPTNVertex(vertices, curPoint, 1, 1, normal, offset);
        }
        return vertices;
    }

    @Override
    public short[] generateIndices() {
        // Six indices per face: two triangles over its four vertices.
        short[] indices = new short[numFaces * 6];
        int offset = 0;
        short index = 0;
        Cube.CubeFace[] faces = null;
        for (Cube cube : blocks) {
            // Walks the faces array per block, so its length must agree with the three faces
            // generateVertices writes for each block.
            faces = Cube.cubeTypes.get(cube.getCubeType());
            for (Cube.CubeFace face : faces) {
                // Vertex 0 is the face's start, 1 and 2 its two edge ends, 3 the far corner; the
                // second face of the mesh gives 4,5,6 and 5,7,6.
                indices[offset++] = index;
                indices[offset++] = (short) (1 + index);
                indices[offset++] = (short) (2 + index);

                indices[offset++] = (short) (1 + index);
                indices[offset++] = (short) (3 + index);
                indices[offset++] = (short) (2 + index);
                // index is a short, so vertex numbers are only valid up to 8192 faces; at 4 × 8192
                // = 32768 the cast wraps to -32768.
                index += 4;
            }
        }
        return indices;
    }

    public int getNumFaces() {
        return numFaces;
    }

    public void setNumFaces(int numFaces) {
        // The buffers are built only in the constructor, so changing this later leaves them as
        // they were.
        this.numFaces = numFaces;
    }

    public Cube[] getBlocks() {
        return blocks;
    }

    public void setBlocks(Cube[] blocks) {
        this.blocks = blocks;
    }

}
