/*
 * Holds one line segment of a branching graph, with its endpoints, tuning values and a list of
 * linked nodes. The constructor first sets default values and then stores the endpoints, which
 * also gives the node a fresh, empty neighbor list. The geometry getters build their results from
 * start and end on each call. The neighbor methods compare nodes by identity and keep the list
 * free of duplicates.
 */
package app.thunder;

import java.util.Vector;

import app.graphics.math.Vector2;

public class GraphNode {
    public Vector2 anchor;
    public float angle;
    public int count;
    public int ticks;
    public Vector2 end;
    public float friction;
    public int index;
    public int order;
    public float maxLength;
    public float maxSpeed;
    public float offset;
    public GraphNode parent;
    public int slot;
    public Vector2 start;
    public float thickness;
    public int state;
    public boolean active;
    public boolean dirty;
    /**
     * Replaced by a new empty list on each setPoints call, so moving a node also drops all of its
     * links.
     */
    public Vector<GraphNode> neighbors;
    public boolean linked;
    public boolean locked;
    public boolean hidden;
    public float scale;

    public GraphNode(Vector2 start, Vector2 end) {
        resetDefaults();
        setPoints(start, end);
    }

    /**
     * Returns false and leaves the list unchanged when this exact instance is already present. Two
     * distinct nodes with equal fields both get added.
     */
    public boolean addNeighbor(GraphNode graphNode) {
        int size = this.neighbors.size();
        for (int i = 0; i < size; i++) {
            if (this.neighbors.elementAt(i) == graphNode) {
                return false;
            }
        }
        this.neighbors.add(graphNode);
        return true;
    }

    public Vector2 getDirection() {
        return new Vector2(this.end).sub(new Vector2(this.start)).normalize();
    }

    public float getLength() {
        return new Vector2(this.start).sub(new Vector2(this.end)).length();
    }

    public Vector2 getMidpoint() {
        return new Vector2((this.start.x + this.end.x) / 2.0f, (this.start.y + this.end.y) / 2.0f);
    }

    /**
     * Turns the direction a quarter turn, (x, y) to (y, -x). For example, direction (1, 0) gives
     * normal (0, -1).
     */
    public Vector2 getNormal() {
        Vector2 direction = getDirection();
        return new Vector2(direction.y, -direction.x);
    }

    public Vector2 getVector() {
        return new Vector2(this.end).sub(new Vector2(this.start));
    }

    public void setPoints(Vector2 start, Vector2 end) {
        this.start = new Vector2(start);
        this.end = new Vector2(end);
        this.neighbors = new Vector<>();
    }

    /**
     * Leaves start, end and neighbors untouched, so it must run before setPoints. Index, slot and
     * order use -1 to mean "not assigned".
     */
    protected void resetDefaults() {
        this.index = -1;
        this.slot = -1;
        this.order = -1;
        this.parent = null;
        this.linked = false;
        this.thickness = 0.7f;
        this.friction = 0.7f;
        this.ticks = 0;
        this.angle = 0.0f;
        this.maxLength = 4.0f;
        this.maxSpeed = 4.0f;
        this.offset = 0.0f;
        this.locked = false;
        this.hidden = false;
        this.state = 0;
        this.dirty = false;
        this.active = false;
    }

    /**
     * Removes at most one entry and returns false when the node is absent. Because addNeighbor
     * never adds duplicates, this clears the link fully.
     */
    public boolean removeNeighbor(GraphNode graphNode) {
        int size = this.neighbors.size();
        for (int i = 0; i < size; i++) {
            if (this.neighbors.elementAt(i) == graphNode) {
                this.neighbors.removeElementAt(i);
                return true;
            }
        }
        return false;
    }
}
