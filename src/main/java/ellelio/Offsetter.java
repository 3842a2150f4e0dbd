/*
 * Builds the offset of an open or closed path, whose segments are straight lines or bulge-encoded
 * arcs, at a signed distance, with positive distances going to the right of travel. offsetPath
 * walks each vertex together with its neighbours. It takes the end tangent of the incoming segment
 * and the start tangent of the outgoing one. On the outer side of a corner it inserts a two-arc
 * round join, and on the inner side it intersects the two offset segments. Arc segments keep their
 * center while their endpoints are replaced, and each emitted vertex gets its bulge one step
 * later, once the end of its segment is known. clip walks a closed contour's edges against a
 * horizontal line and collects the crossings, and the test methods draw sample paths through
 * VisualDebugger.
 */
package ellelio;

import static ellelio.Path.Vector2d;
import static ellelio.Path.Vertex;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.joml.Vector2d;

import ellelio.PathUtils.Arc;
import ellelio.PathUtils.Line;

public class Offsetter {

	/**
	 * Debug viewer, assigned only by the test methods.
	 */
	VisualDebugger dbg;
	
	/**
	 * Unit tangent at the start v0 of segment v0->v1: the chord direction for a straight segment,
	 * or for an arc the center-to-v0 radius turned a quarter left when counterclockwise and right
	 * otherwise. The arc is read only when v0 has a nonzero bulge.
	 */
	private static Vector2d getInVector(Path.Vertex v0, Path.Vertex v1, Arc a) {
		if (v0.getBulge() == 0) {
			Vector2d vd1 = new Vector2d(v1);
			vd1.sub(Vector2d(v0));
			return vd1.normalize();
		} else {
			Vector2d vd1 = Vector2d(Vector2d(v0));
			vd1.sub(Vector2d(a.center)).normalize();
			if (a.ccw) {
				return perpLeft(vd1);
			} else {
				return perpRight(vd1);
			}
		}
	}

	/**
	 * Same as getInVector, but taken at the end v1, so for an arc it is the radius to v1 that is
	 * turned; together the two give the tangents that meet at a shared vertex.
	 */
	private static Vector2d getOutVector(Path.Vertex v0, Path.Vertex v1, Arc a) {
		if (v0.getBulge() == 0) {
			Vector2d vd1 = new Vector2d(v1);
			vd1.sub(Vector2d(v0));
			return vd1.normalize();
		} else {
			Vector2d vd1 = Vector2d(Vector2d(v1));
			vd1.sub(Vector2d(a.center)).normalize();
			if (a.ccw) {
				return perpLeft(vd1);
			} else {
				return perpRight(vd1);
			}
		}
	}
	
	/**
	 * Quarter turn clockwise, e.g. (1,0) -> (0,-1); with a positive distance this puts offsets on
	 * the right of travel.
	 */
	private static Vector2d perpRight(Vector2d v) {
		return new Vector2d(v.y, -v.x);
	}

	/**
	 * Quarter turn counterclockwise, e.g. (1,0) -> (0,1).
	 */
	private static Vector2d perpLeft(Vector2d v) {
		return new Vector2d(-v.y, v.x);
	}
	
	/**
	 * True when the corner opens away from the offset side, so the offset segments leave a gap
	 * that needs a round join. The first term holds for a left turn: vIn=(1,0) and vOut=(0,1) give
	 * 0*0-1*1=-1 < 0, and with distance 5 (offset right) the XOR yields true. A straight
	 * continuation gives 0 and counts as a right turn.
	 */
	public static boolean external(Vector2d vIn, Vector2d vOut, double distance) {
		return (vOut.x * vIn.y - vOut.y * vIn.x) < 0 ^ distance < 0;
	}
	
	/**
	 * Bulge of the arc of radius |distance| from offset vector v0 to v1 around their common
	 * origin: the sagitta over half the chord, signed by distance. For v0=(5,0), v1=(0,5) and
	 * distance 5, the chord is 7.071 and D is 3.536, so (5-3.536)/3.536 = 0.414, which is tan of a
	 * quarter of the 90 degree sweep.
	 */
	public static double bulge(Vector2d v0, Vector2d v1, double distance) {
		double da = Vector2d(v0).sub(v1).length();
		Vector2d c = Vector2d(v0).add(v1).normalize();
		double D = v0.dot(c);
		double d = Math.abs(distance);
		return (d - D)/(0.5 * da) * Math.signum(distance);
	}

