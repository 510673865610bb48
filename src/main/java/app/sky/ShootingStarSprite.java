/*
 * Draws a short shooting-star streak as GL line segments. create() must run before render(),
 * because render() uses the shader that create() builds. startShooting() arms the effect; the next
 * render() then takes that frame's time as the start, switches to the other trail set and draws
 * until the time is more than 1.5 past the start. The start, the current time, the direction, the
 * speed and the alpha all reach the shader as uniforms.
 */
package app.sky;

import android.opengl.GLES20;

import app.graphics.math.Vector3;
import effect.Effect2;
import shader.ShaderProgram;
import binder.TextureBinder;
import util.Disposer;
import weather3.EffectLog;

public class ShootingStarSprite extends Effect2 {
    private ShaderProgram shader;
    private ShootingStarTail midTrail;
    private ShootingStarTail headTrail;
    private ShootingStarTail tailTrail;

    private boolean pending;
    private int phase;
    private float alpha;
    private float startTime;
    private boolean active;

    @Override
    public void dispose() {
        EffectLog.logDebugTag("ShootingStarSprite", "ShootingStarSprite disposed!");
        Disposer.dispose(shader);
        Disposer.dispose(headTrail);
        Disposer.dispose(midTrail);
        Disposer.dispose(tailTrail);
        headTrail = null;
        midTrail = null;
        tailTrail = null;
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
    }

    public void create() {
        EffectLog.logDebugTag("ShootingStarSprite", "ShootingStarSprite created!");
        shader = new ShaderProgram("sunny/shootingstar.vert", "sunny/shootingstar.frag");
        // Line width is global GL state, and it applies to the GL_LINES draws made by the trail
        // meshes.
        GLES20.glLineWidth(4.0f);
    }

    public void render(float time, TextureBinder textureBinder) {
        if (!active) return;

        // The trails are built lazily on the first active frame, and they are rebuilt after
        // dispose() has set them to null.
        if (headTrail == null) headTrail = new ShootingStarTail(HEAD_COLOR, 0.6f);
        if (midTrail == null) midTrail = new ShootingStarTail(MID_COLOR, 0.6f);
        if (tailTrail == null) tailTrail = new ShootingStarTail(TAIL_COLOR, 0.6f);

        // Taking the start time here ties startTime to the render clock. phase goes 0, 1, 0 and so
        // on, so each shot alternates between the head trail alone and the mid and tail pair.
        if (pending) {
            pending = false;
            startTime = time;
            phase = (phase + 1) % 2;
        }

        // With startTime 2.0, the first frame with time above 3.5 clears active; that frame is
        // still drawn because no return follows.
        if (active && time - startTime > 1.5f) {
            active = false;
        }

        shader.begin();
        shader.setUniformFloat("u_start", startTime);
        shader.setUniformFloat("u_time", time);
        shader.setUniformVector3("u_dir", ShootingStarTail.TAIL_OFFSET);
        shader.setUniformFloat("u_speed", 3.0f);
        shader.setUniformFloat("u_finalAlpha", alpha);

        if (phase == 0) {
            headTrail.render(shader);
        } else {
            midTrail.render(shader);
            tailTrail.render(shader);
        }
        shader.end();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public ShootingStarSprite() {
        alpha = 1.0f;
        startTime = -10.0f;
        phase = 0;
        active = false;
        pending = false;
    }

    /**
     * Both flags are set, so calling this during a shot restarts that shot's clock on the next
     * render().
     */
    void startShooting() {
        EffectLog.logDebugTag("ShootingStarSprite", "Stars start shooting.");
        pending = true;
        active = true;
    }

    /**
     * ShootingStarTail takes each of these vectors as the position of its trail segment's first
     * vertex.
     */
    private static final Vector3 HEAD_COLOR = new Vector3(1.0f, 0.7f, 0.0f);
    private static final Vector3 MID_COLOR = new Vector3(1.0f, 0.73f, 0.0f);
    private static final Vector3 TAIL_COLOR = new Vector3(1.5f, 0.8f, 0.0f);
}
