/*
 * Keeps bodies in a doubly linked list headed by bodyList, and MouseJoints in a list whose head
 * fixtureList is the newest joint, walked through prevJoint; each joint is also linked into both
 * bodies' jointEdges lists. step runs one pass in which each active body with a nonzero fixture
 * count gets forces and damping applied to its velocity, solves its joints toward unsolved active
 * neighbours, and integrates its position. destroyBody destroys the joints on a body's edges
 * before unlinking the body.
 */
package physics;

import util.Debug;
import util.Vec2;

import physics.joint.JointEdge;
import physics.joint.MouseJoint;
import physics.joint.MouseJointDef;

public class PhysicsWorld {

    private final Vec2 gravity;
    private Body bodyList ;
    private MouseJoint fixtureList;
    private int bodyCount;
    private int fixtureCount;

    private void logBodies() {
        Body n = bodyList;
        while(n != null) {
            Debug.log("world has body ====>>> "+n);
            n = n.next;
        }
    }

    private void solve(float dt) {
        for(Body b =bodyList;b!=null;b = b.next) {
            // The solved and awake flags are reset every step so bodies and joints can be
            // processed again.
            b.solved = false;
        }
        for(MouseJoint j = fixtureList;j!=null;j=j.prevJoint) {
            j.awake = false;
        }

        /** Simulate every unsolved, active body */
        for(Body code =bodyList;code!=null;code = code.next) {
            if(code.solved) {
                continue;
            }
            if(!code.active) {
                continue;
            }
            if(code.getFixtureCount() == 0) {
                continue;
            }
            solveIsland(code,dt);
            // Marking solved here makes neighbours visited later skip their joint step toward this
            // body.
            code.solved = true;
            /** clear unused body forces */
            code.forces.setZero();
        }
    }


    private void solveIsland(Body c,float dt) {
        c.beginStep();

        /**apply forces and dampen it*/
        c.velocity.add(c.forces.mul(c.invMass).mul(dt));
        // Damping divides by 1 + damping*dt; e.g. damping 0.5 and dt 0.1 scale the velocity by
        // 1/1.05, about 0.952.
        c.velocity.mul(1.0f / (c.linearDamping * dt + 1.0f));

        /** iterate the joint edges of the body */
        JointEdge edge = c.jointEdges ;
        while(edge != null) {
            MouseJoint code = edge.joint;
            // A joint already handled from its other body this step is skipped, so each joint is
            // solved at most once per step.
            if(code.awake) {
                edge = edge.next;
                continue;
            }
            code.awake = true;
            Body b = edge.other;
            // awake is set before these checks, so a joint whose other body is solved or inactive
            // is still marked and is not retried from the other side this step.
            if(b.solved) {
                edge = edge.next;
                continue;
            }
            if(!b.active) {
                edge = edge.next;
                continue;
            }
            /** solve joint */
            code.solve(c,dt);
            for(int i=0;i<4;i++) {
                edge.joint.initialize(c);
            }
            edge = edge.next;
        }

        /** integrate velocity into position */
        c.position.x = c.position.x +(c.velocity.x * dt);
        // Both axes advance with the velocity as updated earlier in this step, not the velocity
        // the step began with.
        c.position.y = c.position.y +(c.velocity.y * dt);
        c.endStep();
    }



    public PhysicsWorld() {
        this(new Vec2());
    }

    public PhysicsWorld(Vec2 gravity) {
        this.gravity = gravity;
        this.bodyList = null;
        this.fixtureList = null;
        this.bodyCount = 0;
        this.fixtureCount = 0;
    }

    /**
     * Creates a named body and inserts it at the head of the body list.
     */
    public Body createBody(Vec2 position ,int type,int flag,float density,float friction,String name) {
        Body b = new Body(position ,type,flag,density ,friction);
        b.setName(name);
        b.prev = null;
        // New bodies are pushed at the head, so the list runs newest first.
        b.next =bodyList;
        if(bodyList != null) {
            bodyList.prev = b;
        }
        bodyList = b;
        ++bodyCount;
        if(Debug.isEnabled()) {
            logBodies();
        }
        return b;
    }

