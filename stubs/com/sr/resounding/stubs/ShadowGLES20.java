package com.sr.resounding.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the phone's GPU: a plain GLES20 shadow that hands out object names and reports
 * every shader compiled and every program linked, so the game's GL objects can be built. It draws
 * nothing; every other GLES20 call stays a no-op under Robolectric. Registered for every run in
 * robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
    private static final AtomicInteger names = new AtomicInteger();

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        generate(n, buffers, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        generate(n, textures, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return names.incrementAndGet();
    }

    @Implementation
    protected static int glCreateProgram() {
        return names.incrementAndGet();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = 1;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = 1;
    }

    private static void generate(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = ShadowGLES20.names.incrementAndGet();
        }
    }
}