	/**
	 * Miter point: the unit bisector of v0 and v1, scaled by r over the cosine of the half angle.
	 * For v0=(1,0), v1=(0,1) and r=5, the bisector is (0.707,0.707), the cosine is 0.707, and the
	 * result is (5,5).
	 */
	public static Vector2d fold(Vector2d v0, Vector2d v1, double r) {
		Vector2d c = Vector2d(v0).add(v1).normalize();
		double D = c.dot(Vector2d(v0).normalize());
		c.mul(r/Math.sqrt(D*D));
		return c;
	}
	
	/**
	 * Moves both endpoints radially by dist and keeps the center, so the arc stays concentric with
	 * radius r+dist. The arc is changed in place, and each endpoint must lie off the center
	 * because r is a divisor.
	 */
	private static void offsetArc(Arc a, double dist) {
		Vector2d v0v = Vector2d(a.v0).sub(a.center);
		double r0 = v0v.length();
		v0v.mul((r0 + dist) / r0);
		v0v.add(a.center);

		Vector2d v1v = Vector2d(a.v1).sub(a.center);
		double r1 = v1v.length();
		v1v.mul((r1 + dist) / r1);
		v1v.add(a.center);

		a.v0 = v0v;
		a.v1 = v1v;
	}

	/**
	 * Looks only at the first two candidates and returns the one nearer v0, the second one on a
	 * tie, and null when there are none.
	 */
	private Vector2d closest(Vector2d v0, ArrayList<Vector2d> v1) {
		if (v1.isEmpty()) {
			return null;
		}
		Vector2d v1_0 = v1.get(0);
		if (v1.size() == 1) {
			return v1_0;
		}
		Vector2d v1_1 = v1.get(1);
		if (v0.distance(v1_0) < v0.distance(v1_1)) {
			return v1_0;
		} else {
			return v1_1;
		}
	}