    public MouseJoint createFixture(MouseJointDef sphereDef) {
        MouseJoint def = MouseJoint.create(this,sphereDef);
        // MouseJoint.create may return null, and then nothing is linked or counted.
        if(def == null) {
            return null;
        }
        /** insert into the world */
        def.nextJoint = null;
        // fixtureList stays the newest joint; prevJoint points to older joints and nextJoint to
        // newer ones.
        def.prevJoint = fixtureList;
        if(fixtureList != null) {
            fixtureList.nextJoint = def;
        }
        fixtureList = def;
        ++fixtureCount;
        /** add edge to connected bodies */
        def.edgeA.joint = def;
        // Each joint owns two edges, edgeA in body A's list pointing at B and edgeB in body B's
        // list pointing at A, each pushed to the head of its list.
        def.edgeA.other = def.getBodyB();
        def.edgeA.prev = null;
        def.edgeA.next =def.getBodyA().jointEdges;
        if(def.getBodyA().jointEdges != null) {
            def.getBodyA().jointEdges.prev = def.edgeA;
        }
        def.getBodyA().jointEdges = def.edgeA;

        def.edgeB.joint = def;
        def.edgeB.other =def.getBodyA();
        def.edgeB.prev = null;
        def.edgeB.next =def.getBodyB().jointEdges;
        if(def.getBodyB().jointEdges != null) {
            def.getBodyB().jointEdges.prev = def.edgeB;
        }
        def.getBodyB().jointEdges = def.edgeB;

        return def;
    }

    public void destroyBody(Body b) {
        if(bodyCount<=0) {
            return;
        }
        JointEdge ce = b.jointEdges;
        while(ce != null) {
            JointEdge ce0 = ce;
            // The next edge is read before destroyFixture, which clears this edge's links.
            ce = ce.next;
            MouseJoint f0= ce0.joint;
            if(f0 != null) {
                destroyFixture(f0);
            }
            b.jointEdges = ce;
        }
        b.jointEdges = null;
        Body prev = b.prev;
        Body next = b.next;
        if(prev != null) {
            prev.next = next;
        }
        if(next != null) {
            next.prev = prev;
        }
        if (b == bodyList) {
            bodyList = next;
        }
        bodyCount--;
    }

    public void destroyFixture(MouseJoint f) {
        if(fixtureCount<=0) {
            return;
        }
        // Here the local prev holds the newer neighbour and next the older one, so removing the
        // head moves fixtureList to the older joint.
        MouseJoint prev = f.nextJoint;
        MouseJoint next = f.prevJoint;
        if(prev != null) {
            prev.prevJoint = next;
        }
        if(next != null) {
            next.nextJoint = prev;
        }
        if(f == fixtureList) {
            fixtureList = next;
        }
        /** disconnect from both bodies */
        Body body1 = f.getBodyA();
        Body body2 = f.getBodyB();


        // Remove from body 1
        JointEdge cd = f.edgeA;
        JointEdge ttp = cd.prev;
        JointEdge ttn = cd.next;
        if (ttp != null) {
            ttp.next = ttn;
        }
        if (ttn != null) {
            ttn.prev = ttp;
        }
        if (cd == body1.jointEdges) {
            body1.jointEdges = ttn;
        }
        cd.prev = null;
        cd.next= null;

        // Remove from body 2
        cd = f.edgeB;
        ttp = cd.prev;
        ttn = cd.next;
        if (ttp != null) {
            ttp.next = ttn;
        }
        if (ttn != null) {
            ttn.prev = ttp;
        }
        if (cd == body2.jointEdges) {
            body2.jointEdges = ttn;
        }
        cd.prev = null;
        cd.next = null;

        --fixtureCount;
    }


    public Vec2 getGravity() {
        return gravity;
    }

    public void step(float dt) {
        solve(dt);
    }
}
