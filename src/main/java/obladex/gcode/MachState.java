package obladex.gcode;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.Variable;

/**
 * Machine state: the parameter store (by id, or id and index, each parameter an observable
 * variable), the work offsets and the machine axis position. Lengths are millimetres.
 */
public class MachState {
	public static final int AXES = 6;
	/** Tool table, indexed by tool number: the tool diameter. */
	public static final int TOOL_DIAMETER = 1073741824;
	/** Per axis: its motor, its slave motor (-1 none) and its scaler (steps per unit). */
	public static final int AXIS_MOTOR = -2147483638, AXIS_SLAVE = -2147483637, AXIS_SCALER = -2147483633;

	String m_Name;
	private final ConcurrentHashMap<Long, SimpleVariable> m_Params = new ConcurrentHashMap<>();
	private final SimpleVariable m_DroFormat = new SimpleVariable(new DecimalFormat("0.000"));
	private final double[] m_AxisPos = new double[AXES];

	/** With init set, the parameters get their working defaults. */
	public MachState(String name, boolean init) {
		m_Name = name;
		if (init)
			initParams();
	}

	/** A copy of other's parameters and axis position. */
	public MachState(String name, MachState other) {
		m_Name = name;
		restoreStateFrom(other);
	}

	/**
	 * Working defaults: tool table, axis i on motor i without slave and scaler 1, offset 1 (G54)
	 * active, planner speeds and the probing and touch plate settings.
	 */
	public void initParams() {
		for (SimpleVariable v : m_Params.values())
			v.setValue(null);
		for (int n = 1; n <= 9; n++)
			for (int i : new int[] { 0, 1, 2, 3, 4, 5, 19 })
				setParam(getWorkOffsetBaseIndex(n) + i, 0.0);
		for (int t = 0; t <= 256; t++)
			setParam(TOOL_DIAMETER, t, 6.0);
		for (int i = 0; i < AXES; i++) {
			set(AXIS_MOTOR, i, i);
			set(AXIS_SLAVE, i, -1);
			setParam(AXIS_SCALER, i, 1.0);
		}
		setParam(5220, 1);
		setParam(15133, false);
		setParam(15134, false);
		setParam(15147, 0);
		setParam(15148, 1.0); // velocity factor
		setParam(15149, 1000.0); // default feed, units/min
		setParam(15150, 6000.0); // max velocity (and G0's), units/min
		setParam(15172, 1000.0); // acceleration, units/s^2
		setParam(15169, 20000.0); // jerk, units/s^3
		setParam(15151, 6.0); // edge finder diameter
		setParam(15152, 10.0); // gage height
		setParam(15170, false);
		setParam(15171, 0.0);
		setParam(15173, 0.0);
		setParam(15176, true); // probe normally closed
		setParam(15189, 0); // edge finder
		setParam(15193, 20.0); // ring gage diameter
		setParam(15206, false);
		setParam(15207, 5.0); // plate edge width
		setParam(15208, 3.0); // plate thickness
		setParam(15209, true);
		setParam(15210, true);
		setParam(15211, 6.0); // tool diameter for the touch plate
		setParam(15212, 0.0); // touch value
		setParam(15213, 6.0); // probe diameter
		setParam(15214, 20.0); // rotation probe distance
		setParam(15306, 0);
	}

	/** Takes over other's parameters (observers of this state's variables hear of it) and axis position. */
	public void restoreStateFrom(MachState other) {
		for (Map.Entry<Long, SimpleVariable> e : m_Params.entrySet())
			if (!other.m_Params.containsKey(e.getKey()))
				e.getValue().setValue(null);
		for (Map.Entry<Long, SimpleVariable> e : other.m_Params.entrySet())
			set(e.getKey(), e.getValue().getValue());
		System.arraycopy(other.m_AxisPos, 0, m_AxisPos, 0, AXES);
	}

