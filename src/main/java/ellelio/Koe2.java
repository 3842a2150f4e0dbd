package ellelio;

public class Koe2 {
	public static class Result {
		    public double distance = 0.0;                          // Distance between objects at closest approach.
		    public double sqrDistance = 0.0;                       // Squared distance between objects at closest approach.
		    public double[] parameter = {0.0, 0.0};                // Parameter[i] is parameter for closest on object[i].
		    public Vector2[] closest = {new Vector2(0.0, 0.0), new Vector2(0.0, 0.0)};
		}

	public static class Vector2{
		public double x;
		public double y;
		
		public Vector2(double x, double y){
			this.x = x;
			this.y = y;
		}
		public Vector2 subtract(Vector2 v){
			return new Vector2(this.x - v.x, this.y - v.y);
		}
		public Vector2 add(Vector2 v){
			return new Vector2(this.x + v.x, this.y + v.y);
		}
		public Vector2 scale(double s){
			return new Vector2(this.x * s, this.y * s);
		}
		public double dot(Vector2 v){
			return this.x * v.x + this.y * v.y;
		}
	}
	
	public static class Ray2{
		
		public Vector2 origin;
		public Vector2 direction;

		public Ray2(Vector2 origin, Vector2 direction){
			this.origin = origin;
			this.direction = direction;
		}
	}
	
	public static class Segment2{
		
		public Vector2 p0;
		public Vector2 p1;

		public Segment2(Vector2 p0, Vector2 p1){
			this.p0 = p0;
			this.p1 = p1;
		}
	}

	
	/**
	 * Closest points between a ray (parameter t0 >= 0) and a segment (parameter t1 in [0, 1]).
	 * parameter[0] and closest[0] belong to the ray, and index 1 to the segment. The ray direction
	 * must be non-zero, since several branches divide by a00. Example: ray (0,1) + t(1,0) and
	 * segment (2,0)-(2,2) give t0 = 2, t1 = 0.5, both closest points (2,1), distance 0.
	 */
	public static Result compute(Ray2 ray, Segment2  segment){
	    Result result = new Result();
	    double t1, t0;                        // parameter[1], parameter[0]
	    Vector2 segOrigin = segment.p0;
	    Vector2 segDirection =  segment.p1.subtract(segment.p0);
	    Vector2 rayOrigin = ray.origin;
	    Vector2 rayDirection = ray.direction;
	    double one = 1.0;
	    double zero = 0.0;

	    Vector2 kDiff = rayOrigin.subtract(segOrigin);
	    double a00 = rayDirection.dot(rayDirection);
	    double a01 = -rayDirection.dot(segDirection);
	    double a11 = segDirection.dot(segDirection);
	    double b0 = rayDirection.dot(kDiff);
	    // Clamped at zero so rounding cannot make near-parallel input look like a negative
	    // determinant.
	    double det = Math.max(a00 * a11 - a01 * a01, zero);

	    if (det > zero){
	        // Ray and segment are not parallel.
	        double b1 = -segDirection.dot(kDiff);
	        // Unscaled unconstrained solutions; dividing by det gives the parameters. Their signs
	        // and t1p versus det pick which constraint is active.
	        double t0p = a01 * b1 - a11 * b0;
	        double t1p = a01 * b0 - a00 * b1;

	        if (t0p >= zero){
	            if (t1p >= zero){
	                if (t1p <= det){
	                    // minimum at interior points of ray and segment
	                    t0 = t0p / det;
	                    t1 = t1p / det;
	                } else {
	                    // minimum at end p1 of segment
	                    t0 = -(a01 + b0) / a00;
	                    t1 = one;
	                }
	            } else {
	                // minimum at end p0 of segment
	                t0 = -b0 / a00;
	                t1 = zero;
	            }
	        } else if (t1p <= zero){
	            // With the segment clamped at t1 = 0, the ray projection of p0 is used when it is
	            // positive; otherwise the ray origin is used.
	            if (-b0 > zero) {
	                t0 = -b0 / a00;
	                t1 = zero;
	            } else {
	                // minimum at ray origin
	                t0 = zero;
	                // Ray origin fixed; its projection onto the segment is clamped to [0, 1].
	                if (-b1 < zero) {
	                    t1 = zero;
	                } else if (-b1 > a11) {
	                    t1 = one;
	                } else {
	                    t1 = -b1 / a11;
	                }
	            }
	        } else if (t1p <= det){
	            // minimum at ray origin
	            t0 = zero;
	            if (-b1 < zero) {
	                t1 = zero;
	            } else if (-b1 > a11) {
	                t1 = one;
	            } else {
	                t1 = -b1 / a11;
	            }
	        } else {
	            if (-(a01 + b0) > zero) {
	                t0 = -(a01 + b0) / a00;
	                t1 = one;
	            } else {
	                // minimum at ray origin
	                t0 = zero;
	                if (-b1 < zero) {
	                    t1 = zero;
	                } else if (-b1 > a11) {
	                    t1 = one;
	                } else {
	                    t1 = -b1 / a11;
	                }
	            }
	        }
	    } else {
	        // Ray and segment are parallel.
	        if (a01 > zero) {
	            // directions point in different half planes.
	            t0 = -b0 / a00;
	            t1 = zero;
	        } else {
	            // directions point in same half plane.
	            t0 = -(a01 + b0) / a00;
	            t1 = one;
	        }
	    }
	    if (t0 < zero) {
	        // The ray has no points before its origin: the minimum is then at the origin, with its
	        // projection onto the segment clamped to [0, 1].
	        t0 = zero;
	        t1 = Math.min(Math.max(segDirection.dot(kDiff) / a11, zero), one);
	    }

	    result.parameter[0] = t0;
	    result.parameter[1] = t1;
	    result.closest[0] = rayOrigin.add(rayDirection.scale(t0));
	    result.closest[1] = segOrigin.add(segDirection.scale(t1));
	    Vector2 mid = result.closest[0].subtract(result.closest[1]);
	    result.sqrDistance = mid.dot(mid);
	    result.distance = Math.sqrt(result.sqrDistance);
	    return result;
	}
}
