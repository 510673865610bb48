/*
 * Two routines over 2D points stored as x,y pairs in a float array. triangulate clips one vertex
 * at a time from a polygon's ring of indices and emits three indices per clipped vertex;
 * buildStrips groups consecutive triangles that share a first vertex and keep one orientation into
 * strips, then folds single-triangle strips into others. Both reuse and return objects held in
 * this instance's fields.
 */
package app.mesh;

class PolygonTriangulator {
  private final t1.a_2<t1.d_2> strips = new t1.a_2<>();
  private final t1.a_2<t1.u_2> stripIndices = new t1.a_2<>();
  private final t1.u_2 indexScratch = new t1.u_2();
  private final t1.b_2 flagScratch = new t1.b_2();
  private final t1.u_2 earIndices = new t1.u_2();

  /**
   * count + i - 1 keeps the previous slot non-negative at i = 0 before the modulo wraps it; the
   * vertex is flagged when its three points fail isCounterClockwise.
   */
  private static boolean isEar(int i, int count, float[] vertices, short[] indices) {
    int prevSlot = count + i - 1;
    int currSlot = i;
    int nextSlot = i + 1;
    int prevBase = indices[prevSlot % count] * 2;
    int currBase = indices[currSlot] * 2;
    int nextBase = indices[nextSlot % count] * 2;
    return !isCounterClockwise(
      vertices[prevBase],
      vertices[prevBase + 1],
      vertices[currBase],
      vertices[currBase + 1],
      vertices[nextBase],
      vertices[nextBase + 1]);
  }

  /**
   * val has the opposite sign to the usual doubled area: (0,0),(1,0),(0,1) gives -1 and returns
   * false, while collinear points give 0 and return true.
   */
  private static boolean isCounterClockwise(
    float a0,
    float a1,
    float b0,
    float b1,
    float c0,
    float c1) {
    float val = (a0) * (c1 - b1) + (b0) * (a1 - c1) + (c0) * (b1 - a1);
    return val >= 0.0f;
  }

  /**
   * Same sign convention as isCounterClockwise: (0,0),(1,0),(0,1) gives -1, and collinear points
   * give 1.
   */
  private static int orientation(float a0, float a1, float b0, float b1, float c0, float c1) {
    float abx = b0 - a0;
    float aby = b1 - a1;
    float cross = c0 * aby - c1 * abx + abx * a1 - a0 * aby;
    return cross >= 0.0f ? 1 : -1;
  }

  private final t1.r_2<t1.d_2> vertexPool =
    new t1.r_2<t1.d_2>() {
      @Override
      protected t1.d_2 d() {
        return new t1.d_2(16);
      }
    };

  private final t1.r_2<t1.u_2> indexPool =
    new t1.r_2<t1.u_2>() {
      @Override
      protected t1.u_2 d() {
        return new t1.u_2(16);
      }
    };

