/*
 * Holds creation settings for MouseJoint: target at the origin, unbounded force, 6 Hz and damping
 * ratio 0.8 by default.
 */
package physics.joint;

import geometry.Vec2;
import physics.Body;

public class MouseJointDef {
    public final Vec2 target;
    public Body bodyA;
    public Body bodyB;
    public float maxForce;
    public float frequencyHz;
    public float dampingRatio;

    public MouseJointDef() {
        target = new Vec2();
        target.set(0.0F, 0.0F);

        maxForce = Float.MAX_VALUE;
        frequencyHz = 6F;
        dampingRatio = 0.8F;
    }

}
