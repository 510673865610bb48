/*
 * Connects the host framework to a RainEffect2 emitter that does the drawing. The constructor
 * builds and sizes the emitter, creates the texture binder and applies the mode. Each updateEffect
 * call then runs setFlow and render between the binder's begin and end. The alpha sent to the
 * emitter is scaled by a mode-dependent factor, and show and hide switch the speed scale. dispose
 * releases the emitter and turns off the continuous rendering that the constructor turned on.
 */
package weather2;

import com.oplus.weathereffect.AdditionInfo;

import util.Disposer;
import weather3.EffectLog;
import weather3.EffectUtils;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;
import binder.TextureBinder;

/**
 * 雨天天气效果实现类
 * <p>
 * 这个类是一个适配器，它继承 WeatherEffect 基类，负责接收框架的指令（比如显示、隐藏、更新画面），并联系幕后的 RainEffect2 来完成实际的绘图工作。
 */
public class RainEffect extends WeatherEffect {

    // 画雨的幕后大师
    private final RainEffect2 emitter;
    // 渲染用的纹理
    private TextureBinder textureBinder;
    // 强度微调
    private float intensityScale;

    /**
     * 绘制雨效果
     */
    @Override
    public void updateEffect(float deltaTime) {
        // 准备画布
        textureBinder.begin();
        // 传入时间、透明度、速度与位移
        emitter.setFlow(getElapsedTime(), getAlpha() * intensityScale, getSpeedScale(), getTranslationY());
        // 让幕后画雨
        emitter.render(deltaTime, textureBinder);
        // 收笔
        textureBinder.end();
    }

    @Override
    public int getRenderPasses() {
        return 60;
    }

    /**
     * 响应模式切换（昼/夜）
     */
    @Override
    public void setMode(int mode) {
        // 调用父类处理
        super.setMode(mode);
        
        // 夜晚原色，白天略微调暗
        intensityScale = EffectUtils.isNightMode(mode) ? 1F : 0.7f;
    }

    /**
     * The base class is disposed first, and then the emitter is disposed.
     */
    @Override
    public void dispose() {
        super.dispose();
        EffectLog.logDebugTag("RainEffect", "RainEffect dispose!");
        // 销毁幕后大师
        Disposer.dispose(emitter);
        // 停止渲染请求
        setHostContinuousRendering(false);
    }

    /**
     * The draw rectangle is not stored here; it goes straight to the emitter's applyWind.
     */
    @Override
    public void setDrawArea(float x1, float y1, float x2, float y2) {
        emitter.applyWind(x1, y1, x2, y2);
    }

    @Override
    public void show() {
        // The value 0.1666667 is about one sixth of normal speed, and only hide puts it back to 1.
        super.show();
        // 降低速度
        setSpeedScale(0.1666667F);
    }

    @Override
    public void hide() {
        super.hide();
        // 恢复原速
        setSpeedScale(1F);
    }

    /**
     * 构造函数
     * 初始化雨的效果
     */
    public RainEffect(WeatherEffectHost host, int width, int height, int mode, RainLevel level, AdditionInfo info) {
        super(host, width, height);
        EffectLog.logDebugTag("RainEffect", "RainEffect created!");
        
        // 创建幕后大师
        emitter = new RainEffect2(level, info);
        // 设定粒子数
        emitter.setDensity(particleScale);
        
        // 创建资源
        emitter.createResources();
        // The emitter is sized to the same width and height that are given to the base class.
        emitter.resize(width, height);
        
        // 初始化纹理
        textureBinder = new binder.TextureBinder(0, 6, 8);
        
        // This call sets intensityScale, which stays at 0 until then, so it must run before the
        // first updateEffect.
        setMode(mode);
        // 开启宿主连续渲染
        setHostContinuousRendering(true);
    }
}
