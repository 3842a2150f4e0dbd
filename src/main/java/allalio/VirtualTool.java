/*
 * Builds a square integer height map of a round cutting tool. The tool is either a flat disc of a
 * given cell width, or a profile made of a sloped bottom, a corner fillet of radius R and a
 * tapered side. The profile constructor only checks and stores lengths and angles. getHeightMap
 * and getSize build the map on demand through reCreateHeightMap and keep it until the resolution
 * changes. In the map the lowest cell is 0 and cells outside the tool hold MAX_TOOL_VALUE.
 */
package allalio;

import static java.lang.Math.*;

public final class VirtualTool
{
	public static final int MAX_TOOL_VALUE = Integer.MAX_VALUE/8;
	private double          m_Reso;
	private int	            m_Size;
	private double          m_D, m_Ds;
	private double          m_R, m_a, m_b;
	private int[]           m_HeightMap;
	
	/**
	 * Builds a flat-bottom disc Size cells across: 0 inside the circle, MAX_TOOL_VALUE outside.
	 * m_D stays 0, so neither getter ever rebuilds this map.
	 */
	public VirtualTool(int Size)
	{
		m_Size = Size;
		double[] Data = createToolHeightMap(Size, false);
		m_HeightMap = new int[Size*Size];
		for (int i = 0; i < Data.length; i++)
			m_HeightMap[i] = (int)(0.5+Data[i]);
	}
	
	/**
	 * Angles are in radians: a tilts the bottom, b tilts the side away from vertical. Ds equal to
	 * D must come with b 0 (a straight side), and Ds larger than D needs b above 0.
	 */
	public VirtualTool(double Ds, double D, double R, double a, double b) 
	{
		if (Ds == D && b != 0)
			throw new IllegalArgumentException("Ds == D && b != 0");
		if (Ds != D && b == 0)
			throw new IllegalArgumentException("Ds != D && b == 0");
		if (b < 0)
			throw new IllegalArgumentException("b < 0");
		if (b >= PI/2)
			throw new IllegalArgumentException("b >= PI/2");
		if (Ds < D)
			throw new IllegalArgumentException("Ds < D");
		if (a <= -PI/2)
			throw new IllegalArgumentException("a <= -PI/2");
		if (a >= PI/2)
			throw new IllegalArgumentException("a >= PI/2");
		// Traces the profile end point as reCreateHeightMap does, so an overlong taper fails here.
		// For example, Ds 100, D 80, a 0 and b 30° give an end height of 10/tan(30°), about 17.3.
		double[] PD = new double[]{ D/2, D/2*tan(a) };
		double[] PDs = new double[]{ Ds/2, PD[1]+(Ds-D)/2/tan(b) };
		// With b 0 the taper term is 0/0, so the side gets a vertical step of one unit instead.
		if (Ds == D && b == 0)
			PDs[1] = PD[1]+1;
		if (PDs[1] >= MAX_TOOL_VALUE)
			throw new IllegalArgumentException("Ds - D too high in rel to b ");
		m_D = D; m_Ds = Ds; m_R = R;
		m_a = a; m_b = b;
	}
	
