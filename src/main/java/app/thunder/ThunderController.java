/*
 * Runs an interactive lightning bolt, placed along a randomly oriented path across the screen.
 * Construction picks an orientation, lays out the endpoints with ThunderLayout and builds a
 * LightningBolt. It then registers a listener that clears finished when the bolt reports it is
 * done. restart sets finished and arms firstFrame. The next update then re-rolls the path instead
 * of drawing, and later updates render the bolt. staticEffect is shared between applyVisibility
 * and the bolt's compact mode.
 */
package app.thunder;

import app.graphics.math.MathUtils;

import binder.TextureBinder;

import lifecycle.Disposable;
import util.Disposer;

import weather3.EffectUtils;

public class ThunderController implements Disposable {
    private LightningBolt effect;
    private boolean firstFrame;
    private int height;
    private float intensity;
    private ThunderLayout layout;
    private int orientationIndex;
    private int width;
    public boolean finished = false;
    private boolean staticEffect = true;

    /**
     * The width and height are stored before initialize runs, because the layout and the bolt are
     * both sized from them.
     */
    ThunderController(int width, int height) {
        this.intensity = 1.0f;
        this.firstFrame = true;
        this.width = width;
        this.height = height;
        initialize();
    }

    void initialize() {
        this.orientationIndex = MathUtils.random(Orientation.LeftVertical.ordinal(), Orientation.TopRightHorizontal.ordinal());
        this.layout = new ThunderLayout(this.width, this.height);
        this.layout.applyOrientation(Orientation.values()[this.orientationIndex]);
        this.effect = new LightningBolt(this.layout.startPoint, this.layout.endPoint, this.width, this.height, Orientation.values()[this.orientationIndex], this.staticEffect);
        this.effect.initialize();
        this.effect.setListener(new LightningBolt.BoltListener() {
            @Override
            public void onFinished(LightningBolt lightningBolt) {
                ThunderController.this.setFinished(false);
            }
        });
    }

    /**
     * Reuses the existing layout and bolt, re-rolling only the orientation and endpoints. It does
     * nothing once dispose has cleared effect.
     */
    void reposition() {
        if (this.effect != null) {
            this.orientationIndex = MathUtils.random(Orientation.LeftVertical.ordinal(), Orientation.TopRightHorizontal.ordinal());
            this.layout.applyOrientation(Orientation.values()[this.orientationIndex]);
            this.effect.reset(this.layout.startPoint, this.layout.endPoint, Orientation.values()[this.orientationIndex]);
            this.effect.regenerate();
        }
    }

    @Override
    public void dispose() {
        Disposer.dispose(this.effect);
        this.effect = null;
    }

    /**
     * A frame that repositions draws nothing. Only the frames after it render, and they always
     * pass a delta of 0.
     */
    public void update(TextureBinder textureBinder) {
        if (this.intensity == 0.0f) {
            return;
        }
        if (this.firstFrame) {
            reposition();
            this.firstFrame = false;
        } else if (this.effect != null) {
            this.effect.render(0.0f, textureBinder);
        }
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Setting firstFrame makes the next update pick a new path before the bolt is shown again.
     */
    void restart() {
        this.intensity = 1.0f;
        this.firstFrame = true;
        setFinished(true);
    }

    /**
     * Requires that dispose has not run, since it calls the bolt directly.
     */
    void resume() {
        this.effect.startFading();
    }

    /**
     * Main type 0 selects the compact bolt. The flag is also kept, so initialize passes it to any
     * bolt built afterwards.
     */
    void applyVisibility(int effectType) {
        this.staticEffect = EffectUtils.getMainType(effectType) == 0;
        if (this.effect != null) {
            this.effect.setCompact(this.staticEffect);
        }
    }
}
