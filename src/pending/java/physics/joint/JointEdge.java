/*
 * A doubly linked list node tying a MouseJoint to the other Body it connects; every field starts
 * null.
 */
package physics.joint;

import physics.Body;

public class JointEdge {
    public Body other;
    public MouseJoint joint;
    public JointEdge prev;
    public JointEdge next;

    public JointEdge() {
        other = null;
        joint = null;
        prev = null;
        next = null;
    }
}
