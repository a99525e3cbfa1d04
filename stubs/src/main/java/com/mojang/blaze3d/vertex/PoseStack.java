// Stand-in for Minecraft 1.21.1's PoseStack (the host is not served here): a stack of 2D translate/scale poses, so recorded GUI text gets screen positions.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {

    /** One pose: screen = local * scale + offset on each axis (rotations are ignored). */
    private static final class Pose {
        float tx, ty, sx = 1f, sy = 1f;

        Pose copy() {
            Pose p = new Pose();
            p.tx = tx; p.ty = ty; p.sx = sx; p.sy = sy;
            return p;
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose());
    }

    public void pushPose() {
        stack.push(stack.peek().copy());
    }

    public void popPose() {
        if (stack.size() > 1) stack.pop();
    }

    public void translate(float x, float y, float z) {
        Pose p = stack.peek();
        p.tx += x * p.sx;
        p.ty += y * p.sy;
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        Pose p = stack.peek();
        p.sx *= x;
        p.sy *= y;
    }

    public void mulPose(Axis.Rotation rotation) {
        // Rotations only matter to 3D drawing, which does nothing here.
    }

    /** Stand-in only: the screen X of a local X under the current pose. */
    public int screenX(float x) {
        Pose p = stack.peek();
        return Math.round(x * p.sx + p.tx);
    }

    /** Stand-in only: the screen Y of a local Y under the current pose. */
    public int screenY(float y) {
        Pose p = stack.peek();
        return Math.round(y * p.sy + p.ty);
    }

    /** Stand-in only: the current horizontal scale. */
    public float scaleX() {
        return stack.peek().sx;
    }
}