	private void reCreateHeightMap() 
	{
		// Lengths are converted to cells by dividing by the resolution, while the angles stay
		// unchanged.
		double D = m_D/m_Reso, Ds = m_Ds/m_Reso, R = m_R/m_Reso;
		double a = m_a, b = m_b;
		double[] P0 = new double[]{ 0, 0 };
		double[] PD = new double[]{ D/2, D/2*tan(a) };
		double[] PDs = new double[]{ Ds/2, PD[1]+(Ds-D)/2/tan(b) };
		if (Ds == D && b == 0)
			PDs[1] = PD[1]+1;
		if (PDs[1] >= MAX_TOOL_VALUE)
			throw new IllegalArgumentException("Ds - D too high in rel to b ");
		double[] DRD = direction(P0, PD);
		double[] DRDs = direction(PD, PDs);
		// C is the fillet centre, the point R away from both the bottom line and the side line. It
		// is found by shifting each line R to its left and intersecting the shifted lines.
		double[] C = intersect(
				offset(P0, DRD, R), DRD, 
				offset(PD, DRDs, R), DRDs);
		// TDR and TD are the feet of the perpendiculars from C, where the arc meets the bottom and
		// the side.
		double[] TDR = intersect(P0, DRD, C, ortho(DRD));
		double[] TD = intersect(PD, DRDs, C, ortho(DRDs));
		int half = (int) Math.ceil(PDs[0]);
		int S = 2*half+1;
		int minimum = Integer.MAX_VALUE;
		int[] buffer = new int[S*S];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = Integer.MIN_VALUE;
		// For test1 at Reso 1: C is (0,50), TDR is (0,0) and TD is (50,50). The bottom branch
		// never applies, and for r up to 50 the height is 50-sqrt(2500-r²), a ball end on a
		// 101×101 grid.
		for (int y = 0; y < S; y++)
			for (int x = 0; x < S; x++)
			{
				double dx = x-half; double dy = y-half;
				double r = Math.sqrt(dx*dx+dy*dy);
				double val;
				if (r < TDR[0])
					val = TDR[1]*r/TDR[0];
				else if (r <= TD[0])
					val = C[1]-sqrt(R*R-(r-C[0])*(r-C[0]));
				else if (r < PDs[0])
					val = TD[1]+(r-TD[0])/tan(b); 
				else
					continue;
				int ival = (int)(0.5+val);
				if (ival < minimum)
					minimum = ival;
				buffer[x+y*S] = ival; 
			}
		// Unfilled cells are outside the tool; the others are shifted so the lowest is 0.
		for (int i = 0; i < buffer.length; i++)
			if (buffer[i] == Integer.MIN_VALUE)
				buffer[i] = MAX_TOOL_VALUE;
			else
				buffer[i] -= minimum;
		m_HeightMap = buffer;
		m_Size = S;
	}
	
	private static void test1() 
	{
		VirtualTool r = new VirtualTool(100, 100, 50, 
				Math.toRadians(0), Math.toRadians(0));
		System.out.println(r.getSize(1));
		AuxStuff.saveHeightmapToFile(r.getHeightMap(1), "test1.raw");
	}
	
	private static void test2() 
	{
		VirtualTool r = new VirtualTool(100, 100, 0, 
				Math.toRadians(45), Math.toRadians(0));
		System.out.println(r.getSize(1));
		AuxStuff.saveHeightmapToFile(r.getHeightMap(1), "test2.raw");
	}
	
	private static void test3() 
	{
		VirtualTool r = new VirtualTool(100, 80, 10, 
				Math.toRadians(10), Math.toRadians(30));
		System.out.println(r.getSize(1));
		AuxStuff.saveHeightmapToFile(r.getHeightMap(1), "test3.raw");
	}

	private VirtualTool(double ALoss, double D, double R, double alpha, double b, double a, double Ds)
	{
		double D0y = (alpha*tan(a)+R+sqrt((sqr(D)-sqr(R))*sqr(tan(a))+2*alpha*R*tan(a)-sqr(alpha)+sqr(D)))
					/(sqr(tan(a))+1)*tan(a),
			   Dsx = ALoss/2*(1-tan(a)*tan(Ds)),
			   Dsy = Dsx+((R-Dsx)*tan(Ds)+alpha-sqrt((sqr(D)-sqr(alpha))*sqr(tan(Ds))
					+2*alpha*(R-Dsx)*tan(Ds)-sqr(R-Dsx)+sqr(D)))/(sqr(tan(Ds))+1)*tan(Ds);
	}
	
	private static double sqr(double val)
	{
		return val*val;
	}

	public static VirtualTool createCylinderical()
	{
		return null;
	}
	
