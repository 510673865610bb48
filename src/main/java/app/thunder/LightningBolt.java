/*
 * Generates a randomly branched lightning bolt between two points, animates its reveal and fade
 * frame by frame, and draws it with OpenGL ES 2.0 through offscreen framebuffers with a bloom
 * pass. initialize() must run first to allocate the mesh, shaders, textures and segment lists.
 * regrow() then fills segments by repeatedly halving a root segment through expandBranches and
 * branchSegment, which link head, tail and fork nodes into same-index chains. Each render() calls
 * updateFrame(), which advances a sweep front from the origin, grows or fades every segment the
 * front has passed and writes one quad per segment into shared vertex and index arrays. Once the
 * fade has run its course the listener is called, and dispose() releases the GL resources.
 */
package app.thunder;

import android.opengl.GLES20;
import android.os.SystemClock;

import java.util.Vector;

import binder.TextureBinder;
import camera.PerspectiveCamera;
import effect.Effect2;
import framebuffer.FrameBuffer;
import glformat.GlTextureFormat;
import gl.buffer.Mesh;
import graphics.PostProcessPass;
import app.graphics.math.Color2;
import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;
import util.Disposer;

public class LightningBolt extends Effect2 {
    // Callback invoked once the fade has run for its full duration.
    public interface BoltListener {
        void onFinished(LightningBolt effect);
    }

    /**
     * True for the two vertical orientations; selects y as the sweep axis and picks the vertical
     * branches of the fork, ratio and growth formulas throughout.
     */
    private boolean vertical;
    /**
     * Orientation kind whose parameter set is loaded; setEndpoints reloads the FloatRange
     * parameters only when vertical differs from it.
     */
    private boolean lastVertical;
    /**
     * Read only for horizontal bolts: the sweep then moves towards larger x, and adjustForAngle
     * steers forks to ±60 degrees instead of ±120.
     */
    private boolean leftward;
    private Vector2 origin;
    private Vector2 target;
    /**
     * Reveal front on the sweep axis; it starts at the origin coordinate and moves by
     * flashIntensity each frame until fading begins.
     */
    private float sweepPosition;
    /**
     * Trunk segments that end between the origin and this coordinate count as beyond the sweep:
     * 130 units under origin.y when vertical, 70 units ahead of origin.x when horizontal.
     */
    private float sweepLimit = 0.0F;
    private int width;
    private int height;
    /**
     * Probe point and tolerances that regrow() requires some root segment to reach before it
     * accepts a generated bolt; see hitsSurface.
     */
    private float probeX = 0.0F;
    private float probeY = 0.0F;
    private float probeRadius = 0.0F;
    private float probeReach = 0.0F;
    private boolean sweepForward = true;

    /**
     * Sideways split offset as a fraction of segment length; computeDepth also uses it.
     */
    private float jitterFactor = 0.18F;

    private BoltQuad quad;

    /**
     * Interleaved vertex data: position, texture coordinate and RGBA colour, 8 floats per vertex
     * and 4 vertices per segment quad.
     */
    private float[] vertexData;
    private short[] indexData;

    private Mesh mesh;

    private ShaderProgram segmentShader;
    private ShaderProgram compositeShader;
    private ShaderProgram boltShader;
    private com.valberen.gdxlite.graphics.texture.Texture segmentTextureA;
    private com.valberen.gdxlite.graphics.texture.Texture segmentTextureB;
    private PerspectiveCamera camera;
    private FrameBuffer compositeTarget;
    private TextureBinder textureBinder;
    private PostProcessPass quadMesh;
    private ShaderProgram downSampleShader;
    private ShaderProgram upSampleShader;
    private FrameBuffer blurTargetA;
    private FrameBuffer blurTargetB;
    /**
     * Quad capacity of vertexData, indexData and the mesh.
     */
    private int maxSegments = 3000;

    /**
     * segments holds every node that is animated and drawn; rootSegments holds only the trunk
     * leaves, used for snapping and probing.
     */
    private Vector<GraphNode> segments;
    private Vector<GraphNode> rootSegments;
    private boolean fading = false;
    private float fadeStart = 0.0F;
    private float fadeElapsed = 0.0F;
    private float fadeDuration = 400.0F;
    private float decayRate = 0.04F;
    private boolean timerStarted = false;
    private boolean compact;
    private boolean idleArmed = false;
    private long idleDuration;
    private long startTime;
    private long idleStartTime;

    /**
     * Per-frame sweep step in coordinate units, set by updateFlashIntensity.
     */
    private float flashIntensity;
    private long elapsedTime;
    private int segmentCount;
    private int vertexCount = 0;
    private Orientation mode;
    private IntRange nearSegmentRange;
    private IntRange farSegmentRange;
    /**
     * y thresholds for the compact attenuation in branchSegment, from 1.0 above upperAltitude down
     * to 0.83 at or below minAltitude.
     */
    private float upperAltitude = 1500.0F;
    private float highAltitude = 1300.0F;
    private float midAltitude = 1150.0F;
    private float lowAltitude = 1000.0F;
    private float minAltitude = 900.0F;
    private int forkDepth;
    private float baseLength;
    private float baseWidth;
    private float[] noiseTable;
    private BoltListener listener;
    private FloatRange mainParams;
    private FloatRange branchParams;
    private FloatRange trunkParams;
    private FloatRange branchSpread;
    private FloatRange trunkSpread;
    private FloatRange glowParams;
    private FloatRange spriteSize;
    private FloatRange sparkParams;
    private FloatRange glowSize;
    private FloatRange forkParams;
    /**
     * Count of segments updated by the frame loop, compared with segmentCount to detect that the
     * whole bolt has been revealed.
     */
    private int processedCount;
    /**
     * Parallel lists describing secondary paths grown off a vertical trunk; pathScales has one
     * entry more than the others because index 0 sizes the trunk and index i + 1 sizes path i.
     */
    private Vector<Vector2> pathStarts;
    private Vector<Vector2> pathEnds;
    private Vector<Boolean> pathAlive;
    private Vector<Boolean> pathLocked;
    private Vector<Float> pathScales;

    public void setListener(BoltListener listener) {
        this.listener = listener;
    }

    /**
     * lastVertical starts true and the vertical parameter set is loaded up front, so a horizontal
     * mode passed here makes setEndpoints switch to the horizontal set. compact is assigned before
     * setVerticalParams because that method reads it. No GL objects are made here; initialize()
     * must follow.
     */
    public LightningBolt(Vector2 start, Vector2 end, int width, int height, Orientation mode, boolean compact) {
        this.width = width;
        this.height = height;
        this.compact = compact;
        this.mode = mode;
        this.lastVertical = true;

        setVerticalParams();
        setEndpoints(start, end);
    }

    private boolean chance(float probability) {
        return MathUtils.random() < probability;
    }

    /**
     * Measures how far the start-to-end direction is from vertical as |90 − |angle|| in degrees. A
     * direction of 80 degrees deviates by 10, so it is not off at a threshold of 15.
     */
    private boolean isAngleOff(Vector2 start, Vector2 end, float threshold) {
        float angle = (float) Math.atan2(end.y - start.y, end.x - start.x) * 180.0F / (float) Math.PI;
        float diff = Math.abs(90.0F - Math.abs(angle));
        return diff > threshold;
    }

    /**
     * Follows a same-level chain: returns the first neighbor whose index equals this node's index,
     * which is the tail that branchSegment links after the head, skipping fork children whose
     * index is one higher. Returns null when the node has no neighbors.
     */
    private GraphNode findSameLevelPeer(GraphNode node) {
        Vector<GraphNode> neighbors = node.neighbors;
        if (neighbors.size() == 0) {
            return null;
        }

        int idx = 0;
        while (idx < neighbors.size() && node.index != neighbors.elementAt(idx).index) {
            idx++;
        }
        return neighbors.elementAt(idx);
    }

    /**
     * Picks a split point by offsetting the getMidpoint() result along getNormal() by a uniform
     * random amount within ±length × jitterFactor × range. For a 100-unit segment the offset lies
     * within ±18 at range 1 and ±54 at range 3. Trunk segments beyond the sweep, and path segments
     * that are dirty with count above zero, get a narrower band.
     */
    private Vector2 samplePoint(GraphNode node, int level, float range) {
        float jitter = node.getLength() * jitterFactor * range;
        if (isBeyondSweep(node)) {
            jitter = jitter / 1.2F;
        }

        if (node.dirty && node.count > 0) {
            jitter = jitter / 1.5F;
        }

        float randomOffset = MathUtils.random(-jitter, jitter);
        return node.getMidpoint().add(node.getNormal().scl(randomOffset));
    }

