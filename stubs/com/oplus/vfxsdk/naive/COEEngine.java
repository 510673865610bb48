// Stand-in for the COE engine SDK's COEEngine (the maker's scene renderer, not served). It renders
// nothing: it keeps the scene name, layers, parameters, textures and named animations that the
// callers set, so the code around it runs. The callers use two naming schemes: readable names
// (ClockFrameRender) and the SDK's obfuscated ones (SylaLiaRenderer, VideoRenderer2); each
// obfuscated member forwards to its readable twin.
package com.oplus.vfxsdk.naive;

import android.content.Context;
import android.view.Surface;

import com.oplus.vfxsdk.common.Animator;
import com.oplus.vfxsdk.naive.coe.api.ICOEEngineListener;
import com.oplus.vfxsdk.naive.coe.engine.RenderTexture;
import com.oplus.vfxsdk.naive.coe.engine.SurfaceRenderTexture;
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo;
import com.oplus.vfxsdk.naive.coe.engine.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.surface.FrameUpdater;
import app.surface.SurfaceTextureFrameListener;
import coe.CoeOptions;

public class COEEngine {
    /** A render pass of a layer. */
    public static class Pass {
        public final Map<String, Object> parameters = new HashMap<>();
        public Object input;
        public RenderTexture renderTarget;

        /** Sets the pass input texture. */
        public void e(Object texture) {
            input = texture;
        }

        public void setRenderTarget(RenderTexture texture) {
            renderTarget = texture;
        }

        public void setParameter(String name, Object[] values) {
            parameters.put(name, values);
        }

        public void setParameter(String name, Object value, int index) {
            parameters.put(name + "#" + index, value);
        }

        public void setParameter2(int index, String name, Object value) {
            parameters.put(name + "#" + index, value);
        }
    }

    /** The post processing of a layer. */
    public static class PostProcessor {
        public final Map<String, Object[]> parameters = new HashMap<>();
        public int width;
        public int height;

