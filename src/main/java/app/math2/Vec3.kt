/*
 * Plain mutable 3D float vector; every component defaults to zero.
 */
package app.math2

class Vec3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)