  /**
   * start, triIndex, anchor and tail hold doubled indices (index * 2), so they only compare with
   * each other.
   */
  public t1.a_2<t1.d_2> buildStrips(t1.d_2 vertices, t1.u_2 indices) {
    float[] vData = vertices.a;

    t1.a_2<t1.d_2> strips = this.strips;
    vertexPool.c(strips);
    strips.clear();

    t1.a_2<t1.u_2> stripOrder = this.stripIndices;
    indexPool.c(stripOrder);
    stripOrder.clear();

    t1.u_2 triIndex = indexPool.e();
    triIndex.c();

    t1.d_2 currentStrip = vertexPool.e();
    currentStrip.c();

    short[] iData = indices.a;
    int count = indices.b;
    int start = -1;
    int stripOrientation = 0;

    for (int j = 0; j < count; j += 3) {
      int base0 = iData[j] * 2;
      int base1 = iData[j + 1] * 2;
      int base2 = iData[j + 2] * 2;
      float x0 = vData[base0];
      float y0 = vData[base0 + 1];
      float x1 = vData[base1];
      float y1 = vData[base1 + 1];
      float x2 = vData[base2];
      float y2 = vData[base2 + 1];
      // A triangle joins only if its first vertex is the strip's first vertex and its third point
      // keeps the strip's orientation after the strip's last edge and before its first edge.
      boolean match = start == base0;
      boolean inStrip = false;
      if (match) {
        int n = currentStrip.b;
        float[] cData = currentStrip.a;
        float cx = cData[n - 4];
        float cy = cData[n - 3];
        float ax = cData[n - 2];
        float ay = cData[n - 1];
        float[] sData = currentStrip.a;
        float bx = sData[0];
        float by = sData[1];
        float cx2 = sData[2];
        float cy2 = sData[3];
        int prevOrient = orientation(cx, cy, ax, ay, x2, y2);
        int nextOrient = orientation(x2, y2, bx, by, cx2, cy2);
        inStrip = prevOrient == stripOrientation && nextOrient == stripOrientation;
      }
      // Its first two vertices are already in the strip, so only the third is passed on.
      if (inStrip) {
        currentStrip.a((float) x2);
        currentStrip.a((float) y2);
        triIndex.a(base2);
      } else {
        if (currentStrip.b > 0) {
          strips.a(currentStrip);
          stripOrder.a(triIndex);
        } else {
          vertexPool.b(currentStrip);
          indexPool.b(triIndex);
        }
        currentStrip = vertexPool.e();
        currentStrip.c();
        currentStrip.a((float) x0);
        currentStrip.a((float) y0);
        currentStrip.a((float) x1);
        currentStrip.a((float) y1);
        currentStrip.a((float) x2);
        currentStrip.a((float) y2);
        triIndex = indexPool.e();
        triIndex.c();
        triIndex.a(base0);
        triIndex.a(base1);
        triIndex.a(base2);
        stripOrientation = orientation(x0, y0, x1, y1, x2, y2);
        start = base0;
      }
    }

    if (currentStrip.b > 0) {
      strips.a(currentStrip);
      stripOrder.a(triIndex);
    }

    int stripCount = strips.f;
    // Second pass: a three-entry strip whose first two entries equal this strip's anchor and tail,
    // and whose last point keeps baseOrient at both ends, has that point and index appended here.
    for (int k = 0; k < stripCount; k++) {
      t1.u_2 tri = stripOrder.get(k);
      if (tri.b == 0) {
        continue;
      }
      short anchor = tri.e(0);
      short tail = tri.e(tri.b - 1);
      t1.d_2 strip = strips.get(k);
      int localIndex = strip.b;
      float[] sData = strip.a;
      float tailX = sData[localIndex - 4];
      float tailY = sData[localIndex - 3];
      float headX = sData[localIndex - 2];
      float headY = sData[localIndex - 1];
      float scX = sData[0];
      float scY = sData[1];
      float thirdX = sData[2];
      float thirdY = sData[3];
      int baseOrient = orientation(tailX, tailY, headX, headY, scX, scY);
      for (int m = 0; m < stripCount; m++) {
        if (m == k) {
          continue;
        }
        t1.u_2 cTri = stripOrder.get(m);
        if (cTri.b != 3) {
          continue;
        }
        short p0 = cTri.e(0);
        short p1 = cTri.e(1);
        short p2 = cTri.e(2);
        t1.d_2 candidate = strips.get(m);
        float px = candidate.d(candidate.b - 2);
        float py = candidate.d(candidate.b - 1);
        if (p0 != anchor || p1 != tail) {
          continue;
        }
        int o1 = orientation(tailX, tailY, headX, headY, px, py);
        int o2 = orientation(px, py, scX, scY, thirdX, thirdY);
        if (o1 != baseOrient || o2 != baseOrient) {
          continue;
        }
        candidate.c();
        cTri.c();
        strip.a((float) px);
        strip.a((float) py);
        tri.a((short) p2);
        // The head moves to the added point and the search rewinds, since the longer strip may now
        // take another candidate.
        m = 0;
        tailX = headX;
        tailY = headY;
        headX = px;
        headY = py;
      }
    }

    // Goes from the last strip down, handling each zero-count strip with the stripOrder entry at
    // the same position.
    for (int r = strips.f - 1; r >= 0; r--) {
      t1.d_2 strip = strips.get(r);
      if (strip.b == 0) {
        strips.p(r);
        vertexPool.b(strip);
        t1.u_2 stripIdx = stripOrder.p(r);
        indexPool.b(stripIdx);
      }
    }
    return strips;
  }

