/*
 * Pulls one body toward a movable target with a spring-damper soft constraint limited by a maximum
 * force. solve turns frequency, damping ratio, mass and time step into soft coefficients, an
 * inverted mass matrix and a position bias, then applies the stored impulse to the body's
 * velocity. initialize then computes a new impulse, clamps it and applies the change. initialize
 * reads values that solve sets, so solve must run first each step; both change the body's
 * linearVelocity and the joint's accumulated impulse.
 */
package physics.joint;

import geometry.Mat22;
import geometry.Vec2;
import physics.Body;
import physics.PhysicsWorld;

public class MouseJoint {
    public MouseJoint prevJoint;
    public MouseJoint nextJoint;

    public JointEdge edgeA;
    public JointEdge edgeB;

    public boolean awake;

    private final Vec2 target;
    private final Vec2 anchorA;

    private final Vec2 scratch;

    private final Vec2 anchorB;
    private final Mat22 massMatrix;
    private final Vec2 impulse;
    private float maxForce;
    private float frequencyHz;
    private float dampingRatio;
    private float beta;
    private float gamma;
    private Body bodyA;
    private Body bodyB;
    private float time;
    private float maxImpulse;

    private MouseJoint(Vec2 scratch, MouseJointDef def) {
        prevJoint = null;
        nextJoint = null;
        beta = 0.0F;
        gamma = 0.0F;
        anchorA = new Vec2();
        anchorB = new Vec2();
        target = new Vec2();
        impulse = new Vec2();
        massMatrix = new Mat22();
        this.scratch = scratch;
        bodyA = def.bodyA;
        bodyB = def.bodyB;
        awake = false;
        edgeA = new JointEdge();
        edgeB = new JointEdge();
        // A negative frequency, force or damping ratio ends construction here, leaving target,
        // anchorA and all three parameters at zero.
        if (def.frequencyHz < 0.0F) {
            return;
        }
        if (def.maxForce < 0.0F) {
            return;
        }
        if (def.dampingRatio < 0.0F) {
            return;
        } else {
            target.set(def.target);

            // anchorA is the target's offset from bodyB's position at creation, later added to the
            // body centre in solve.
            anchorA.set(target).subLocal(bodyB.getPosition());

            maxForce = def.maxForce;
            frequencyHz = def.frequencyHz;
            dampingRatio = def.dampingRatio;
            return;
        }
    }

    public static MouseJoint create(PhysicsWorld world, MouseJointDef def) {
        return new MouseJoint(new Vec2(), def);
    }

    public final Body getBodyA() {
        return bodyA;
    }

    public final Body getBodyB() {
        return bodyB;
    }

    public Vec2 getTarget() {
        return target;
    }

    public void solve(Body body, float dt) {
        time = body.invMass;
        maxImpulse = maxForce * dt;
        // Soft constraint coefficients derived from frequency and damping ratio
        float omega = 6.2831855F * frequencyHz;
        float damping = 2.0F * body.getMass() * dampingRatio * omega;
        float stiffness = body.getMass() * (omega * omega) * dt;
        float sum = damping + stiffness;
        // gamma is zero unless the sum exceeds float epsilon. The zero check below avoids
        // dividing by zero.
        gamma = 0.0F;
        if (sum > 1.1920929e-07F) {
            gamma = dt * sum;
        }
        if (gamma != 0.0F) {
            gamma = 1.0F / gamma;
        }
        beta = stiffness * gamma;
        massMatrix.col1.x = time + gamma;
        massMatrix.col2.y = time + gamma;
        massMatrix.invert();
        // The bias is the offset of the anchored point from the target, scaled by beta.
        anchorB.set(body.center).addLocal(anchorA).subLocal(target);
        anchorB.mulLocal(beta);
        // Reapplies the impulse accumulated so far, scaled by the inverse mass, before initialize
        // refines it.
        body.linearVelocity.x = body.linearVelocity.x + time * impulse.x;
        body.linearVelocity.y += time * impulse.y;
    }

    public void setDampingRatio(float ratio) {
        dampingRatio = ratio;
    }

    public void setFrequency(float hz) {
        frequencyHz = hz;
    }

    public void setTargetXY(float x, float y) {
        target.x = x;
        target.y = y;
    }

    public void setTarget(Vec2 position) {
        target.set(position);
    }

    public void initialize(Body body) {
        scratch.set(impulse);
        scratch.mulLocal(gamma);
        scratch.addLocal(anchorB);
        scratch.addLocal(body.linearVelocity);

        scratch.negateLocal();
        Mat22.solve(massMatrix, scratch, scratch);
        float oldX = impulse.x;
        float oldY = impulse.y;
        impulse.addLocal(scratch);
        float lenSq = impulse.x * impulse.x + impulse.y * impulse.y;
        // With maxImpulse 5, an impulse of (6, 8) has length 10 and is scaled by 0.5 to (3, 4).
        if (lenSq > maxImpulse * maxImpulse) {
            impulse.mulLocal(maxImpulse / (float) Math.sqrt(lenSq));
        }
        // Only the change from the previous impulse is applied, scaled by the inverse mass held in
        // time.
        scratch.x = impulse.x - oldX;
        scratch.y = impulse.y - oldY;
        body.linearVelocity.addLocal(scratch.mulLocal(time));
    }
}
