/*
 * Reads timed keyframes from XML, then on each frame maps the elapsed time onto them by
 * straight-line interpolation and writes the result into a variable as text. parse sets the loop
 * and running flags from attributes and fills the keyframe list. start resets the clock, so the
 * next tick counts as time zero. tick does the mapping, taking the last keyframe's time as the
 * length of one pass.
 */
package animation;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

import app.variable.Variable2;
import engine.EngineApi;
import formula.Expression2;

/**
 * Moves a variable through its Item values, &lt;Item value="..." time="ms"/&gt;, interpolating
 * linearly between them; loop="false" holds the last value. It runs from its parse, or from a
 * "play" action when initPause="true".
 */
public class VariableAnimation implements Animation2 {
    private final EngineApi engine;
    private final Variable2 variable;
    /**
     * Each entry is {time, value} in document order; the lookup in tick expects the times to be
     * non-decreasing.
     */
    private final ArrayList<float[]> items = new ArrayList<>();
    private boolean loop = true;
    private boolean running;
    /**
     * A negative value means the next tick sets the start time.
     */
    private long startTime = -1;

    public VariableAnimation(EngineApi engine, Variable2 variable) {
        this.engine = engine;
        this.variable = variable;
    }

    /**
     * Returns true only if the closing VariableAnimation tag is reached with at least one Item
     * read. An exception, or reaching the end of the document first, returns false, and any Items
     * already added stay in the list.
     */
    public boolean parse(XmlPullParser parser) {
        loop = !"false".equalsIgnoreCase(parser.getAttributeValue(null, "loop"));
        running = !"true".equalsIgnoreCase(parser.getAttributeValue(null, "initPause"));
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "Item".equalsIgnoreCase(parser.getName())) {
                    // Both attributes are evaluated once, here, so later changes to what they
                    // refer to don't move the keyframes.
                    float value = new Expression2(engine, null, parser.getAttributeValue(null, "value"),
                            0, null, false).getValue();
                    float time = new Expression2(engine, null, parser.getAttributeValue(null, "time"),
                            0, null, false).getValue();
                    items.add(new float[]{time, value});
                } else if (event == XmlPullParser.END_TAG
                        && "VariableAnimation".equalsIgnoreCase(parser.getName())) {
                    return !items.isEmpty();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public void start() {
        running = true;
        startTime = -1;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void tick(long now) {
        if (!running || items.isEmpty()) {
            return;
        }
        if (startTime < 0) {
            startTime = now;
        }
        float end = items.get(items.size() - 1)[0];
        float elapsed = now - startTime;
        if (elapsed >= end) {
            // Example: with a last time of 1000 and looping, an elapsed 2500 becomes 500. A last
            // time of 0 can't be used as a modulus, so it holds the final value like a non-looping
            // run.
            if (loop && end > 0) {
                elapsed %= end;
            } else {
                elapsed = end;
                running = false;
            }
        }
        float value = items.get(0)[1];
        for (int i = 1; i < items.size(); i++) {
            float[] from = items.get(i - 1);
            float[] to = items.get(i);
            // Uses the first segment that ends at or after elapsed. Example: (0,0) to (1000,10) at
            // elapsed 250 gives a fraction of 0.25 and a value of 2.5.
            if (elapsed <= to[0]) {
                float span = to[0] - from[0];
                // A zero-length span jumps straight to its end value. The clamp in the next line
                // holds the first value when elapsed is still before the first keyframe's time.
                float fraction = span <= 0 ? 1 : (elapsed - from[0]) / span;
                value = from[1] + (to[1] - from[1]) * Math.max(0, fraction);
                break;
            }
            value = to[1];
        }
        variable.setValue("" + value);
    }
}