        public void setEffectParameter(int effect, String name, Object[] values) {
            parameters.put(effect + "/" + name, values);
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** A layer of the scene. */
    public static class Renderer {
        private final Map<Integer, Pass> passes = new HashMap<>();
        private final PostProcessor postProcessor = new PostProcessor();
        private boolean enabled = true;

        public void setEnable(boolean enable) {
            enabled = enable;
        }

        public boolean isEnable() {
            return enabled;
        }

        public Pass getPass(int index) {
            Pass pass = passes.get(index);
            if (pass == null) {
                pass = new Pass();
                passes.put(index, pass);
            }
            return pass;
        }

        public PostProcessor getPostProcessor() {
            return postProcessor;
        }
    }

    /** The loaded scene's description: its animation names. */
    public static class SceneConfig {
        private final List<String> animatorNames = new ArrayList<>();

        public List<String> getAnimatorNames() {
            return animatorNames;
        }

        public List<String> b() {
            return getAnimatorNames();
        }
    }

    /** The scene's expression variables. */
    public static class ExpressionContext {
        public final Map<String, Double> values = new HashMap<>();

        public void define(String name, double value) {
            values.put(name, value);
        }

        public void a(String name, double value) {
            define(name, value);
        }
    }

    private final Context context;
    private final CoeOptions options;
    private final SceneConfig sceneConfig = new SceneConfig();
    private final ExpressionContext expressionContext = new ExpressionContext();
    private final Map<Integer, Renderer> layers = new HashMap<>();
    private final Map<String, Animator> animators = new LinkedHashMap<>();
    private final Map<String, Object> parameters = new HashMap<>();
    private final List<Texture> textures = new ArrayList<>();
    private final Map<String, SurfaceRenderTexture> surfaceTextures = new HashMap<>();
    private final Map<String, SurfaceTextureFrameListener> frameListeners = new HashMap<>();
    private final List<FrameUpdater> frameUpdaters = new ArrayList<>();
    private ICOEEngineListener listener;
    private String scenePath;
    private Surface surface;
    private int width;
    private int height;
    private int renderFps;
    private boolean surfaceReady;
    private boolean rendering;
    private boolean released;

    public COEEngine(Context context, CoeOptions options) {
        this.context = context;
        this.options = options;
    }

    public CoeOptions getOptions() {
        return options;
    }

    public String getScenePath() {
        return scenePath;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Surface getSurface() {
        return surface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRenderFps() {
        return renderFps;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public boolean isRendering() {
        return rendering;
    }

    public boolean isReleased() {
        return released;
    }

    // ---- readable names ----

    public void setEngineListener(ICOEEngineListener listener) {
        this.listener = listener;
    }

    public void loadScene(String path, boolean encrypted, boolean async) {
        scenePath = path;
        if (listener != null) {
            listener.onLoaded();
        }
    }

    public void load(String path) {
        loadScene(path, false, false);
    }

    public SceneConfig getSceneConfig() {
        return sceneConfig;
    }

    public ExpressionContext getExpressionContext() {
        return expressionContext;
    }

    public void updateExpressions() {
    }

    public void setRenderFps(int fps) {
        renderFps = fps;
    }

    public void setPassParameter(int layer, int pass, String name, Object... values) {
        parameters.put(layer + "/" + pass + "/" + name, values.length == 1 ? values[0] : values);
    }

    public void setLayerParameter(int layer, String name, Object value) {
        parameters.put(layer + "/" + name, value);
    }

    public void setParameter(int layer, String name, Object value) {
        setLayerParameter(layer, name, value);
    }

    public Renderer getRenderer(int layer) {
        Renderer renderer = layers.get(layer);
        if (renderer == null) {
            renderer = new Renderer();
            layers.put(layer, renderer);
        }
        return renderer;
    }

    public Texture createTexture(TexCreateInfo info) {
        Texture texture = new Texture(info);
        textures.add(texture);
        return texture;
    }

    public RenderTexture createRenderTexture(TexCreateInfo[] infos) {
        RenderTexture texture = new RenderTexture(infos.length > 0 ? infos[0] : new TexCreateInfo());
        textures.add(texture);
        return texture;
    }

    public void destroyTexture(Texture texture) {
        if (texture != null) {
            texture.release();
            textures.remove(texture);
        }
    }

    public SurfaceRenderTexture createSurfaceTexture(int layer, int width, int height, String name, String matrixName,
            TexCreateInfo info, int pass, boolean external) {
        releaseSurfaceTexture(name);
        info.width = width;
        info.height = height;
        SurfaceRenderTexture texture = new SurfaceRenderTexture(info);
        surfaceTextures.put(name, texture);
        getRenderer(layer).getPass(pass).setParameter(name, texture, 0);
        return texture;
    }

    public SurfaceRenderTexture getSurfaceTexture(int layer, String name) {
        return surfaceTextures.get(name);
    }

    public void releaseSurfaceTexture(String name) {
        SurfaceRenderTexture texture = surfaceTextures.remove(name);
        if (texture != null) {
            texture.release();
        }
        frameListeners.remove(name);
    }

    public void setSurfaceTextureFrameListener(String name, SurfaceTextureFrameListener listener) {
        frameListeners.put(name, listener);
    }

    public void addFrameUpdater(FrameUpdater updater) {
        frameUpdaters.add(updater);
    }

    public void setSurfaceListener(Runnable listener) {
    }

    public void setScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSurface(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        if (listener != null) {
            listener.onSurfaceChange();
        }
    }

    public void setSurfaceReady(boolean ready) {
        surfaceReady = ready;
    }

    public void startRender() {
        rendering = true;
        if (listener != null) {
            listener.onRenderStart();
        }
    }

    public void stopRender() {
        rendering = false;
    }

    /** Draws one frame: the frame updaters run once. */
    public void renderFrame() {
        for (FrameUpdater updater : new ArrayList<>(frameUpdaters)) {
            updater.onUpdate(0.0);
            updater.postUpdate(0.0);
        }
    }

    public void requestRender() {
        renderFrame();
    }

    public Animator getAnimator(String name) {
        Animator animator = animators.get(name);
        if (animator == null) {
            animator = new Animator(name);
            animators.put(name, animator);
            sceneConfig.animatorNames.add(name);
        }
        return animator;
    }

    public void playAnimator(String name) {
        getAnimator(name).play();
    }

    public void stopAnimator(String name) {
        Animator animator = animators.get(name);
        if (animator != null) {
            animator.stop();
        }
    }

    public void seekAnimator(String name, double progress) {
    }

    /** Plays a named animation to its end: it ends at once. */
    public void seekAnimatorToEnd(String name) {
        Animator animator = getAnimator(name);
        animator.play();
        animator.stop();
    }

    public boolean isAnimatorPlaying(String name) {
        Animator animator = animators.get(name);
        return animator != null && animator.isPlaying();
    }

    public void destroy() {
        rendering = false;
        released = true;
        for (Texture texture : textures) {
            texture.release();
        }
        textures.clear();
        for (String name : new ArrayList<>(surfaceTextures.keySet())) {
            releaseSurfaceTexture(name);
        }
        if (listener != null) {
            listener.onDestroyed();
        }
    }

    // ---- obfuscated names ----

    public void c0(ICOEEngineListener listener) {
        setEngineListener(listener);
    }

    public void a(String path) {
        loadScene(path, false, false);
    }

    public SceneConfig z() {
        return getSceneConfig();
    }

    public ExpressionContext x() {
        return getExpressionContext();
    }

    /** Sets the end callback of a named animation. */
    public void a0(String name, Runnable onEnd) {
        getAnimator(name).setAnimEndListener(onEnd);
    }

    public void e0(int layer, int pass, String name, Object... values) {
        setPassParameter(layer, pass, name, values);
    }

    public void f0(int layer, String name, Object value) {
        setLayerParameter(layer, name, value);
    }

    public void h0() {
        startRender();
    }

    public void i0() {
        stopRender();
    }

    public void S() {
        renderFrame();
    }

    /** Renders the current frame. */
    public void L() {
        renderFrame();
    }

    public Texture r(TexCreateInfo info) {
        return createTexture(info);
    }

    public RenderTexture n(TexCreateInfo[] infos) {
        return createRenderTexture(infos);
    }

    public void W(Texture texture) {
        destroyTexture(texture);
    }

    public Renderer D(int layer) {
        return getRenderer(layer);
    }

    public SurfaceRenderTexture E(int layer, String name) {
        return getSurfaceTexture(layer, name);
    }

    /** Detaches (null) or attaches the output surface. */
    public void O(Surface surface) {
        this.surface = surface;
    }

    public void M(Surface surface, int width, int height) {
        setSurface(surface, width, height);
    }

    public void T(boolean ready) {
        setSurfaceReady(ready);
    }

    public void P(int width, int height) {
        setScreenSize(width, height);
    }

    public Animator u(String name) {
        return getAnimator(name);
    }

    public void Z(String name) {
        seekAnimatorToEnd(name);
    }

    public void Q(String name) {
        playAnimator(name);
    }

    public boolean I(String name) {
        return isAnimatorPlaying(name);
    }

    public void K() {
        destroy();
    }

    public void l(FrameUpdater updater) {
        addFrameUpdater(updater);
    }

    public void d0(int fps) {
        setRenderFps(fps);
    }

    public boolean J() {
        return isRendering();
    }

    /** Pauses (true) or resumes (false) the render loop. */
    public void g0(boolean paused) {
        if (paused) {
            stopRender();
        } else {
            startRender();
        }
    }

    /** Wraps an output surface as a render target; colorTransfer and mode pick its colour handling. */
    public SurfaceRenderTexture o(Surface target, int colorTransfer, int mode) {
        SurfaceRenderTexture texture = new SurfaceRenderTexture(new TexCreateInfo(), target);
        textures.add(texture);
        return texture;
    }

    /** The first pass of the first layer, where frame textures are bound. */
    public Pass C() {
        return getRenderer(0).getPass(0);
    }

    public void U() {
        requestRender();
    }

    public SurfaceRenderTexture p(int layer, int width, int height, String name, String matrixName,
            TexCreateInfo info, int pass, boolean external) {
        return createSurfaceTexture(layer, width, height, name, matrixName, info, pass, external);
    }
}