	/** Writes the parameters to a text file, a line each: id, index, type (I, D, B or S) and value. */
	public void save(File file) throws IOException {
		try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
			for (Map.Entry<Long, SimpleVariable> e : m_Params.entrySet()) {
				Object v = e.getValue().getValue();
				String type = v instanceof Integer ? "I" : v instanceof Double ? "D" : v instanceof Boolean ? "B" : v instanceof String ? "S" : null;
				if (type != null)
					w.println((e.getKey() >> 32) + " " + e.getKey().intValue() + " " + type + " " + v);
			}
		}
	}

	/** Sets the parameters a file written by save holds, each with its type. */
	public void load(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath())) {
			String[] f = line.split(" ", 4);
			String v = f[3];
			set(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2].equals("I") ? (Object) Integer.valueOf(v)
					: f[2].equals("D") ? (Object) Double.valueOf(v) : f[2].equals("B") ? (Object) Boolean.valueOf(v) : v);
		}
	}

	private static long key(int id, int index) {
		return ((long) id << 32) | (index & 0xffffffffL);
	}

	private Object get(int id, int index) {
		SimpleVariable v = m_Params.get(key(id, index));
		return v == null ? null : v.getValue();
	}

	private void set(int id, int index, Object value) {
		set(key(id, index), value);
	}

	private void set(long key, Object value) {
		SimpleVariable v = m_Params.get(key);
		if (v == null)
			v = m_Params.putIfAbsent(key, value instanceof Number ? new NumericVariable((Number) value) : new SimpleVariable(value));
		if (v != null)
			v.setValue(value);
	}

	/** The observable variable of a parameter, made on first use; numbers get a NumericVariable. */
	public SimpleVariable getVariable(int id, int index) {
		long k = key(id, index);
		SimpleVariable v = m_Params.get(k);
		return v != null ? v : m_Params.computeIfAbsent(k, x -> new NumericVariable(0.0));
	}

	public SimpleVariable getVariable(int id) {
		return getVariable(id, 0);
	}

	public NumericVariable getNumericVariable(int id) {
		return (NumericVariable) getVariable(id);
	}

	/** The variable as shown in length units: lengths are kept and shown in millimetres. */
	public Variable getScaledVariable(int id, int index) {
		return getVariable(id, index);
	}

	public Variable getScaledVariable(int id) {
		return getVariable(id, 0);
	}

	public String getLengthUnit() {
		return "mm";
	}

	/** The number format of length fields and position displays. */
	public Variable getDroFormatVariable() {
		return m_DroFormat;
	}

	private static double toDouble(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			return (Boolean) o ? 1 : 0;
		if (o instanceof String)
			return Double.parseDouble((String) o);
		return 0;
	}

	public boolean getParamBoolean(int id) {
		return toDouble(get(id, 0)) != 0;
	}

	public double getParamDouble(int id) {
		return getParamDouble(id, 0);
	}

	public double getParamDouble(int id, int index) {
		return toDouble(get(id, index));
	}

	public int getParamInt(int id) {
		return getParamInt(id, 0);
	}

	public int getParamInt(int id, int index) {
		return (int) Math.round(toDouble(get(id, index)));
	}

	public String getParamString(int id, int index) {
		Object o = get(id, index);
		return o == null ? null : o.toString();
	}

	public void setParam(int id, boolean value) {
		set(id, 0, value);
	}

	public void setParam(int id, int value) {
		set(id, 0, value);
	}

	public void setParam(int id, double value) {
		set(id, 0, value);
	}

	public void setParam(int id, Object value) {
		set(id, 0, value);
	}

	public void setParam(int id, int index, double value) {
		set(id, index, value);
	}

	public void setParam(int id, int index, String value) {
		set(id, index, value);
	}

	public double getToolDiameter(int tool) {
		return getParamDouble(TOOL_DIAMETER, tool);
	}

	public double getSelecteToolDiameter() {
		return getToolDiameter(getParamInt(15147));
	}

	/** First parameter of work offset n (1..5 = G54..G58, 6+ = G59P n): axes at +0..5, rotation at +19. */
	public static int getWorkOffsetBaseIndex(int n) {
		return 5221 + (n - 1) * 20;
	}

	/** First parameter of the active work offset (5220). */
	public int getWorkOffsetBaseIndex() {
		return getWorkOffsetBaseIndex(getParamInt(5220));
	}

	/** The machine axis position (a copy). */
	public double[] getAxisPos() {
		return m_AxisPos.clone();
	}

	/** Sets the machine axis position, e.g. from the motor positions. */
	public void setAxisPos(double[] pos) {
		System.arraycopy(pos, 0, m_AxisPos, 0, Math.min(pos.length, AXES));
	}

	/** Machine to work coordinates: the active offset is taken off, then its rotation about Z undone. */
	public double[] axisToLocal(double[] axis) {
		int base = getWorkOffsetBaseIndex();
		double[] l = new double[axis.length];
		for (int i = 0; i < axis.length; i++)
			l[i] = axis[i] - getParamDouble(base + i);
		double rot = getParamDouble(base + 19), c = Math.cos(rot), s = Math.sin(rot);
		double x = l[0], y = l[1];
		l[0] = c * x + s * y;
		l[1] = -s * x + c * y;
		return l;
	}

	/** Work coordinates to machine coordinates (the inverse of axisToLocal). */
	public double[] localToAxis(double[] local) {
		int base = getWorkOffsetBaseIndex();
		double[] a = local.clone();
		double rot = getParamDouble(base + 19), c = Math.cos(rot), s = Math.sin(rot);
		a[0] = c * local[0] - s * local[1];
		a[1] = s * local[0] + c * local[1];
		for (int i = 0; i < a.length; i++)
			a[i] += getParamDouble(base + i);
		return a;
	}

	/** Shifts the active work offset so that the current position reads val on the axis. */
	public void setWorkOffsetFromLocal(int axis, double val) {
		int base = getWorkOffsetBaseIndex();
		double d = val - axisToLocal(m_AxisPos)[axis];
		if (axis < 2) {
			// the offset moves against the local axis direction, which is rotated in machine space
			double rot = getParamDouble(base + 19), c = Math.cos(rot), s = Math.sin(rot);
			double ux = axis == 0 ? c : -s, uy = axis == 0 ? s : c;
			setParam(base, getParamDouble(base) - d * ux);
			setParam(base + 1, getParamDouble(base + 1) - d * uy);
		} else
			setParam(base + axis, getParamDouble(base + axis) - d);
	}
}