    // Resamples the split point until both legs are far enough from vertical; falls back to the midpoint.
    private Vector2 sampleAvoidingBend(GraphNode node, int level, float maxAngle) {
        // Attempts 1 to 10 resample at the normal band, 11 to 25 at 1.5 times it and 26 to 50 at 3
        // times it. After attempt 50, or as soon as either leg lies within 5 degrees of vertical,
        // the loop breaks and the midpoint is returned.
        Vector2 candidate = samplePoint(node, level, 1.0F);
        int attempt = 0;

        while (true) {
            attempt++;
            // A candidate is accepted only when its y is under height and hasSharpBend finds both
            // legs deviating from vertical by more than maxAngle.
            if (candidate.y < (float) height && hasSharpBend(node.start, candidate, node.end, maxAngle)) {
                return candidate;
            }

            // Degrees in double precision, divided by the float value of pi.
            float diffX = candidate.x - node.start.x;
            float diffY = candidate.y - node.start.y;
            float angleFirst = (float) Math.abs(Math.atan2(diffY, diffX) * 180.0 / (float) Math.PI);

            diffX = node.end.x - candidate.x;
            diffY = node.end.y - candidate.y;
            float angleSecond = (float) Math.abs(Math.atan2(diffY, diffX) * 180.0 / (float) Math.PI);

            // Deviation of each leg from vertical; because the angles are made absolute, a leg
            // pointing straight down also reads as 90.
            float deltaFirst = Math.abs(angleFirst - 90.0F);
            float deltaSecond = Math.abs(angleSecond - 90.0F);
            if (deltaFirst <= 5.0F || deltaSecond <= 5.0F) {
                break;
            }

            if (0 < attempt && attempt <= 10) {
                candidate = samplePoint(node, level, 1.0F);
                continue;
            }

            float range;
            if (10 < attempt && attempt <= 25) {
                range = 1.5F;
            } else if (25 < attempt && attempt <= 50) {
                range = 3.0F;
            } else {
                break;
            }

            candidate = samplePoint(node, level, range);
        }

        return node.getMidpoint();
    }

    /**
     * Moves a chain value by one eighth of the step per level and clamps it at zero; start 2.6
     * with step −0.18 gives 2.51 at level 4.
     */
    private float taperedOffset(float start, float step, int level) {
        float value = start + step * level / 8.0F;
        return value < 0.0F ? 0.0F : value;
    }

    /**
     * Moves by the full step per level and clamps at zero; start 8 with step −0.6 gives 5.6 at
     * level 4.
     */
    private float linearOffset(float start, float step, int level) {
        float value = start + step * level;
        return value < 0.0F ? 0.0F : value;
    }

    // Rotates a fork that points too close to the horizontal towards a fixed diagonal.
    private Vector2 adjustForAngle(GraphNode parent, Vector2 point, int level) {
        // The jittered fork end is kept unless its direction lies within 15 degrees of vertical.
        Vector2 child = jitterEnd(parent, point, level);
        if (isAngleOff(point, child, 15.0F)) {
            return child;
        }

        float dx = child.x - point.x;
        float dy = child.y - point.y;
        float angle = (float) Math.atan2(dy, dx) * 180.0F / (float) Math.PI;

        // Each branch rotates the fork vector about the split point by target minus current angle:
        // leftward forks go to 60 or −60 degrees, others to 120 or −120. A leftward fork at 80
        // degrees is rotated by −20, giving 60. Angles outside the tested intervals, including
        // exactly ±90, fall through unchanged.
        float target;
        if (leftward) {
            if (0.0F < angle && angle < 90.0F) {
                target = 60.0F;
                return child.sub(point).rotate(-(angle - target)).add(point);
            } else if (-90.0F < angle && angle < 0.0F) {
                target = -60.0F;
                return child.sub(point).rotate(target - angle).add(point);
            }
        } else if (-180.0F < angle && angle < -90.0F) {
            target = -120.0F;
            return child.sub(point).rotate(-(angle - target)).add(point);
        } else if (90.0F < angle && angle < 180.0F) {
            target = 120.0F;
            return child.sub(point).rotate(target - angle).add(point);
        }

        return child;
    }

    /**
     * Sets the sweep step from elapsed real time in stepped bands: 2.5 up to 500 ms, falling to
     * 1.5 by 2 s, then rising to 7.0 after 5.5 s. At zero or negative time it returns early,
     * keeping the 0.5 that updateFrame assigns each frame, so the first frame moves the sweep by
     * 0.5.
     */
    private void updateFlashIntensity() {
        long time = this.elapsedTime;
        float intensity;
        if (0L < time && time <= 500L) {
            intensity = 2.5F;
        } else if (500L < time && time <= 1000L) {
            intensity = 2.0F;
        } else if (1000L < time && time <= 2000L) {
            intensity = 1.5F;
        } else if (2000L < time && time <= 3500L) {
            intensity = 2.8F;
        } else if (3500L < time && time <= 5000L) {
            intensity = 4.0F;
        } else if (5000L < time && time <= 5500L) {
            intensity = 6.0F;
        } else {
            if (time <= 5500L) {
                return;
            }
            intensity = 7.0F;
        }

        this.flashIntensity = intensity;
    }