  public t1.u_2 triangulate(t1.d_2 vertices) {
    float[] data = vertices.a;
    // Half the float count, so 8 floats give 4 points; the ring then starts in input order, 0 to
    // size-1.
    int size = vertices.b >> 1;
    t1.u_2 idx = indexScratch;
    idx.c();
    short[] indices = idx.h(size);
    for (short k = 0; k < size; k++) {
      indices[k] = k;
    }
    t1.b_2 earsState = flagScratch;
    boolean[] isEars = earsState.c(size);
    int remaining = size;
    for (int k = 0; k < remaining; k++) {
      isEars[k] = isEar(k, remaining, data, indices);
    }
    t1.u_2 triangles = earIndices;
    triangles.c();
    // A simple polygon of n points gives n - 2 triangles, e.g. 3 for 5 points; below 3 points
    // nothing is emitted.
    int required = Math.max(0, size - 2);
    triangles.d(required << 2);
    while (remaining > 3) {
      int next = 1;
      int previous = remaining - 1;
      int ear = 0;
      // Walks the ring from slot 0, testing only vertices whose flag is false.
      while (true) {
        if (!isEars[ear]) {
          int ib0 = indices[previous] * 2;
          int ib1 = indices[ear] * 2;
          int ib2 = indices[next] * 2;
          float x0 = data[ib0];
          float y0 = data[ib0 + 1];
          float x1 = data[ib1];
          float y1 = data[ib1 + 1];
          float x2 = data[ib2];
          float y2 = data[ib2 + 1];
          int start = (next + 1) % remaining;
          boolean isEar = true;
          // The scan skips the candidate's own three slots and checks only flagged vertices; one
          // passing all three edge tests, edges included, blocks the ear.
          for (int j = start; j != previous; j = (j + 1) % remaining) {
            if (!isEars[j]) {
              continue;
            }
            int p = indices[j] * 2;
            float px = data[p];
            float py = data[p + 1];
            if (isCounterClockwise(x2, y2, x0, y0, px, py)
              && isCounterClockwise(x0, y0, x1, y1, px, py)
              && isCounterClockwise(x1, y1, x2, y2, px, py)) {
              isEar = false;
              break;
            }
          }
          if (isEar) {
            break;
          }
        }
        if (next != 0) {
          previous = ear;
          ear = next;
          next = (next + 1) % remaining;
          continue;
        }
        // No ear found: step back to a vertex that is not flagged.
        do {
          if (!isEars[ear]) {
            break;
          }
          ear--;
        } while (ear > 0);
        break;
      }
      // Emits previous, ear, next with wraparound; for remaining 5 and ear 0 that is slots 4, 0,
      // 1.
      triangles.b(indices[(remaining + ear - 1) % remaining]);
      triangles.b(indices[ear]);
      triangles.b(indices[(ear + 1) % remaining]);
      idx.f(ear);
      earsState.a(ear);
      remaining--;
      // Only the two neighbours of the clipped slot are re-flagged: with remaining 4 after
      // clipping ear 4 of 5, ip is 3 and in wraps to 0.
      int ip = (remaining + ear - 1) % remaining;
      int in = (ear == remaining) ? 0 : ear;
      isEars[ip] = isEar(ip, remaining, data, indices);
      isEars[in] = isEar(in, remaining, data, indices);
    }
    // The last three slots form the final triangle, emitted from slot 2.
    if (remaining == 3) {
      triangles.b(indices[2]);
      triangles.b(indices[0]);
      triangles.b(indices[1]);
    }
    return triangles;
  }
}
