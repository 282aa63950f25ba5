package org.dorlavan.android.fallball;

/**
 * Unit sphere (radius 1.0) as GL_TRIANGLES in 16.16 fixed point: three ints a vertex, the unit
 * normal of each vertex, and u, v of each vertex for the ball texture.
 */
public class Sphere {
	private static final int SLICES = 12, STACKS = 8;
	public static final int[] vertices, normals, texs;

	static {
		// Each quad of the grid is two counter-clockwise triangles, corners as (stack, slice) steps.
		int[] corners = { 0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1 };
		vertices = new int[SLICES * STACKS * 18];
		texs = new int[SLICES * STACKS * 12];
		int v = 0, t = 0;
		for (int i = 0; i < STACKS; i++) {
			for (int j = 0; j < SLICES; j++) {
				for (int k = 0; k < 12; k += 2) {
					double theta = Math.PI * (i + corners[k]) / STACKS;
					double phi = 2 * Math.PI * (j + corners[k + 1]) / SLICES;
					vertices[v++] = FallBallActivity.DoubleToFixed(Math.sin(theta) * Math.cos(phi));
					vertices[v++] = FallBallActivity.DoubleToFixed(Math.cos(theta));
					vertices[v++] = FallBallActivity.DoubleToFixed(Math.sin(theta) * Math.sin(phi));
					texs[t++] = FallBallActivity.DoubleToFixed((double) (j + corners[k + 1]) / SLICES);
					texs[t++] = FallBallActivity.DoubleToFixed((double) (i + corners[k]) / STACKS);
				}
			}
		}
		// On a unit sphere the normal of a vertex is the vertex itself.
		normals = vertices.clone();
	}
}
