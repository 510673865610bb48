// Stand-in for the COE engine SDK's COEEngine (the maker's scene renderer, not served). It renders
// nothing: it keeps the scene name, layers, parameters, textures and named animations that the
// callers set, so the code around it runs. The callers use two naming schemes: readable names
// (ClockFrameRender) and the SDK's obfuscated ones (SylaLiaRenderer, VideoRenderer2).
package com.oplus.vfxsdk.naive;

import android.content.Context;
import android.view.Surface;

import com.oplus.vfxsdk.common.Animator;
import com.oplus.vfxsdk.naive.coe.api.ICOEEngineListener;
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo;
import com.oplus.vfxsdk.naive.coe.engine.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import coe.CoeOptions;

public class COEEngine {
    /** A render pass of a layer. */
    public static class Pass {
        public final Map<String, Object> parameters = new HashMap<>();
        public Object input;

        /** Sets the pass input texture. */
        public void e(Object texture) {
            input = texture;
        }

        public void setParameter(String name, Object value, int index) {
            parameters.put(name + "#" + index, value);
        }

        public void setParameter2(int index, String name, Object value) {
            parameters.put(name + "#" + index, value);
        }
    }

    /** A layer of the scene. */
    public static class Renderer {
        private final Map<Integer, Pass> passes = new HashMap<>();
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
    }

    /** The loaded scene's description: its animation names. */
    public static class SceneConfig {
        private final List<String> animatorNames = new ArrayList<>();

        public List<String> b() {
            return animatorNames;
        }
    }

    /** The scene's expression variables. */
    public static class ExpressionContext {
        public final Map<String, Double> values = new HashMap<>();

        public void a(String name, double value) {
            values.put(name, value);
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
    private ICOEEngineListener listener;
    private String scenePath;
    private Surface surface;
    private int width;
    private int height;
    private boolean rendering;
    private boolean released;

    public COEEngine(Context context, CoeOptions options) {
        this.context = context;
        this.options = options;
    }

    public String getScenePath() {
        return scenePath;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public boolean isRendering() {
        return rendering;
    }

    public boolean isReleased() {
        return released;
    }

    /** Sets the engine listener. */
    public void c0(ICOEEngineListener listener) {
        this.listener = listener;
    }

    /** Loads a scene by its asset name. */
    public void a(String path) {
        scenePath = path;
        if (listener != null) {
            listener.onLoaded();
        }
    }

    /** The scene config. */
    public SceneConfig z() {
        return sceneConfig;
    }

    /** Sets the end callback of a named animation. */
    public void a0(String name, Runnable onEnd) {
        animator(name).setAnimEndListener(onEnd);
    }

    /** Sets a pass parameter of a layer. */
    public void e0(int layer, int pass, String name, Object... values) {
        parameters.put(layer + "/" + pass + "/" + name, values.length == 1 ? values[0] : values);
    }

    /** Stops rendering. */
    public void i0() {
        rendering = false;
    }

    /** Starts rendering. */
    public void h0() {
        rendering = true;
        if (listener != null) {
            listener.onRenderStart();
        }
    }

    /** Requests one frame. */
    public void S() {
    }

    /** Creates a texture. */
    public Texture r(TexCreateInfo info) {
        Texture texture = new Texture(info);
        textures.add(texture);
        return texture;
    }

    /** Destroys a texture. */
    public void W(Texture texture) {
        if (texture != null) {
            texture.release();
            textures.remove(texture);
        }
    }

    /** A layer. */
    public Renderer D(int layer) {
        Renderer renderer = layers.get(layer);
        if (renderer == null) {
            renderer = new Renderer();
            layers.put(layer, renderer);
        }
        return renderer;
    }

    /** Detaches (null) or attaches the output surface. */
    public void O(Surface surface) {
        this.surface = surface;
    }

    /** Attaches the output surface with its size. */
    public void M(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        if (listener != null) {
            listener.onSurfaceChange();
        }
    }

    /** Marks the surface ready. */
    public void T(boolean ready) {
    }

    /** Pauses the engine. */
    public void L() {
        rendering = false;
    }

    /** A named animation. */
    public Animator u(String name) {
        return animator(name);
    }

    /** The expression context. */
    public ExpressionContext x() {
        return expressionContext;
    }

    /** Plays a named animation to its end. */
    public void Z(String name) {
        animator(name).stop();
    }

    /** Plays a named animation from its start. */
    public void Q(String name) {
        animator(name).play();
    }

    /** Whether a named animation plays. */
    public boolean I(String name) {
        Animator animator = animators.get(name);
        return animator != null && animator.isPlaying();
    }

    /** Sets the screen size. */
    public void P(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Releases the engine. */
    public void K() {
        rendering = false;
        released = true;
        for (Texture texture : textures) {
            texture.release();
        }
        textures.clear();
        if (listener != null) {
            listener.onDestroyed();
        }
    }

    private Animator animator(String name) {
        Animator animator = animators.get(name);
        if (animator == null) {
            animator = new Animator(name);
            animators.put(name, animator);
            sceneConfig.animatorNames.add(name);
        }
        return animator;
    }
}