    /**
     * Only trunk-level nodes (index 0) qualify. Vertically, origin.y 2000 gives a limit of 1870,
     * so a node ending at 1900 is beyond it; horizontally, leftward bolts test end.x below the
     * limit and rightward bolts end.x above it.
     */
    private boolean isBeyondSweep(GraphNode node) {
        if (node.index == 0) {
            if (this.vertical) {
                if (node.end.y > sweepLimit) {
                    return true;
                }
            } else if (this.leftward) {
                if (node.end.x < sweepLimit) {
                    return true;
                }
            } else if (node.end.x > sweepLimit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Path or dirty nodes fork only below level 2, with probability 0.8^(level − 1), which is 1.0
     * at level 1. Clean nodes shorter than 150 get probability 0; longer ones fork with 0.7^(level
     * − 1), 0.49 at level 3, only when their start lies more than 160 units from the anchor on the
     * sweep axis. Levels from expandBranches start at slot + 1.
     */
    boolean shouldFork(GraphNode node, int level) {
        float probability = 0.0F;
        if (node.dirty || node.count > 0) {
            if (level < 2) {
                probability = (float) Math.pow(0.800000011920929, level - 1);
            }
        } else if (node.getLength() < 150.0F) {
            probability = 0.0F;
        } else if (node.anchor != null) {
            float delta = this.vertical
                    ? Math.abs(node.start.y - node.anchor.y)
                    : Math.abs(node.start.x - node.anchor.x);
            if (delta > 160.0F) {
                probability = (float) Math.pow(0.699999988079071, level - 1);
            }
        }

        return chance(probability);
    }

    /**
     * The first length/width pair becomes the starting maxLength and thickness; the second pair is
     * kept in maxSpeed and friction, which animateSegment restores when a node that is not yet
     * active enters its far window. linked is stored in active. scale holds the signed y span when
     * vertical and the absolute x span otherwise.
     */
    private GraphNode createSegment(
            Vector2 start,
            Vector2 end,
            int index,
            int slot,
            int order,
            Vector2 anchor,
            boolean hidden,
            float length,
            float width,
            boolean dirty,
            int count,
            float maxLength,
            float thickness,
            boolean linked) {
        GraphNode node = new GraphNode(start, end);
        node.index = index;
        node.slot = slot;
        node.order = order;
        node.anchor = new Vector2(anchor);
        node.hidden = hidden;
        node.maxLength = length;
        node.thickness = width;
        node.dirty = dirty;
        node.count = count;
        node.friction = thickness;
        node.maxSpeed = maxLength;
        node.active = linked;
        node.scale = this.vertical
                ? node.end.y - node.start.y
                : Math.abs(node.end.x - node.start.x);
        return node;
    }

    /**
     * Appends nodes to segments and, for each hidden node (a chain head), adds one to its state
     * per same-index peer reached by walking findSameLevelPeer; computeSegmentOffsets uses that
     * state as the chain length and skips chains whose state is 1 or less.
     */
    private void addSegments(Vector<GraphNode> nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            GraphNode node = nodes.elementAt(i);
            segments.add(node);
            if (node.hidden) {
                GraphNode peer = findSameLevelPeer(node);
                while (peer != null) {
                    node.state++;
                    peer = findSameLevelPeer(peer);
                }
            }
        }
    }

    /**
     * Fills the 20-slot table that animateSegment indexes by node.index with values between 1 and
     * 3; indices of 20 and above reuse slot 0.
     */
    private void fillNoise() {
        for (int i = 0; i < 20; i++) {
            this.noiseTable[i] = MathUtils.random(1.0F, 3.0F);
        }
    }

    /**
     * Sets up a single secondary path: one lock flag, one alive flag, one start/end pair from
     * resetPathPoints, and two scales, 1.0 for count 0 (the trunk) and 0.8 for count 1 (the path).
     */
    private void initPaths() {
        pathLocked = new Vector<>();
        pathLocked.add(Boolean.FALSE);

        pathStarts = new Vector<>();
        pathEnds = new Vector<>();
        resetPathPoints();

        pathAlive = new Vector<>();
        pathAlive.add(Boolean.TRUE);

        pathScales = new Vector<>();
        pathScales.add(1.0F);
        pathScales.add(0.8F);
    }

    /**
     * Runs only for vertical bolts after the trunk is accepted. Each unlocked path whose start
     * snaps onto a trunk segment start becomes a hidden, dirty segment with count i + 1, sized by
     * pathScales[i + 1], and is split like the trunk when computeDepth gives more than zero.
     */
    private void growPaths() {
        resetPathPoints();

        for (int i = 0; i < pathEnds.size(); i++) {
            boolean alive = pathAlive.elementAt(i);
            boolean locked = pathLocked.elementAt(i);

            if (!locked && snapToPath(pathStarts.elementAt(i))) {
                Vector2 end = new Vector2(pathEnds.elementAt(i));
                // The end is snapped on a copy; when the snapped point lies more than 90 units
                // away in x, the stored end is set 90 units from it towards the origin. With
                // origin.x 300 and a snapped x of 500 the end becomes 410.
                if (snapToPath(end) && Math.abs(end.x - pathEnds.elementAt(i).x) > 90.0F) {
                    if (end.x > origin.x) {
                        pathEnds.elementAt(i).x = end.x - 90.0F;
                    } else {
                        pathEnds.elementAt(i).x = end.x + 90.0F;
                    }
                }

                float length = baseLength * pathScales.elementAt(i + 1);
                float width = baseWidth * pathScales.elementAt(i + 1);

                GraphNode node = createSegment(
                        pathStarts.elementAt(i),
                        pathEnds.elementAt(i),
                        0,
                        0,
                        0,
                        pathEnds.elementAt(i),
                        true,
                        length,
                        width,
                        true,
                        i + 1,
                        length,
                        width,
                        false
                );

                // Depth 0 means the segment is already short enough, and expandBranches would
                // return an empty list, so the node is added directly.
                int depth = computeDepth(node.start, node.end);
                if (depth == 0) {
                    segments.add(node);
                } else {
                    addSegments(expandBranches(node, depth));
                }
            }
        }
    }

    /**
     * Vertical only: moves point in place onto the start of the first root segment whose start
     * lies within 16 units of it in y. pathStarts elements are passed directly, so the stored
     * start itself moves.
     */
    private boolean snapToPath(Vector2 point) {
        if (vertical) {
            for (int i = 0; i < rootSegments.size(); i++) {
                GraphNode node = rootSegments.elementAt(i);
                if (Math.abs(node.start.y - point.y) < 16.0F) {
                    point.x = node.start.x;
                    point.y = node.start.y;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Places a fork end by rotating node.getVector() by up to ±3 degrees, scaling it by 0.8 ×
     * 1.2^index and adding point: index 0 gives 0.8 of the head's vector, index 2 about 1.15.
     */
    private Vector2 jitterEnd(GraphNode node, Vector2 point, int level) {
        float angle = MathUtils.random(-3.0F, 3.0F);
        float scale = (float) Math.pow(1.2000000476837158, node.index) * 0.8F;
        return node.getVector().rotate(angle).scl(scale).add(point);
    }

    /**
     * Builds one hidden, clean root from origin to target with count 0. With forkDepth 0 the root
     * goes only into rootSegments and segments stays empty; otherwise the expanded leaves become
     * rootSegments and are also appended to segments.
     */
    private void growRoot() {
        Vector2 start = origin;
        Vector2 end = target;
        GraphNode root = createSegment(
                start,
                end,
                0,
                0,
                0,
                end,
                true,
                baseLength,
                baseWidth,
                false,
                0,
                baseLength,
                baseWidth,
                false
        );

        if (forkDepth == 0) {
            rootSegments.add(root);
            return;
        }

        rootSegments = expandBranches(root, forkDepth);
        addSegments(rootSegments);
    }

    /**
     * Tests only the first root segment snapToSegment finds. Vertically it passes when that start
     * lies within tolerance of x; horizontally its y must be under the probe y by more than
     * tolerance and less than probeReach, which with setEndpoints' values is 30 to 100 units under
     * origin.y.
     */
    private boolean hitsSurface(float x, float y, float tolerance, boolean vertical) {
        Vector2 probe = new Vector2(x, y);
        boolean hit = snapToSegment(probe, vertical);

        if (hit && vertical && Math.abs(probe.x - x) < tolerance) {
            return true;
        }

        return hit && !vertical && probe.y < y && Math.abs(probe.y - y) > tolerance
                && Math.abs(probe.y - y) < probeReach;
    }

    /**
     * Scans rootSegments in order and stops at the first start within 16 units of point on y
     * (vertical) or x; on a match it writes that start into point and returns true, otherwise
     * point is unchanged. An empty list returns false.
     */
    private boolean snapToSegment(Vector2 point, boolean vertical) {
        GraphNode hit = null;
        boolean found = false;

        for (int i = 0; i < rootSegments.size(); i++) {
            hit = rootSegments.elementAt(i);
            Vector2 start = hit.start;
            boolean close = vertical ? Math.abs(start.y - point.y) < 16.0F : Math.abs(start.x - point.x) < 16.0F;
            if (close) {
                found = true;
                break;
            }
        }

        if (hit == null || !found) {
            return false;
        }

        point.x = hit.start.x;
        point.y = hit.start.y;
        return true;
    }

    // Splits a segment into head and tail, optionally adding a fork at the split point.
    Vector<GraphNode> branchSegment(GraphNode node, int level, boolean fork, boolean snap) {
        Vector<GraphNode> results = new Vector<>();
        Vector2 splitPoint;

        // Vertical bolts and segments under 30 units take a plain random split; for the trunk
        // (index 0, count 0) of a vertical bolt the sample repeats until its x lies strictly
        // between 0 and width.
        if (snap && (vertical || node.getLength() < 30.0F)) {
            splitPoint = samplePoint(node, level, 1.0F);
            if (vertical) {
                while (true) {
                    if (node.count != 0 || node.index != 0) {
                        break;
                    }
                    if (splitPoint.x > 0.0F && splitPoint.x < (float) width) {
                        break;
                    }
                    splitPoint = samplePoint(node, level, 1.0F);
                }
            }
        } else if (snap) {
            // Longer segments demand a larger minimum deviation from vertical: 45 degrees above
            // 300 units, 30 above 150, otherwise 20; see sampleAvoidingBend.
            float maxAngle;
            if (node.getLength() > 300.0F) {
                maxAngle = 45.0F;
            } else if (node.getLength() > 150.0F) {
                maxAngle = 30.0F;
            } else {
                maxAngle = 20.0F;
            }
            splitPoint = sampleAvoidingBend(node, level, maxAngle);
        } else {
            splitPoint = node.getMidpoint();
        }

        // Ratios shrink child sizes with distance from the origin. Non-compact vertical bolts use
        // (y / origin.y)^0.05, so start.y 1000 against origin.y 2000 gives about 0.966. Horizontal
        // bolts raise the remaining fraction of the x span to the target to the power 0.09.
        float firstRatio;
        float secondRatio;
        // Compact vertical bolts take the square root instead, 0.707 for the same numbers, then
        // multiply both ratios by an attenuation chosen from the split's y. A split at y 1200
        // gives 0.93, so 0.707 becomes about 0.657. Compact horizontal bolts use the same power as
        // non-compact ones but are still attenuated.
        if (this.compact) {
            if (vertical) {
                firstRatio = (float) Math.sqrt(node.start.y / origin.y);
                secondRatio = (float) Math.sqrt(splitPoint.y / origin.y);
            } else {
                firstRatio = (float) Math.pow((target.x - node.start.x) / (target.x - origin.x), 0.09000000357627869);
                secondRatio = (float) Math.pow((target.x - splitPoint.x) / (target.x - origin.x), 0.09000000357627869);
            }

            float attenuation = 0.83F;
            if (splitPoint.y > upperAltitude) {
                attenuation = 1.0F;
            } else if (splitPoint.y > highAltitude) {
                attenuation = 0.98F;
            } else if (splitPoint.y > midAltitude) {
                attenuation = 0.93F;
            } else if (splitPoint.y > lowAltitude) {
                attenuation = 0.9F;
            } else if (splitPoint.y > minAltitude) {
                attenuation = 0.85F;
            }

            firstRatio *= attenuation;
            secondRatio *= attenuation;
        } else if (vertical) {
            firstRatio = (float) Math.pow(node.start.y / origin.y, 0.05000000074505806);
            secondRatio = (float) Math.pow(splitPoint.y / origin.y, 0.05000000074505806);
        } else {
            firstRatio = (float) Math.pow((target.x - node.start.x) / (target.x - origin.x), 0.09000000357627869);
            secondRatio = (float) Math.pow((target.x - splitPoint.x) / (target.x - origin.x), 0.09000000357627869);
        }

        // Vertical bolts scale the base size by pathScales[count], 1.0 for the trunk and 0.8 for
        // the path; horizontal bolts use the base size as is.
        float nodeLength = baseLength;
        float nodeWidth = baseWidth;
        if (this.vertical) {
            nodeLength = pathScales.elementAt(node.count).floatValue() * baseLength;
            nodeWidth = pathScales.elementAt(node.count).floatValue() * baseWidth;
        }

        // Head and tail keep the node's index, slot, anchor, dirty flag and count and sit one
        // order deeper.
        GraphNode head = createSegment(
                node.start,
                splitPoint,
                node.index,
                node.slot,
                node.order + 1,
                node.anchor,
                false,
                firstRatio * nodeLength,
                firstRatio * nodeWidth,
                node.dirty,
                node.count,
                firstRatio * nodeLength,
                firstRatio * nodeWidth,
                false
        );

        GraphNode tail = createSegment(
                splitPoint,
                node.end,
                node.index,
                node.slot,
                node.order + 1,
                node.anchor,
                false,
                secondRatio * nodeLength,
                secondRatio * nodeWidth,
                node.dirty,
                node.count,
                secondRatio * nodeLength,
                secondRatio * nodeWidth,
                false
        );

        // Only the head inherits hidden and scale, so it stays the first node of its chain for
        // addSegments and computeSegmentOffsets while the tail is a plain follower.
        if (node.hidden) {
            head.hidden = true;
            head.scale = node.scale;
        } else {
            head.hidden = false;
        }

        // Relinking puts head in node's place in the parent's neighbor list and hands node's
        // neighbors to tail, keeping the chain connected without node. head's first neighbor is
        // tail, which findSameLevelPeer relies on; tail shares node's neighbor Vector rather than
        // a new one.
        head.parent = node.parent;
        head.addNeighbor(tail);

        tail.parent = head;
        tail.neighbors = node.neighbors;

        if (node.parent != null) {
            node.parent.addNeighbor(head);
            node.parent.removeNeighbor(node);
        }

        for (int i = 0; i < node.neighbors.size(); i++) {
            node.neighbors.elementAt(i).parent = tail;
        }

        // Results are ordered head, optional fork, tail, and expandBranches feeds all of them into
        // the next level.
        results.add(head);
        if (fork && shouldFork(node, level)) {
            // Vertical bolts refuse forks within 100 units past sweepLimit: with origin.y 2000 a
            // fork needs a split under y 1770.
            if (vertical && !(splitPoint.y < sweepLimit - 100.0F)) {
                results.add(tail);
                return results;
            }

            Vector2 jittered = jitterEnd(head, splitPoint, level);
            // Horizontal forks are steered by adjustForAngle; vertical forks use the plain
            // jittered end.
            Vector2 forkEnd = !vertical ? adjustForAngle(head, splitPoint, level) : jittered;

            // The fork starts a new hidden chain one index deeper, records the current level as
            // its slot and is sized from the base values, without pathScales.
            GraphNode forkChild = createSegment(
                    splitPoint,
                    forkEnd,
                    node.index + 1,
                    level,
                    node.order + 1,
                    forkEnd,
                    true,
                    secondRatio * baseLength,
                    secondRatio * baseWidth,
                    node.dirty,
                    node.count,
                    secondRatio * baseLength,
                    secondRatio * baseWidth,
                    false
            );
            forkChild.parent = head;
            head.addNeighbor(forkChild);
            forkChild.scale = vertical
                    ? forkChild.end.y - forkChild.start.y
                    : Math.abs(forkChild.end.x - forkChild.start.x);
            results.add(forkChild);
        }

        results.add(tail);
        return results;
    }

    /**
     * fadeElapsed is refreshed here, before the thickness check, so the finish test in updateFrame
     * advances only while updateSegment keeps calling this for segments with positive thickness
     * and maxLength. In the first 1000 ms thickness decays towards 0.3 by decayRate and maxLength
     * towards 0 by 0.05; after that both head to 0 in larger steps. Segments at or below 0.8
     * thickness are left as they are.
     */
    private void fadeSegment(GraphNode node) {
        fadeElapsed = elapsedTime - fadeStart;
        if (node.thickness <= 0.8F) {
            return;
        }

        if (0.0F < fadeElapsed && fadeElapsed < 1000.0F) {
            node.thickness = approachLimit(node.thickness, 0.3F, this.decayRate);
            node.maxLength = approachLimit(node.maxLength, 0.0F, 0.05F);
        } else {
            node.thickness = approachLimit(node.thickness, 0.0F, 1.0F);
            node.maxLength = approachLimit(node.maxLength, 0.0F, 0.5F);
        }
    }

    // Grows a segment frame by frame, then settles it towards its resting thickness and width.
    private void animateSegment(GraphNode node) {
        // The first visible frame only marks the node linked with ticks set to 1; growth starts on
        // the next frame.
        if (!node.linked) {
            node.linked = true;
            node.ticks = 1;
            return;
        }

        node.ticks++;
        boolean beyondSweep = isBeyondSweep(node);

        // Trunk nodes near the origin get fixed boosts in place of the window growth below: +0.25
        // thickness and +1.5 width on ticks 6 to 8, then small increments on ticks 9 to 11.
        if (beyondSweep) {
            if (node.ticks > 5 && node.ticks <= 8) {
                node.thickness += 0.25F;
                node.maxLength += 1.5F;
            } else if (node.ticks > 8 && node.ticks < 12) {
                node.thickness += 0.005F;
                node.maxLength += 0.05F;
            }
        }

        // Base growth rates: the main trunk uses the glowParams and sparkParams starts (0.052 and
        // 0.12), path nodes 0.6 and other branches 0.9 of the spriteSize and glowSize starts.
        float thicknessRate = 0.0F;
        float maxLengthRate = 0.0F;
        if (node.index == 0 && node.count == 0) {
            thicknessRate = glowParams.start;
            maxLengthRate = sparkParams.start;
        } else if (node.count > 0) {
            thicknessRate = 0.6F * spriteSize.start;
            maxLengthRate = 0.6F * glowSize.start;
        } else {
            thicknessRate = 0.9F * spriteSize.start;
            maxLengthRate = 0.9F * glowSize.start;
        }

        // Rates fall linearly along the sweep axis with the node's start, from 1 at the origin to
        // 0 at the target.
        if (vertical) {
            float ratio = 1.0F - (origin.y - node.start.y) / (origin.y - target.y);
            thicknessRate *= ratio;
            maxLengthRate *= ratio;
        } else {
            float ratio = (target.x - node.start.x) / (target.x - origin.x);
            thicknessRate *= ratio;
            maxLengthRate *= ratio;
        }

        // progress runs from 1 at the origin to 2 at the target by the node's end, which halves
        // the far window there: 100..120 becomes 50..60.
        float progress = 0.0F;
        if (vertical) {
            progress = (node.end.y - origin.y) / (target.y - origin.y) + 1.0F;
        } else {
            progress = (node.end.x - origin.x) / (target.x - origin.x) + 1.0F;
        }

        // Window bounds are scaled by this node's noise value, so noise 2 turns the near window
        // into 50..80 ticks; the rates below are divided by noise, so the total added over a
        // window stays about the same.
        int minNear = (int) (float) nearSegmentRange.min;
        int maxNear = (int) (float) nearSegmentRange.max;
        int minFar = (int) ((float) farSegmentRange.min / progress);
        int maxFar = (int) ((float) farSegmentRange.max / progress);
        float noise = node.index < 20 ? noiseTable[node.index] : noiseTable[0];

        minNear = (int) ((float) minNear * noise);
        maxNear = (int) ((float) maxNear * noise);
        minFar = (int) ((float) minFar * noise);
        maxFar = (int) ((float) maxFar * noise);

        // Settling starts halfway through each window: with noise 1 and progress 1, preferredMin
        // is 32 and preferredMax 110.
        int preferredMin = (minNear + maxNear) / 2;
        int preferredMax = (minFar + maxFar) / 2;

        if (!beyondSweep && node.ticks > minNear && node.ticks <= maxNear) {
            node.thickness += thicknessRate / noise;
            node.maxLength += maxLengthRate / noise;
        }

        // In the far window an active node keeps growing, faster further from the origin; an
        // inactive node instead jumps once to its stored friction and maxSpeed and becomes active.
        if (!beyondSweep && node.ticks > minFar && node.ticks <= maxFar) {
            if (node.active) {
                node.thickness += thicknessRate * progress / noise;
                node.maxLength += maxLengthRate * progress / noise;
            } else {
                node.thickness = node.friction;
                node.maxLength = node.maxSpeed;
                node.active = true;
            }
        }

        // Settling runs between preferredMin and minFar and again after preferredMax, overlapping
        // the later part of each window: thickness moves to node.angle and width down to
        // node.offset, both set by computeSegmentOffsets. approachLimit lifts a value under its
        // target straight to it, so thickness can jump up here, while width is only lowered.
        if (node.ticks > preferredMin && node.ticks < minFar || node.ticks > preferredMax) {
            if (beyondSweep) {
                node.thickness = approachLimit(node.thickness, node.angle, 0.03F);
                if (node.maxLength > node.offset) {
                    node.maxLength = approachLimit(node.maxLength, node.offset, 0.05F);
                }
            } else {
                node.thickness = approachLimit(node.thickness, node.angle, 0.1F);
                if (node.maxLength > node.offset) {
                    node.maxLength = approachLimit(node.maxLength, node.offset, 0.05F);
                }
            }
        }
    }

    /**
     * While fading, segments already at zero thickness or width are left alone; otherwise every
     * visible segment grows through animateSegment.
     */
    private void updateSegment(GraphNode node) {
        if (this.fading) {
            if (node.thickness > 0.0F && node.maxLength > 0.0F) {
                fadeSegment(node);
            }
        } else {
            animateSegment(node);
        }
    }

    /**
     * Calls dispose() first so it can be rerun, releasing earlier GL objects and lists before
     * making new ones. regrow() or regenerate() must follow to fill segments.
     */
    public void initialize() {
        dispose();
        initPaths();

        processedCount = 0;
        timerStarted = false;
        noiseTable = new float[20];
        // Capacity is maxSegments quads at 32 floats and 6 indices each: 96,000 floats and 18,000
        // shorts for 3000.
        vertexData = new float[maxSegments * 4 * 8];
        indexData = new short[maxSegments * 6];

        // Attribute sizes 2, 2 and 4 match the 8-float vertex layout written in updateFrame.
        Mesh.VertexDataType usage = Mesh.VertexDataType.VertexBufferObject;
        VertexAttribute[] attrs = {
                new VertexAttribute(2, "a_position"),
                new VertexAttribute(2, "a_texCoord"),
                new VertexAttribute(4, "a_color")
        };
        mesh = new Mesh(usage, true, maxSegments * 4 * 8, maxSegments * 6, attrs);

        // The bolt and segment passes load the same shader and texture files as separate objects,
        // so each pass sets its own uniforms and binding.
        segmentShader = new ShaderProgram("thunder/lightningBolt.vert", "thunder/lightningBolt.frag");
        boltShader = new ShaderProgram("thunder/lightningBolt.vert", "thunder/lightningBolt.frag");

        segmentTextureA = new com.valberen.gdxlite.graphics.texture.Texture("thunder/lightingSeg.webp");
        segmentTextureB = new com.valberen.gdxlite.graphics.texture.Texture("thunder/lightingSeg.webp");

        camera = new PerspectiveCamera((float) width, (float) height);
        camera.near = -1024.0F;
        camera.far = 1024.0F;
        camera.position.set(width / 2.0F, height / 2.0F, 0.0F);
        camera.update();

        compositeShader = new ShaderProgram("base.vert", "thunder/lightningSprite.frag");
        textureBinder = new binder.TextureBinder(0);
        quadMesh = new PostProcessPass(true, true);
        upSampleShader = new ShaderProgram("base.vert", "thunder/upSample.frag");
        downSampleShader = new ShaderProgram("base.vert", "thunder/downSample.frag");

        // Segment lists and the quad scratch object are rebuilt here because dispose() nulled the
        // lists.
        segments = new Vector<>();
        rootSegments = new Vector<>();
        quad = new BoltQuad();

        fillNoise();
    }

    /**
     * Begins an early fade measured from the current elapsedTime, with a 150 ms duration and
     * faster thickness decay (0.15) than the 400 ms and 0.04 used when the fade starts after
     * idling.
     */
    public void startFading() {
        fading = true;
        fadeStart = elapsedTime;
        fadeDuration = 150.0F;
        decayRate = 0.15F;
    }

    public void regenerate() {
        regrow();
    }

    // Advances the sweep and rebuilds the vertex and index buffers for the visible segments.
    public void updateFrame() {
        // The step is reset every frame; updateFlashIntensity replaces it unless elapsed time is
        // zero.
        flashIntensity = 0.5F;
        // vertexCount is zeroed before the early return below, so a finished bolt renders no
        // quads.
        vertexCount = 0;

        // Once a frame finds processedCount equal to segmentCount, meaning the previous loop
        // updated every segment, a real-time idle timer is armed; 2400 ms later fading starts. A
        // mismatch resets the counter before this frame's loop.
        if (processedCount == segmentCount) {
            if (idleArmed) {
                idleDuration = SystemClock.elapsedRealtime() - idleStartTime;
                if (idleDuration > 2400L && !fading) {
                    fadeStart = elapsedTime;
                    fading = true;
                }
            } else {
                idleStartTime = SystemClock.elapsedRealtime();
                idleArmed = true;
            }
        } else {
            processedCount = 0;
        }

        // The listener fires on every frame once fadeElapsed reaches fadeDuration; without a
        // listener the frame goes on as usual.
        if (fadeElapsed >= fadeDuration && listener != null) {
            listener.onFinished(this);
            return;
        }

        // elapsedTime counts from the first frame after initialize() or reset(), not from
        // construction.
        if (!timerStarted) {
            startTime = SystemClock.elapsedRealtime();
            elapsedTime = 0L;
            timerStarted = true;
        } else {
            elapsedTime = SystemClock.elapsedRealtime() - startTime;
        }

        updateFlashIntensity();
        // Vertical and rightward bolts move the front towards smaller coordinates, leftward bolts
        // towards larger x; the front stops once fading starts.
        if (!fading) {
            if (!vertical && leftward) {
                sweepPosition += flashIntensity;
            } else {
                sweepPosition -= flashIntensity;
            }
        }

        for (int i = 0, count = segments.size(); i < count; i++) {
            GraphNode node = segments.elementAt(i);
            boolean masked;

            // A segment is skipped until the front passes its start. Vertical example: with the
            // front at origin.y − 2.5, only segments starting at or above that y are drawn.
            if (vertical) {
                masked = node.start.y < sweepPosition;
            } else if (leftward) {
                masked = node.start.x > sweepPosition;
            } else {
                masked = node.start.x < sweepPosition;
            }

            if (masked) {
                continue;
            }

            // Each visible segment is updated, then its quad is built in the shared BoltQuad and
            // copied out; brightness comes from thickness through alpha, and width from maxLength
            // through updateQuad.
            processedCount++;
            updateSegment(node);
            updateQuad(node);
            Color2 color = quad.color;
            color.alpha = node.thickness * 0.35F;

            // vertexCount counts quads: quad n starts at float 32n, index 6n and vertex 4n.
            int offset = vertexCount * 32;
            int indexOffset = vertexCount * 6;
            short vertexOffset = (short) (vertexCount * 4);

            vertexData[offset] = quad.startLeft.x;
            vertexData[offset + 1] = quad.startLeft.y;
            vertexData[offset + 2] = quad.startLeftUv.x;
            vertexData[offset + 3] = quad.startLeftUv.y;
            vertexData[offset + 4] = color.r;
            vertexData[offset + 5] = color.green;
            vertexData[offset + 6] = color.blue;
            vertexData[offset + 7] = color.alpha;

            int vtx = offset + 8;
            vertexData[vtx] = quad.startRight.x;
            vertexData[vtx + 1] = quad.startRight.y;
            vertexData[vtx + 2] = quad.startRightUv.x;
            vertexData[vtx + 3] = quad.startRightUv.y;
            vertexData[vtx + 4] = color.r;
            vertexData[vtx + 5] = color.green;
            vertexData[vtx + 6] = color.blue;
            vertexData[vtx + 7] = color.alpha;

            vtx += 8;
            vertexData[vtx] = quad.endLeft.x;
            vertexData[vtx + 1] = quad.endLeft.y;
            vertexData[vtx + 2] = quad.endLeftUv.x;
            vertexData[vtx + 3] = quad.endLeftUv.y;
            vertexData[vtx + 4] = color.r;
            vertexData[vtx + 5] = color.green;
            vertexData[vtx + 6] = color.blue;
            vertexData[vtx + 7] = color.alpha;

            vtx += 8;
            vertexData[vtx] = quad.endRight.x;
            vertexData[vtx + 1] = quad.endRight.y;
            vertexData[vtx + 2] = quad.endRightUv.x;
            vertexData[vtx + 3] = quad.endRightUv.y;
            vertexData[vtx + 4] = color.r;
            vertexData[vtx + 5] = color.green;
            vertexData[vtx + 6] = color.blue;
            vertexData[vtx + 7] = color.alpha;

            // Two triangles, (0,1,2) and (0,2,3), cover the quad's four corners.
            indexData[indexOffset] = vertexOffset;
            indexData[indexOffset + 1] = (short) (vertexOffset + 1);
            indexData[indexOffset + 2] = (short) (vertexOffset + 2);
            indexData[indexOffset + 3] = vertexOffset;
            indexData[indexOffset + 4] = (short) (vertexOffset + 2);
            indexData[indexOffset + 5] = (short) (vertexOffset + 3);
            vertexCount++;
        }

        // Only the filled prefix of each array is uploaded.
        mesh.setVertices(vertexData, 0, vertexCount * 32);
        mesh.setIndices(indexData, 0, vertexCount * 6);
    }

    // Regenerates the bolt until its branches reach the probe point.
    public void regrow() {
        // Clears everything and regrows from scratch; the loop repeats growRoot with fresh random
        // splits, without a cap, until hitsSurface accepts the trunk for the probe set by
        // setEndpoints.
        segments.clear();
        rootSegments.clear();
        segmentCount = 0;

        while (true) {
            growRoot();
            if (hitsSurface(probeX, probeY, probeRadius, sweepForward)) {
                break;
            }
            rootSegments.clear();
            segments.clear();
        }

        // Secondary paths are added only for vertical bolts, after the trunk exists for them to
        // snap to.
        if (this.vertical) {
            growPaths();
        }

        // segmentCount is fixed here for updateFrame's idle test, and chain targets are computed
        // last because they need the final state counts.
        segmentCount = segments.size();
        computeSegmentOffsets();
    }

    // Assigns resting thickness and width along each visible chain of segments.
    private void computeSegmentOffsets() {
        // Only chain heads (hidden, with state above 1) at index 0 or 1 and count 0 are processed;
        // each sets node.angle and node.offset, the thickness and width that animateSegment
        // settles towards, for itself and every peer down its chain.
        float angle;
        float angleStep;
        float offset;
        float offsetStep;

        int i = 0;
        while (i < segmentCount) {
            GraphNode node = segments.elementAt(i);
            if (!node.hidden || node.state <= 1) {
                i++;
                continue;
            }

            int index = node.index;
            if ((index == 0 || index == 1) && node.count == 0) {
                float ratio = 1.0F;
                // For vertical index-1 branches the start values shrink with the square root of
                // the remaining fraction to the target, times 1.2: halfway down the ratio is about
                // 0.85.
                if (this.vertical) {
                    ratio = 1.2F * (float) Math.sqrt(1.0F - (origin.y - node.start.y) / (origin.y - target.y));
                }

                if (node.dirty) {
                    node.angle = 0.0F;
                    node.offset = 0.0F;
                    angle = 0.0F;
                    offset = 0.0F;
                    angleStep = 0.0F;
                    offsetStep = 0.0F;
                } else if (node.index == 0) {
                    // Trunk values walk from the range start towards its end across the chain:
                    // vertical trunkParams 2.6→0.8 over state 10 give a step of −0.18.
                    angle = trunkParams.start;
                    offset = trunkSpread.start;
                    angleStep = trunkParams.span / node.state;
                    offsetStep = trunkSpread.span / node.state;
                    node.angle = angle;
                    node.offset = offset;
                } else {
                    angle = branchParams.start * ratio;
                    offset = branchSpread.start * ratio;
                    angleStep = branchParams.span * ratio / node.state;
                    offsetStep = branchSpread.span * ratio / node.state;
                    node.angle = angle;
                    node.offset = offset;
                }

                GraphNode peer = findSameLevelPeer(node);
                int level = 0;
                // Peers use the tapered rule for thickness and the linear rule for width; level 4
                // of that chain gets 2.51 and, with trunkSpread 8→2, a width of 5.6. Dirty peers
                // get zero.
                while (peer != null) {
                    level++;
                    float peerAngle;
                    float peerOffset;
                    if (peer.dirty) {
                        peerAngle = 0.0F;
                        peerOffset = 0.0F;
                    } else {
                        peerAngle = taperedOffset(angle, angleStep, level);
                        peerOffset = linearOffset(offset, offsetStep, level);
                    }
                    peer.angle = peerAngle;
                    peer.offset = peerOffset;
                    peer = findSameLevelPeer(peer);
                }
            }

            i++;
        }
    }

    /**
     * Splits breadth first for depth levels, numbered from root.slot + 1, replacing the queue with
     * each level's children; only the final level is returned. Every node yields at least head and
     * tail, so depth d gives at least 2^d segments, 256 or more for 8 levels.
     */
    Vector<GraphNode> expandBranches(GraphNode root, int depth) {
        if (depth <= 0) {
            return new Vector<>();
        }

        Vector<GraphNode> queue = new Vector<>();
        queue.add(root);
        int slot = root.slot;

        for (int level = slot + 1; level < slot + depth + 1; level++) {
            Vector<GraphNode> next = new Vector<>();
            int count = queue.size();
            for (int j = 0; j < count; j++) {
                Vector<GraphNode> children = branchSegment(queue.elementAt(j), level, true, true);
                int childCount = children.size();
                for (int k = 0; k < childCount; k++) {
                    next.add(children.elementAt(k));
                }
            }
            queue.clear();
            queue = next;
        }

        return queue;
    }

    // Two down-sample and two up-sample passes, then the result is drawn with the sprite shader.
    private void applyBloom(FrameBuffer source) {
        // Targets are created lazily at viewport size and kept until dispose(). The passes
        // ping-pong: source into A, A into B, then B into A and A into B with the up-sample
        // shader, leaving the result in blurTargetB. From render() the source is blurTargetB
        // itself, overwritten only after the first pass has read it.
        if (blurTargetA == null) {
            blurTargetA = new FrameBuffer(GlTextureFormat.RGBA8888, width, height, false);
        }
        if (blurTargetB == null) {
            blurTargetB = new FrameBuffer(GlTextureFormat.RGBA8888, width, height, false);
        }

        blurTargetA.bind();
        // Clears to opaque black, unlike the transparent clears in render().
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        downSampleShader.begin();
        GLES20.glEnable(GLES20.GL_BLEND);
        downSampleShader.setUniformTexture("CC_Texture0", textureBinder.bind(source.getColorTexture()));
        downSampleShader.setUniform2i("u_resolution", width, height);
        quadMesh.render(downSampleShader);
        downSampleShader.end();

        blurTargetA.end(0, 0, width, height);
        blurTargetB.bind();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        downSampleShader.begin();
        GLES20.glEnable(GLES20.GL_BLEND);
        downSampleShader.setUniformTexture("CC_Texture0", textureBinder.bind(blurTargetA.getColorTexture()));
        downSampleShader.setUniform2i("u_resolution", width, height);
        quadMesh.render(downSampleShader);
        downSampleShader.end();

        blurTargetB.end(0, 0, width, height);

        blurTargetA.bind();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        upSampleShader.begin();
        GLES20.glEnable(GLES20.GL_BLEND);
        upSampleShader.setUniformTexture("CC_Texture0", textureBinder.bind(blurTargetB.getColorTexture()));
        upSampleShader.setUniform2i("u_resolution", width, height);
        quadMesh.render(upSampleShader);
        upSampleShader.end();

        blurTargetA.end(0, 0, width, height);
        blurTargetB.bind();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        upSampleShader.begin();
        GLES20.glEnable(GLES20.GL_BLEND);
        upSampleShader.setUniformTexture("CC_Texture0", textureBinder.bind(blurTargetA.getColorTexture()));
        upSampleShader.setUniform2i("u_resolution", width, height);
        quadMesh.render(upSampleShader);
        upSampleShader.end();

        blurTargetB.end(0, 0, width, height);

        // The final pass draws into whichever framebuffer is bound after blurTargetB.end(), using
        // the sprite shader.
        compositeShader.begin();
        GLES20.glEnable(GLES20.GL_BLEND);
        compositeShader.setUniformTexture("u_tex0", textureBinder.bind(blurTargetB.getColorTexture()));
        quadMesh.render(compositeShader);
        compositeShader.end();
    }

    /**
     * Drawing order: bolt quads into blurTargetB with additive blending, the bloom of that drawn
     * out, then the same quads with the other texture into compositeTarget, composited on top. The
     * binder argument binds the segment textures; the own textureBinder binds framebuffer
     * textures.
     */
    public void render(float deltaTime, TextureBinder binder) {
        // Reads and so clears any pending GL error flag before drawing.
        GLES20.glGetError();
        updateFrame();

        textureBinder.begin();
        if (blurTargetB == null) {
            blurTargetB = new FrameBuffer(GlTextureFormat.RGBA8888, width, height, false);
        }

        blurTargetB.bind();
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending (SRC_ALPHA, ONE) makes overlapping segments brighten each other.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        boltShader.begin();

        if (segmentTextureB != null) {
            boltShader.setUniformTexture("CC_Texture0", binder.bind(segmentTextureB));
        }

        boltShader.setUniformMatrix("u_projViewTrans", camera.combined);
        // u_pow is 1.2 for compact bolts and 1.5 otherwise; the bolt pass draws at opacity 0.9 and
        // the segment pass at 0.65.
        float glow = this.compact ? 1.2F : 1.5F;
        boltShader.setUniformf("u_opacity", 0.9F);
        boltShader.setUniformf("u_pow", glow);
        // Primitive mode 4 is GL_TRIANGLES, and the count is the number of indices written this
        // frame.
        mesh.render(boltShader, 4, 0, vertexCount * 6);
        boltShader.end();

        blurTargetB.end(0, 0, width, height);
        applyBloom(blurTargetB);

        if (compositeTarget == null) {
            compositeTarget = new FrameBuffer(GlTextureFormat.RGBA8888, width, height, false);
        }

        compositeTarget.bind();
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        segmentShader.begin();

        if (segmentTextureA != null) {
            segmentShader.setUniformTexture("CC_Texture0", binder.bind(segmentTextureA));
        }

        segmentShader.setUniformMatrix("u_projViewTrans", camera.combined);
        segmentShader.setUniformf("u_opacity", 0.65F);
        segmentShader.setUniformf("u_pow", glow);
        mesh.render(segmentShader, 4, 0, vertexCount * 6);
        segmentShader.end();

        compositeTarget.end(0, 0, width, height);
        compositeShader.begin();
        GLES20.glEnable(GLES20.GL_BLEND);
        compositeShader.setUniformTexture("u_tex0", textureBinder.bind(compositeTarget.getColorTexture()));
        quadMesh.render(compositeShader);
        compositeShader.end();

        textureBinder.end();
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending is restored for whatever draws next.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    // Builds the segment's quad around its centre line, scaled up tenfold about the centre.
    private void updateQuad(GraphNode node) {
        // The perpendicular unit vector (dy, −dx) / length offsets each end by half of maxLength
        // to either side.
        float dx = node.end.x - node.start.x;
        float dy = node.end.y - node.start.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float nx = dy / length;
        float ny = -(dx / length);

        quad.rightOffset.x = (-node.maxLength / 2.0F) * nx;
        quad.rightOffset.y = (-node.maxLength / 2.0F) * ny;
        quad.leftOffset.x = nx * (node.maxLength / 2.0F);
        quad.leftOffset.y = ny * (node.maxLength / 2.0F);

        // Corners go end+left, end+right, start+right, start+left, so the four run around the
        // quad's edge as the index pattern needs; the fixed texture coordinates put u = 0 at
        // node.end and u = 1 at node.start.
        quad.startLeft.x = node.end.x + quad.leftOffset.x;
        quad.startLeft.y = node.end.y + quad.leftOffset.y;
        quad.startRight.x = node.end.x + quad.rightOffset.x;
        quad.startRight.y = node.end.y + quad.rightOffset.y;
        quad.endLeft.x = node.start.x + quad.rightOffset.x;
        quad.endLeft.y = node.start.y + quad.rightOffset.y;
        quad.endRight.x = node.start.x + quad.leftOffset.x;
        quad.endRight.y = node.start.y + quad.leftOffset.y;

        quad.center.x = (node.start.x + node.end.x) / 2.0F;
        quad.center.y = (node.start.y + node.end.y) / 2.0F;

        // Example: a segment from (0,0) to (0,10) with maxLength 2 first gets corners at (±1, 10)
        // and (±1, 0); around the centre (0,5) they move to (±10, 55) and (±10, −45), a 20 by 100
        // quad.
        quad.leftControl.x = (quad.startLeft.x - quad.center.x) * 10.0F;
        quad.leftControl.y = (quad.startLeft.y - quad.center.y) * 10.0F;
        quad.rightControl.x = (quad.startRight.x - quad.center.x) * 10.0F;
        quad.rightControl.y = (quad.startRight.y - quad.center.y) * 10.0F;

        quad.endLeftControl.x = (quad.endLeft.x - quad.center.x) * 10.0F;
        quad.endLeftControl.y = (quad.endLeft.y - quad.center.y) * 10.0F;
        quad.endRightControl.x = (quad.endRight.x - quad.center.x) * 10.0F;
        quad.endRightControl.y = (quad.endRight.y - quad.center.y) * 10.0F;

        quad.startLeft.x = quad.center.x + quad.leftControl.x;
        quad.startLeft.y = quad.center.y + quad.leftControl.y;
        quad.startRight.x = quad.center.x + quad.rightControl.x;
        quad.startRight.y = quad.center.y + quad.rightControl.y;
        quad.endLeft.x = quad.center.x + quad.endLeftControl.x;
        quad.endLeft.y = quad.center.y + quad.endLeftControl.y;
        quad.endRight.x = quad.center.x + quad.endRightControl.x;
        quad.endRight.y = quad.center.y + quad.endRightControl.y;
    }

    /**
     * Affects later split ratios and the glow exponent; trunkParams depends on compact only when
     * setVerticalParams runs, in the constructor or on a switch back to vertical.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * Framebuffers are nulled so render() and applyBloom() recreate them lazily; the lists are
     * nulled too, so initialize() must run again before regrow() or updateFrame().
     */
    @Override
    public void dispose() {
        Disposer.dispose(segmentShader);
        Disposer.dispose(compositeShader);
        Disposer.dispose(boltShader);
        Disposer.dispose(segmentTextureA);
        Disposer.dispose(segmentTextureB);
        Disposer.dispose(mesh);
        Disposer.dispose(quadMesh);
        Disposer.dispose(downSampleShader);
        Disposer.dispose(upSampleShader);
        Disposer.dispose(compositeTarget);
        compositeTarget = null;
        Disposer.dispose(blurTargetA);
        blurTargetA = null;
        Disposer.dispose(blurTargetB);
        blurTargetB = null;

        if (segments != null) {
            segments.clear();
            segments = null;
        }

        if (rootSegments != null) {
            rootSegments.clear();
            rootSegments = null;
        }
    }

    /**
     * Restores the fade and timer state and the default 400 ms fade, moves the endpoints and
     * redraws the noise table but keeps the current segments; regenerate() builds the bolt for the
     * new endpoints.
     */
    public void reset(Vector2 start, Vector2 end, Orientation mode) {
        this.mode = mode;
        processedCount = 0;
        timerStarted = false;
        idleArmed = false;
        fading = false;
        fadeStart = 0.0F;
        fadeElapsed = 0.0F;
        fadeDuration = 400.0F;
        decayRate = 0.04F;
        setEndpoints(start, end);
        fillNoise();
    }

    /**
     * Stores new Vector2 objects built from both points.
     */
    public void setEndpoints(Vector2 start, Vector2 end) {
        origin = new Vector2(start);
        target = new Vector2(end);

        // Vertical example: origin.y 2000 starts the sweep at 2000, puts sweepLimit at 1870 and
        // the probe at y 1800 on origin.x, within 30 units in x.
        if (mode == Orientation.LeftVertical || mode == Orientation.RightVertical) {
            vertical = true;
            sweepPosition = origin.y;
            sweepLimit = origin.y - 130.0F;
            probeRadius = 30.0F;
            probeX = origin.x;
            probeY = origin.y - 200.0F;
            sweepForward = true;
        } else {
            vertical = false;
            sweepPosition = origin.x;
            probeRadius = 30.0F;
            probeReach = 100.0F;

            probeY = origin.y;
            sweepForward = false;
            // Leftward bolts put the probe 100 units and sweepLimit 70 units towards larger x from
            // the origin; rightward bolts mirror both towards smaller x.
            if (mode == Orientation.LeftHorizontal || mode == Orientation.TopLeftHorizontal) {
                leftward = true;
                probeX = origin.x + 100.0F;
                sweepLimit = origin.x + 70.0F;
            } else {
                leftward = false;
                probeX = origin.x - 100.0F;
                sweepLimit = origin.x - 70.0F;
            }
        }

        // Parameter sets are reloaded only when the orientation kind changes, so repeated calls
        // with the same kind keep the current FloatRange fields.
        if (vertical != lastVertical) {
            lastVertical = vertical;
            if (vertical) {
                setVerticalParams();
            } else {
                setHorizontalParams();
            }
        }

        // forkDepth sets how many halvings growRoot applies to the trunk.
        forkDepth = computeDepth(origin, target);
    }

    /**
     * Most consumers read each FloatRange's start and span. Vertical bolts use a trunk thickness
     * range of 2.6→0.8, or 2.4→0.7 when compact.
     */
    private void setVerticalParams() {
        branchParams = new FloatRange(1.3F, 0.64F);
        trunkParams = new FloatRange(2.6F, 0.8F);
        if (compact) {
            trunkParams = new FloatRange(2.4F, 0.7F);
        }

        forkParams = new FloatRange(2.0F, 1.6F);
        branchSpread = new FloatRange(8.0F, 4.0F);
        trunkSpread = new FloatRange(8.0F, 2.0F);
        mainParams = new FloatRange(14.4F, 10.8F);
        glowParams = new FloatRange(0.052F, 0.052F);
        spriteSize = new FloatRange(0.045F, 0.045F);
        sparkParams = new FloatRange(0.12F, 0.12F);
        glowSize = new FloatRange(0.06F, 0.06F);

        baseWidth = 1.8F;
        baseLength = 8.0F;
        // Tick windows for growth in animateSegment: near 25..40 and far 100..120, before noise
        // and progress scaling.
        nearSegmentRange = new IntRange(25, 40);
        farSegmentRange = new IntRange(100, 120);
    }

    /**
     * The single path starts at x 0 and y = origin.y − 180, with its start later snapped onto the
     * trunk, and ends at origin.x − 100, origin.y − 500.
     */
    private void resetPathPoints() {
        pathStarts.clear();
        pathEnds.clear();
        pathStarts.add(new Vector2(0.0F, origin.y - 180.0F));
        pathEnds.add(new Vector2(origin.x - 100.0F, origin.y - 500.0F));
    }

    /**
     * Same base sizes and tick windows as vertical, with narrower widths (6.0 starts) and a trunk
     * thickness range of 2.6→0.3.
     */
    private void setHorizontalParams() {
        branchParams = new FloatRange(1.3F, 0.64F);
        trunkParams = new FloatRange(2.6F, 0.3F);
        forkParams = new FloatRange(1.8F, 1.6F);
        branchSpread = new FloatRange(6.0F, 2.0F);
        trunkSpread = new FloatRange(6.0F, 4.0F);
        mainParams = new FloatRange(10.0F, 8.0F);
        glowParams = new FloatRange(0.052F, 0.052F);
        spriteSize = new FloatRange(0.045F, 0.045F);
        sparkParams = new FloatRange(0.12F, 0.12F);
        glowSize = new FloatRange(0.06F, 0.06F);

        baseWidth = 1.8F;
        baseLength = 8.0F;
        nearSegmentRange = new IntRange(25, 40);
        farSegmentRange = new IntRange(100, 120);
    }

    // Number of halvings until the jittered span drops to 8 units or less.
    public int computeDepth(Vector2 start, Vector2 end) {
        // Doubling the length and multiplying by sqrt(0.18² + 0.25), about 0.531, gives about
        // 1.063 × length. For 1000 units that is about 1063, which needs 8 halvings to reach 4.15,
        // so the depth is 8; spans of about 7.5 units or less give depth 0.
        float distance = new Vector2(end).sub(start).len() * 2.0F;
        float factor = (float) Math.sqrt(this.jitterFactor * this.jitterFactor + 0.25F);
        float remaining = distance * factor;

        int depth = 0;
        while (remaining > 8.0F) {
            remaining /= 2.0F;
            depth++;
        }
        return depth;
    }

    /**
     * Returns true only when both legs deviate from vertical by more than threshold; a leg at 60
     * degrees deviates by 30, passing a 20-degree threshold but not a 45-degree one.
     */
    private boolean hasSharpBend(Vector2 start, Vector2 middle, Vector2 end, float threshold) {
        float angleStart = (float) Math.atan2(middle.y - start.y, middle.x - start.x) * 180.0F / (float) Math.PI;
        float angleEnd = (float) Math.atan2(end.y - middle.y, end.x - middle.x) * 180.0F / (float) Math.PI;

        float deltaStart = Math.abs(90.0F - Math.abs(angleStart));
        float deltaEnd = Math.abs(90.0F - Math.abs(angleEnd));
        return deltaStart > threshold && deltaEnd > threshold;
    }

    // Steps value down towards target by amount, or by a half or quarter of it when close.
    private float approachLimit(float value, float target, float amount) {
        // Values at or below target + amount/4, including values under target, come back as
        // target. With target 0.3 and amount 0.04: 1.0 becomes 0.96, 0.33 becomes 0.31 and 0.305
        // becomes 0.3.
        if (value > target + amount) {
            return value - amount;
        } else if (value > target + amount / 2.0F) {
            return value - amount / 2.0F;
        } else if (value > target + amount / 4.0F) {
            return value - amount / 4.0F;
        }
        return target;
    }

    /**
     * Scratch quad reused for every segment in updateFrame; updateQuad overwrites the corners and
     * updateFrame the colour alpha per segment, while the corner texture coordinates stay fixed
     * with v running across the width.
     */
    public class BoltQuad {
        public Color2 color;
        public Vector2 startLeft;
        public Vector2 startRight;
        public Vector2 endLeft;
        public Vector2 endRight;
        public Vector2 leftControl;
        public Vector2 rightControl;
        public Vector2 endLeftControl;
        public Vector2 endRightControl;
        public Vector2 center;
        public Vector2 leftOffset;
        public Vector2 rightOffset;
        public Vector2 startLeftUv;
        public Vector2 startRightUv;
        public Vector2 endLeftUv;
        public Vector2 endRightUv;

        public BoltQuad() {
            color = new Color2(1.0F, 1.0F, 1.0F, 1.0F);
            startLeft = new Vector2(0.0F, 0.0F);
            startRight = new Vector2(0.0F, 0.0F);
            endLeft = new Vector2(0.0F, 0.0F);
            endRight = new Vector2(0.0F, 0.0F);
            leftControl = new Vector2(0.0F, 0.0F);
            rightControl = new Vector2(0.0F, 0.0F);
            endLeftControl = new Vector2(0.0F, 0.0F);
            endRightControl = new Vector2(0.0F, 0.0F);
            center = new Vector2(0.0F, 0.0F);
            leftOffset = new Vector2(0.0F, 0.0F);
            rightOffset = new Vector2(0.0F, 0.0F);
            startLeftUv = new Vector2(0.0F, 0.0F);
            startRightUv = new Vector2(0.0F, 1.0F);
            endLeftUv = new Vector2(1.0F, 1.0F);
            endRightUv = new Vector2(1.0F, 0.0F);
        }
    }

    /**
     * span is end minus start, negative for ranges that shrink; the code here reads start and
     * span.
     */
    public class FloatRange {
        public float start;
        public float end;
        public float span;

        public FloatRange(float start, float end) {
            this.start = start;
            this.end = end;
            this.span = end - start;
        }
    }

    /**
     * animateSegment reads min and max, and its window tests take ticks above min and up to max.
     */
    public class IntRange {
        private int min;
        private int max;
        private int mid;

        public IntRange(int start, int end) {
            min = start;
            max = end;
            mid = (start + end) / 2;
        }
    }
}