	public static VirtualTool createBallEnd()
	{
		return null;
	}
	
	public static VirtualTool createBullNose()
	{
		return null;
	}
	
	public static VirtualTool createTapered()
	{
		return null;
	}

	public static VirtualTool createTaperBallEnd()
	{
		return null;
	}
	
	public static VirtualTool createGeneral()
	{
		return null;
	}
	
	public static VirtualTool createCone()
	{
		return null;	
	}
	
	public static VirtualTool createRoundedEnd()
	{
		return null;
	}
	
	private static double[] createToolHeightMap(int diameter, boolean isBall) 
	{
		int radius = diameter/2;
		double[] map = new double[diameter*diameter];
		for (int y = 0; y < diameter; y++)
			for (int x = 0; x < diameter; x++) 
			{
				double dx = x-radius+0.5, dy = y-radius+0.5;
				double h = radius*radius-dx*dx-dy*dy;
				if (h >= 0) 
				{
					if (isBall)
						h = radius-sqrt(h);
					else
						h = 0;
				} 
				else
					h = MAX_TOOL_VALUE;
			    map[x+y*diameter] = (float)h;
			}
		return map;
	}
	
	/**
	 * Solves x1+t·p1 = x2+u·p2 for t by Cramer's rule and returns the point on the first line.
	 */
	public static double[] intersect(double[] x1, double[] p1, double[] x2, double[] p2) 
	{
		double EPS = 0;
		double dx = x2[0]-x1[0], dy = x2[1]-x1[1];
		double det = p1[0]*p2[1]-p1[1]*p2[0];
		if (det*det < EPS*EPS * (p1[0]*p1[0]+p1[1]*p1[1])*(p2[0]*p2[0]+p2[1]*p2[1]))
			return null;
		double t = (dx*p2[1]-dy*p2[0])/det;
		return new double[]{x1[0]+t*p1[0],x1[1]+t*p1[1]};
	}
	
	private static double[] direction(double[] a, double[] b) 
	{
		return new double[]{b[0]-a[0], b[1]-a[1]};
	}
	
	/**
	 * Moves p by distance o along the left normal (-d[1], d[0]) of d.
	 */
	private static double[] offset(double[] p, double[] d, double o) 
	{
		double s = o/sqrt(d[0]*d[0]+d[1]*d[1]);
		double x = -d[1]*s, y = d[0]*s; 
		return new double[]{p[0]+x, p[1]+y};
	}

	/**
	 * Rotates the vector a quarter turn counterclockwise.
	 */
	private static double[] ortho(double[] p) 
	{
		return new double[]{-p[1],p[0]};
	}
	
	public static void main(String... args) 
	{
		test1();
		test2();
		test3();
	}
			
	public int[] getHeightMap(double Reso) 
	{
		// The map is cached per resolution and rebuilt only on first use or when Reso changes;
		// a map given in cells (the int constructor, m_D 0) is kept at every resolution.
		if (m_HeightMap == null || (Reso != m_Reso && m_D != 0)) 
		{
			m_Reso = Reso;
			reCreateHeightMap();
		}
		return m_HeightMap;
	}
	
	/**
	 * Runs the same rebuild check as getHeightMap, so whichever getter is called first builds the
	 * map and sets m_Size to its grid width.
	 */
	public int getSize(double Reso) 
	{
		if (m_HeightMap == null || (Reso != m_Reso && m_D != 0)) 
		{
			m_Reso = Reso;
			reCreateHeightMap();
		}
		return m_Size;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof VirtualTool))
			return false;
		VirtualTool t = (VirtualTool)obj;
		if (m_Size != t.m_Size) return false;
		if (m_D != t.m_D) return false;
		if (m_R != t.m_R) return false;
		if (m_a != t.m_a) return false;
		if (m_b != t.m_b) return false;
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return (int)(m_Size*53+m_D*59+m_R*71+m_a*113+m_b*197);
	}
}