	/**
	 * Sign of the cross product of v2-p and v1-p: 1 or -1 by orientation, and 0 when p, v1 and v2
	 * are collinear.
	 */
	private int sideTest(Vector2d p, Vector2d v1, Vector2d v2) {
		Vector2d va = Vector2d(v2).sub(Vector2d(p));
		Vector2d vb = Vector2d(v1).sub(Vector2d(p));
		double side = va.x * vb.y - va.y * vb.x; 
		if (side < 0) {
			return -1;
		} else if (side > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Needs at least three vertices and keeps the input's open or closed state; at outer corners
	 * the result gains extra join vertices.
	 */
	public Path offsetPath(Path p, double distance) {
		ArrayList<Path.Vertex> list = new ArrayList<>();
		for (Path.Vertex v : p.vertices()) {
			list.add(v);
		}
		int L = list.size();
		if (L < 3) {
			throw new IllegalArgumentException("Path length < 3");
		}
		
		Path result = new Path();
		if (p.isClosed()) {
			result.closePath();
		}
		
		// Arc of the previous forward segment and the vertex emitted for it
		Arc prevArc = null;
		Path.Vertex prevVertex = null;
		
		for (int i = 0; i < L; i++) {
			// Indices of looking back, current, and looking forward points.
			// Arr[-1] = null, Arr[Arr.length] = null
			int bi = p.isClosed() || i > 0 ? (i + L - 1) % L : -1; 
			int ci = i;
			int fi = p.isClosed() || i < L - 1 ? (i + 1) % L : -1;
			
			Arc arcA = null, arcF = null;
			Vector2d vB = null, vF = null;
			Vector2d offsetA = null, offsetF = null;
			Vector2d intersectionA = null, intersectionF = null;

			Path.Vertex vertexB = null, vertexF = null;
			Path.Vertex vertexC = list.get(ci);
			
			if (ci == -1) {
				System.out.println("DEBUG");
				dbg.add(vertexC, GlShape.Color(1.0f, 1.0f, 1.0f), 1);
			}
			
			// vB is the tangent arriving at C, so intersectionA is where the offset incoming
			// segment ends.
			if (bi >= 0) {
				vertexB = list.get(bi); 
				arcA = vertexB.getBulge() == 0 ? null : new Arc(vertexB, vertexC, vertexB.getBulge());
				vB = getOutVector(vertexB, vertexC, arcA);
				offsetA = perpRight(vB).mul(distance);
				intersectionA = Vector2d(vertexC).add(offsetA); 
			}
			
			// vF is the tangent leaving C, so intersectionF is where the offset outgoing segment
			// begins.
			if (fi >= 0) {
				vertexF = list.get(fi);
				arcF = vertexC.getBulge() == 0 ? null : new Arc(vertexC, vertexF, vertexC.getBulge());
				vF = getInVector(vertexC, vertexF, arcF);
				offsetF = perpRight(vF).mul(distance);
				intersectionF = Vector2d(vertexC).add(offsetF); 
			}
			
			Vector2d intersection = null;
			Vector2d outVert = null;

			// First or last vertex of an open path: only one neighbouring segment exists, so its
			// offset point is used as is.
			if (bi < 0) {
				intersection = intersectionF;
				outVert = intersection;
			} else if (fi < 0) {
				intersection = intersectionA;
				outVert = intersection;
			} else {
				// Outer corner: a round join of radius |distance| around C is emitted as two equal
				// arcs, from intersectionA to the bisector point and from there to intersectionF,
				// so both share one bulge.
				if (external(vB, vF, distance)) {
					Vector2d sideOffset = Vector2d(offsetA).add(offsetF);
					// offsetA and offsetF cancel when the path reverses at C, and the join's
					// midpoint is then taken straight ahead along vB.
					if (sideOffset.length() == 0) {
						sideOffset = vB.mul(Math.abs(distance));
					}
					sideOffset.normalize().mul(Math.abs(distance));
					Vector2d sideOffsetVertexV = Vector2d(vertexC).add(sideOffset);
					double sideOffsetBulge = bulge(offsetA, sideOffset, distance);
					result.add(Vertex(intersectionA.x, intersectionA.y, 0, sideOffsetBulge));
					result.add(Vertex(sideOffsetVertexV.x, sideOffsetVertexV.y, 0, sideOffsetBulge));
					// The previous segment ends at intersectionA, while the vertex emitted below,
					// which starts the next segment, is intersectionF.
					outVert = intersectionA;
					intersection = intersectionF;
				} else {
					// Combinations of left turn inside, left turn outside, right turn inside, right turn outside => 4 cases
					// Depends on shape of B-C, C-F
					Line la = null, lf = null;
					
					// Inner corner: each neighbouring segment is offset, a line by shifting it and
					// an arc by changing its radius, and the two are intersected. A
					// counterclockwise arc grows by distance because its center lies on the left
					// and the offset goes right.
					if (arcA == null) {
						la = new Line(Vector2d(vertexB).add(offsetA), Vector2d(vertexC).add(offsetA));
					} else {
						offsetArc(arcA, arcA.ccw ? distance : -distance);
					}
							
					if (arcF == null) {
						lf = new Line(Vector2d(vertexC).add(offsetF), Vector2d(vertexF).add(offsetF));
					} else {
						offsetArc(arcF, arcF.ccw ? distance : -distance);
					}
					
					ArrayList<Vector2d> candidates;
					if (la != null && lf != null) {
						candidates = PathUtils.intersect(la, lf); 
					} else if (arcA != null && arcF != null) {
						candidates = PathUtils.intersect(arcA, arcF);
					} else {
						if (arcA != null) {
							candidates = PathUtils.intersect(lf, arcA);
						} else {
							candidates = PathUtils.intersect(la, arcF);
						}
					}
					
					
					// Lines and arcs can cross twice, so the hit nearest the original vertex is
					// kept; a corner with no hit aborts the whole offset.
					outVert = closest(Vector2d(vertexC), candidates);
					if (outVert == null) {
						throw new IllegalArgumentException("Intersection not found");
					}
					intersection = outVert;
				}
			}
			// The previous arc's end is known only now, so its endpoint is replaced and the bulge
			// of the vertex emitted for it is set from the arc.
			if (prevArc != null) {
				prevArc.v1 = outVert;
				prevVertex.setBulge(prevArc.calcBulge());
			}
			// The arc leaving C starts at the emitted vertex; its end is set on the next step or
			// after the loop.
			prevArc = arcF;
			if (prevArc != null) {
				prevArc.v0 = intersection;
			}
			// Emitted with bulge 0, which stays for a straight segment and is replaced for an arc.
			prevVertex = Vertex(intersection.x, intersection.y, 0, 0);
			result.add(prevVertex);
		}
		// A closed path's last segment ends at the first vertex emitted, at i = 0.
		if (prevArc != null) {
			prevArc.v1 = Vector2d(result.getFirst());
			prevVertex.setBulge(prevArc.calcBulge());
		}
		return result;
	}
	
	static Vector2d intersects(double v) {
		return new Vector2d();
	}
	
	/**
	 * Appends p when its x exceeds the last element's x and prepends it otherwise; only the last
	 * element is compared, e.g. [5,7] plus 3 gives [3,5,7].
	 */
	static void add2list(LinkedList<Vector2d> list, Vector2d p) {
		if (list.isEmpty()) {
			list.addLast(p);
		} else if(list.getLast().x < p.x) {
			list.addLast(p);
		} else {
			list.addFirst(p);
		}
	}
	
	/**
	 * Crossings of the infinite line with the edge that starts at vertex a, treated as straight or
	 * as an arc according to a's bulge.
	 */
	static ArrayList<Vector2d> intersectx(Line line, Path.Vertex a, Path.Vertex b) {
		double ab = a.getBulge();
		if (ab == 0) {
			return PathUtils.intersect(line, new Line(Vector2d(a), Vector2d(b)));
		} else {
			// Arc intersections are returned ordered by X
			List<Vector2d> tmp = PathUtils.intersect(line, new Arc(a, b, ab)); 
			ArrayList<Vector2d> list = new ArrayList<>();
			if (tmp.size() <= 1) {
				list.addAll(tmp);
				return list;
			} else if (tmp.get(0).x > tmp.get(1).x) {
				list.add(tmp.get(1));
				list.add(tmp.get(0));
				return list;
			} else {
				list.addAll(tmp);
				return list;
			}
		}
	}

	/**
	 * Walks a closed contour's edges against the line y = contourY and gathers the crossing
	 * points.
	 */
	void clip(Path p, double contourY) {
		if (!p.isClosed()) {
			throw new IllegalArgumentException("Path is not closed");
		}
		
		if (p.vertices().size() < 3) {
			throw new IllegalArgumentException("Path length < 3");
		}

		ArrayList<Path.Vertex> list = new ArrayList<>();
		for (Path.Vertex v : p.vertices()) {
			list.add(v);
		}
		
		int n = list.size();
		int L = n;
		
		// Starts the walk at the first edge that is not horizontal, so it never begins inside a
		// run of edges on one level.
		int i = 0;
		while (i < n) {
			if (list.get(i).y != list.get((i + 1) % n).y) {
				break;
			}
			i++;
		}
		
		// With every edge horizontal there is no start edge, and the run-skipping loop below could
		// not end.
		if (i >= n) {
			throw new IllegalArgumentException("All edges horizontal < 3");
		}
		
		int k = i;
		Line clipper = new Line(Vector2d(0, contourY), Vector2d(1, contourY));
		LinkedList<Vector2d> contour = new LinkedList<>();
		// L counts the edges still to visit; skipped horizontal edges are subtracted as well, so
		// each edge is handled once.
		while (L-- > 0) {
			ArrayList<Vector2d> intersection = intersectx(clipper, list.get(k), list.get((k+1)%n));
			if (intersection.size() > 0 && contourY == list.get(k).y) {
				//Here segments of current edge is equal to Y horizontal level.
				//1. Is it inside or outside?
				//2. Is it clockwise or not?
				//3. Is it double edge or not?
				int l = k;
				// Advances l past every edge on the contour level; it stops because the path has
				// at least one non-horizontal edge.
				while (list.get(l).y == list.get((l+1)%n).y) {
					if (list.get(l).getBulge() > 0) {
						
					}
					l = (l+1)%n;
					L--;
				}
				Vector2d vd0 = getInVector(list.get((k + n - 1) % n), list.get(k), null);
				Vector2d vd1 = getInVector(list.get(l), list.get((l + 1) % n), null);
				if (Math.signum(vd0.y) == Math.signum(vd1.y)) {
					
				} else {
					
				}
				// the walk goes on after the edge l that leaves the level
				k = l;
			}
			// Points at the height of the start vertex lie on the level, and the others are
			// crossings kept in contour.
			for (Vector2d v : intersection) {
				if (v.y == list.get(k).y) { // Y = contourY
					if (list.get(k).getBulge() != 0) {
					}
				} else {
					add2list(contour, v); // Intersecting point
				}
			}
			k = (k + 1) % n;
		}
	}
	
	/**
	 * Offsets a closed five-vertex polygon by -10, to the left of travel, and draws the input in
	 * red and the result in blue.
	 */
	void test1() {
		dbg = new VisualDebugger();
		dbg.open();
		Path p1 = new Path();
		p1.add(Vertex(10, 10, 0, 0));
		p1.add(Vertex(100, 10, 0, 0));
		p1.add(Vertex(40, 40, 0, 0));
		p1.add(Vertex(120, 60, 0, 0));
		p1.add(Vertex(20, 70, 0, 0));
		p1.closePath();
		dbg.debugPath(p1, new GlShape.Color(1, 0, 0), 1);
		Path p2 = null;
		p2 = offsetPath(p1, -10);
		dbg.debugPath(p2, new GlShape.Color(0, 0, 1), 0.5f);
	}
	
	/**
	 * Offsets a contour of mixed arcs and lines by 5; a failure is printed, so the input stays on
	 * screen.
	 */
	void test2() {
		dbg = new VisualDebugger();
		dbg.open();
		Path p1 = new Path();
		p1.add(Vertex(10, 10, 0, 1));
		p1.add(Vertex(50, 10, 0, 1));
		p1.add(Vertex(90, 10, 0, 0.5));
		p1.add(Vertex(120, 5, 0, 0));
		p1.add(Vertex(120, 70, 0, 0));
		p1.add(Vertex(100, 70, 0, -1));
		p1.add(Vertex(40, 70, 0, 0));
		p1.add(Vertex(20, 70, 0, 1));
		p1.add(Vertex(0, 70, 0, -1));
		p1.add(Vertex(-25, 70, 0, 1));
		p1.add(Vertex(-40, 70, 0, 0));
		p1.add(Vertex(-50, 40, 0, 0));
		p1.add(Vertex(-40, 10, 0, 0));
		p1.closePath();
		dbg.debugPath(p1, new GlShape.Color(1, 0, 0), 0.1f);
		Path p2 = null;
		try {
			p2 = offsetPath(p1, 5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (p2 != null) {
			dbg.debugPath(p2, new GlShape.Color(0, 0, 1), 0.5f);
		}
	}
	
	/**
	 * Clips an eleven-vertex closed polygon at y = 10 after drawing it.
	 */
	void test3() {
		dbg = new VisualDebugger();
		dbg.open();
		Path p1 = new Path();
		p1.add(Vertex(10, 0, 0, 0));
		p1.add(Vertex(30, 0, 0, 0));
		p1.add(Vertex(40, 10, 0, 0));
		p1.add(Vertex(50, 10, 0, 0));
		p1.add(Vertex(60, 20, 0, 0));
		p1.add(Vertex(60, 30, 0, 0));
		p1.add(Vertex(50, 40, 0, 0));
		p1.add(Vertex(40, 40, 0, 0));
		p1.add(Vertex(30, 30, 0, 0));
		p1.add(Vertex(20, 40, 0, 0));
		p1.add(Vertex(0, 20, 0, 0));
		p1.closePath();
		dbg.debugPath(p1, new GlShape.Color(1, 0, 0), 0.1f);
		
		try {
			clip(p1, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the clipping demo.
	 */
	public static void main(String... a) {
		new Offsetter().test3();
	}

}
