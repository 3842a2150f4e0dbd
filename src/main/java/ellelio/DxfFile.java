/*
 * Parses a DXF drawing from a text stream of alternating group-code and value lines into header
 * variables, linetypes, layers, named blocks, and lists of model-space and paper-space entities.
 * The constructor runs the whole parse. readLine and readGroup pull raw code/value pairs, and
 * nextGroup keeps a two-group window: m_Group holds the current group with its value converted,
 * and m_NextGroup holds the lookahead with its value still raw. The section parsers consume groups
 * in file order, so they are called in the order HEADER, CLASSES, TABLES, BLOCKS, ENTITIES,
 * OBJECTS. Each record is gathered into a Groups multimap whose getters hand out values first-in
 * first-out. Entity constructors read their fields from that multimap, and the entities can be
 * copied through a Matrix4d and printed as JSON-like text.
 */
package ellelio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public class DxfFile
{
	/**
	 * Extrusion direction given to an entity whose record has no group 210.
	 */
	private static final Vector3d DEFAULT_EXTDIR        = new Vector3d(0, 0, 1);
	private static final double []INSUNITS_TO_MM  =   //   [ INSUNITS == unspecified/unknown]
	    { 1, 25.4, 304.8, 914.4, 1.609344e6, 1, 10, 1e3, 1e6, 2.54e-5, 2.54e-2, 1e-7, 1e-6, 1e-3, 1e2, 1e4, 1e5, 1e6, 1.495978707e11, 9.4607e18, 3.0857e19 };	  

	/**
	 * Tells nextGroup how to convert a group's value text.
	 */
	enum GroupValueType
	{
		INTEGER, DOUBLE, VECTOR3D, STRING
	}

	/**
	 * Count of input lines read so far, including those already taken for the lookahead group.
	 */
	private int m_LineNo;
	/**
	 * Holds the most recent input lines, at most 101, so that error can print the context around a
	 * problem.
	 */
	private LinkedList<String> m_LastLines = new LinkedList<String>();
	private int m_LastLineCount;
	/**
	 * Current group, whose value nextGroup has already converted to Integer, Double, Vector3d or
	 * String.
	 */
	private Group m_Group;
	/**
	 * Lookahead group; its value is always the raw String from the file, which is why isSection
	 * and nextGroup read it with getValueString.
	 */
	private Group m_NextGroup;
	/**
	 * Header variables by name; a vector variable is stored as a Vector3d because nextGroup
	 * combines its coordinates first.
	 */
	private Hashtable<String, Object> m_Variables = new Hashtable<String, Object>();
	/**
	 * Linetypes, layers and blocks are keyed by name; a later definition with the same name
	 * replaces the earlier one after an error is printed.
	 */
	private HashMap<String, Linetype> m_Linetypes = new HashMap<String, Linetype>(1000, 1.1F);
	private HashMap<String, Layer> m_Layers = new HashMap<String, Layer>(1000, 1.1F);
	private BufferedReader m_InputReader;
	private HashMap<String, Entity> m_Blocks = new HashMap<String, Entity>(1000, 1.1F);
	/**
	 * Parsed top-level entities are split by their paper-space flag in addEntity.
	 */
	private LinkedList<GraphicalEntity> m_MSpaceShapes = new LinkedList<GraphicalEntity>();
	private LinkedList<GraphicalEntity> m_PSpaceShapes = new LinkedList<GraphicalEntity>();
	private ViewPort m_MSpaceViewPort;
	private ViewPort m_PSpaceViewPort;
	boolean m_Ignore;

	public List<GraphicalEntity> getModelSpace()
	{
		// LinkedList.clone copies only the list, so callers can reorder it without affecting the
		// file, but the entity objects are shared.
		return (List<GraphicalEntity>) m_MSpaceShapes.clone();
	}
			
	/**
	 * Maps a group code to the type its value is parsed as. Codes outside every range fall to
	 * STRING, for example 20–39, which hold the y and z parts of a point. Example: 62 gives
	 * INTEGER, 40 gives DOUBLE, and 10 gives VECTOR3D.
	 */
	public static GroupValueType getGroupCodeType(int code)
	{
		if (code >= 0 && code <= 9)
		{
			return GroupValueType.STRING;
		}
		else if (code >= 10 && code <= 19)
		{
			return GroupValueType.VECTOR3D;
		}
		else if (code >= 40 && code <= 59)
		{
			return GroupValueType.DOUBLE;
		}
		else if (code >= 60 && code <= 79)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 90 && code <= 99)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 100 && code <= 199)
		{
			return GroupValueType.STRING;
		}
		else if (code >= 200 && code <= 209)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 210 && code <= 239)
		{
			return GroupValueType.VECTOR3D;
		}
		else if (code >= 270 && code <= 289)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 290 && code <= 299)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 300 && code <= 369)
		{
			return GroupValueType.STRING;
		}
		else if (code >= 370 && code <= 389)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 390 && code <= 399)
		{
			return GroupValueType.STRING;
		}
		else if (code >= 400 && code <= 409)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 410 && code <= 419)
		{
			return GroupValueType.STRING;
		}
		else if (code >= 420 && code <= 429)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 430 && code <= 439)
		{
			return GroupValueType.STRING;
		}
		else if (code >= 440 && code <= 449)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 450 && code <= 459)
		{
			return GroupValueType.INTEGER;
		}
		else if (code >= 460 && code <= 469)
		{
			return GroupValueType.DOUBLE;
		}
		else if (code >= 470 && code <= 479)
		{
			return GroupValueType.STRING;
		}
		else if (code >= 480 && code <= 481)
		{
			return GroupValueType.STRING;
		}
		else if (code == 999)
		{
			return GroupValueType.STRING;
		}
		else if (code >= 1000 && code <= 1009)
		{
			return GroupValueType.STRING;
		}
		else if (code >= 1010 && code <= 1059)
		{
			return GroupValueType.DOUBLE;
		}
		else if (code >= 1060 && code <= 1070)
		{
			return GroupValueType.INTEGER;
		}
		else if (code == 1071)
		{
			return GroupValueType.INTEGER;
		}
		else
		{
			return GroupValueType.STRING;
		}
	}

	/**
	 * Returns only the x-axis scale factor of the matrix; for a uniform scale of 2 this is 2.
	 */
	private static double getScale(Matrix4d matrix4d)
	{
		Vector3d scaleVec = new Vector3d();
		matrix4d.getScale(scaleVec);
		return scaleVec.x;
	}
		
	public static String toString(int d)
	{
		// Locale.US keeps the output free of locale separators; "%f" always prints six decimals,
		// so 1.5 becomes "1.500000".
		return String.format(Locale.US, "%d", d);
	}
	
	public static String toString(double d)
	{
		return String.format(Locale.US, "%f", d);
	}
	
	public static String toString(Vertex v)
	{
		// Builds a JSON array of x, y, z, and appends the bulge as a fourth element only when it
		// is non-zero, e.g. [1.000000, 2.000000, 0.000000, 0.500000].
		String json = "[" + toString(v.x) + ", ";

		json += toString(v.y) + ", ";
		json += toString(v.z);
		if (v.getBulge() != 0.)
			json += ", " + toString(v.getBulge());
			
		json += "]";
		return json;
	}

	public static String toString(Vector3d v)
	{
		String json = "[" + toString(v.x) + ", ";

		json += toString(v.y) + ", ";
		json += toString(v.z);
			
		json += "]";
		return json;
	}

	private static String jsonEscape(String s)
	{
		// Backslashes are escaped first so that the backslashes added by the later replacements
		// are not doubled again; e.g. a"b becomes a\"b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\b","\\b")
			.replace("\f", "\\f").replace("\n","\\n").replace("\r", "\\r")
			.replace("\t", "\\t");
	}	
	
	private void addEntity(GraphicalEntity de)
	{
		if (de.isInPaperSpace())
			m_PSpaceShapes.add(de);
		else
			m_MSpaceShapes.add(de);
	}

	private void setProgress(String s)
	{
	}

	/**
	 * Removes leading whitespace only; an all-whitespace or empty string gives "".
	 */
	private static String stripWhitespace(String s)
	{
		int i;
			
		for(i = 0; i < s.length() && Character.isWhitespace(s.charAt(i)); i++)
			;
		if (i < s.length())
			return s.substring(i);
		return "";
	}
	
	private void error(String msg)
	{
		// Prints a message followed by the buffered recent lines. Parsing continues afterwards,
		// because nothing is thrown.
		System.out.println("Around line " + m_LineNo + " " + msg);
		System.out.println("Last " + m_LastLineCount + " lines:");
		// Input number of the oldest buffered line: with m_LineNo 250 and 101 lines held, printing
		// starts at 150 and ends at 250.
		int line_no = m_LineNo - (m_LastLineCount - 1);
		for(String s : m_LastLines)
		{
			System.out.println(line_no + ": '" + s + "'");
			line_no++;
		}
		System.out.println();
	}
	
	private String readLine()
	{
		String rl = null;
		
		try
		{
			// An IOException is printed and turned into null, so readGroup treats a read failure
			// like end of input.
			rl = m_InputReader.readLine();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
		
		m_LastLines.add(rl);
		// Once the count passes 100, each new line evicts the oldest, so the buffer size stays
		// equal to m_LastLineCount at 101.
		if (m_LastLineCount > 100)
		{
			m_LastLines.removeFirst();
		}
		else
			m_LastLineCount++;
		m_LineNo++;
		return rl;
	}
	
	/**
	 * Reads the next code line and value line as a raw group, skipping every code-999 comment
	 * group. Returns null when either line is missing. The code line must parse as an integer
	 * after leading whitespace is removed, or parseInt throws.
	 */
	private Group readGroup()
	{
		Group ret;
	
		for (;;)
		{
			String s1 = readLine();
			String s2 = readLine();
			
			if (s1 == null || s2 == null)
				return null;
			ret = new Group(Integer.parseInt(stripWhitespace(s1)), s2);
			if (!ret.is(999))
				break;
		}
		return ret;
	}
	
	private void nextGroup()
	{
		// Promotes the lookahead to current, reads a new lookahead, and then converts the current
		// value according to getGroupCodeType. Calling this with no lookahead left, after the
		// final group, throws.
		m_Group = m_NextGroup;
		if (m_Group == null)
			throw new RuntimeException("Unexpected end of file,\n after " + m_LineNo + " lines.");
		m_NextGroup = readGroup();
		// At end of input the last group keeps its raw string value; this is harmless for the
		// final (0, EOF) group because code 0 is a string anyway.
		if (m_NextGroup == null)
			return;
		int c = m_Group.getCode();
		String s = m_Group.getValueString();
		switch (getGroupCodeType(c))
		{
			case INTEGER:
				{
					m_Group = new Group(c, Integer.parseInt(stripWhitespace(s)));
				}
				break;
			case DOUBLE:
				{
					m_Group = new Group(c, Double.parseDouble(stripWhitespace(s)));
				}
				break;
			case VECTOR3D:
				{
					double x = 0;
					double y = 0;
					double z = 0;
						
					// Folds the following c+10 and c+20 groups into one Vector3d and advances the
					// lookahead past them. Example: 10 "1.5", 20 "2", 30 "0" become (10, [1.5, 2,
					// 0]). A missing z stays 0, giving a 2D point.
					x = Double.parseDouble(stripWhitespace(s));
					if (m_NextGroup.getCode() == c + 10)
					{
						y = Double.parseDouble(stripWhitespace(m_NextGroup.getValueString()));
						m_NextGroup = readGroup();
						if (m_NextGroup.getCode() == c + 20)
						{
							z = Double.parseDouble(stripWhitespace(m_NextGroup.getValueString()));
							m_NextGroup = readGroup();
						}
	
						m_Group = new Group(c, new Vector3d(x, y, z));
					}
				}
				break;
		}
	}

	/**
	 * Only reports a mismatch; the current group is not advanced and nothing is thrown.
	 */
	private void expectGroup(int c)
	{
		if (!m_Group.is(c))
		{
			error("Expected group code '" + c + "' but got " + m_Group);
		}
	}
	
	private boolean expectGroup(int c, String s)
	{
		boolean gr_found = true;
			
		if (!m_Group.is(c, s))
		{
			error("Expected group " + new Group(c, s) + " but got " + m_Group);
			gr_found = false;
		}
		
		return gr_found;
	}
	
	/**
	 * Collects the current code-0 group and every following group up to the next code-0 group,
	 * which becomes m_Group on return. The code-0 group itself is included, so getString(0) yields
	 * the record type.
	 */
	private Groups getGroups()
	{
		Groups rc = new Groups();
		boolean lwpolyline = m_Group.is(0, "LWPOLYLINE");

		for (;;)
		{
			// An LWPOLYLINE vertex written without a bulge gets bulge 0, so each bulge stays with its vertex.
			if (lwpolyline && m_Group.is(10) && rc.count(10) > rc.count(42))
			{
				// Example: 10 A, 42 .5, 10 B, 10 C. At C there are two 10s and one 42, so a 42 of
				// 0 is inserted for B. C's missing bulge is later supplied by the getter default.
				rc.add(new Group(42, 0.));
			}
			rc.add(m_Group);
			nextGroup();
			if (m_Group.is(0))
			{
				break;
			}
		}
		return rc;
	}
	
	private void parseLinestyle()
	{
		setProgress("Reading LTYPE");
		expectGroup(0, "LTYPE"); // seems redundant...
		Groups groups = getGroups();
		String name = groups.getString(2);
		String descr = null;
		// Group 73 gives the dash count, and each dash length is popped in turn from the group-49
		// queue.
		Integer num_dashes = groups.getInteger(73);
		int available_dashes = groups.count(49);
		if (num_dashes < 0 || num_dashes > available_dashes)
		{
			error("LTYPE '" + name + "' has dash count " + num_dashes + " but " + available_dashes + " dash lengths");
			// Clamps the count into 0..available: a count of 4 with two lengths becomes 2, and -1
			// becomes 0.
			num_dashes = Math.max(0, Math.min(num_dashes, available_dashes));
		}
		double []dashes = new double[num_dashes];

		if (num_dashes > 0)
		{
			for(int i = 0; i < num_dashes; i++)
				dashes[i] = Math.abs(groups.getDouble(49));
		}
		if (m_Linetypes.containsKey(name))
		{
			error("LTYPE '" + name + "' redefined");
		}
		m_Linetypes.put(name, new Linetype(name, dashes));
	}
	
	private void inputViews()
	{
	}

	private void parseVariable()
	{
		// The name is taken from the (9, name) group before advancing. The value is then the
		// single group that follows, and a second nextGroup moves on to the next variable or to
		// ENDSEC.
		String varname = m_Group.getValueString();

		expectGroup(9);
		nextGroup();
		m_Variables.put(varname, m_Group.getValue());
		nextGroup();
	}
	
	private boolean isSection(String secname)
	{
		// Only on a match are both the SECTION group and the name group consumed, leaving m_Group
		// on the first group inside the section. Otherwise nothing is consumed, so the next
		// section parser can test the same position. A section with another name, or in another
		// order, stays unread, and the final EOF check reports it.
		if (m_Group.is(0, "SECTION") && m_NextGroup.is(2, secname))
		{
			nextGroup();
			nextGroup();
			return true;
		}
		return false;
	}
	
	private void parseHeader()
	{
		setProgress("Reading HEADER section");
		if (isSection("HEADER"))
		{
			// Each pass consumes one variable, whose name and value are two groups; nextGroup
			// afterwards steps past ENDSEC.
			while(!m_Group.is(0, "ENDSEC"))
			{
				parseVariable();
			}
			nextGroup();
		}
	}
	
	private void skipToEndsec()
	{
		// Advances group by group to ENDSEC, then one more step so m_Group is the first group
		// after the section.
		while(!m_Group.is(0, "ENDSEC"))
		{
			nextGroup();
		}

		nextGroup();
	}
	
	private void parseClasses()
	{
		setProgress("Reading CLASSES section");
		if (isSection("CLASSES"))
		{
			skipToEndsec();
		}
	}
	
	private void parseLayer()
	{
		setProgress("Reading LAYER");
		expectGroup(0, "LAYER"); // seems redundant...
		Groups groups = getGroups();

		// A negative colour marks the layer hidden; the colour is then stored as its magnitude.
		// Example: -7 gives colour 7 with visible false. A missing group 62 defaults to 0, which
		// also gives visible false.
		Integer color = groups.getInteger(62, 0);
		boolean visible = color > 0;
		
		color = Math.abs(color);
		Linetype linetype = getLinetype(groups.getString(6));
		// Bit 1 of the flags in group 70 marks the layer frozen.
		boolean frozen = (groups.getInteger(70, 0) & 1) != 0;
		String layer_name = groups.getString(2);
		if (m_Layers.containsKey(layer_name))
		{
			error("LAYER '" + layer_name + "' redefined");
		}
		m_Layers.put(layer_name, new Layer(layer_name, color, linetype, frozen, visible));
	}

	private void parseLayers()
	{
		setProgress("Reading LAYERs");
		// Swallows the TABLE record and its header groups, leaving m_Group on the first LAYER or
		// on ENDTAB.
		getGroups(); // Layer table info
		while (!m_Group.is(0, "ENDTAB"))
		{
			parseLayer();
		}
		nextGroup();
	}
	
	private void parseLinestyles()
	{
		setProgress("Reading LTYPEs");
		getGroups(); // Linestyle table info
		while (!m_Group.is(0, "ENDTAB"))
		{
			parseLinestyle();
		}
		nextGroup();
	}
	
	private void skipTable()
	{
		setProgress("Skipping table " + m_NextGroup.getValueString());
		// The first nextGroup leaves the TABLE group so that getGroups starts at the table-name
		// group; each later getGroups swallows one record until ENDTAB.
		for (nextGroup(); !m_Group.is(0, "ENDTAB");)
		{
			getGroups();
		}
		nextGroup();
	}
	
	private void parseTables()
	{
		setProgress("Reading TABLES section");
		if (isSection("TABLES"))
		{
			for (;;)
			{
				// Each TABLE is dispatched on the table name held in the raw lookahead.
				if (m_Group.is(0, "ENDSEC"))
				{
					break;
				}
				if (m_Group.is(0, "TABLE"))
				{
					if (m_NextGroup.is(2, "LAYER"))
					{
						parseLayers();
					}
					else if (m_NextGroup.is(2, "LTYPE"))
					{
						parseLinestyles();
					}
					else
					{
						skipTable();
					}
					continue;
				}
			}
			nextGroup();
		}
	}
	
	private void parseBlock()
	{
		setProgress("Reading BLOCK");
		expectGroup(0, "BLOCK"); // seems redundant...
		// The BLOCK record supplies the name (group 2) and the reference point (group 10). The
		// block is stored before its entities are read, and parsing stops at ENDBLK, whose record
		// parseEntity consumes.
		Groups groups = getGroups();
		String name = groups.getString(2);
		Vector3d refpoint = groups.getVector3d(10);
		if (m_Blocks.containsKey(name))
		{
			error("BLOCK '" + name + "' redefined");
		}
		Block block = new Block(refpoint);
		m_Blocks.put(name, block);
		groups.getInteger(70, 0); // block type flags
			
		for(GraphicalEntity drawable; (drawable = parseEntity("ENDBLK")) != null ;)
		{
			block.add(drawable);
		}
	}
	
	private void parseBlocks()
	{
		if (isSection("BLOCKS"))
		{
			setProgress("Reading BLOCKS");
			while(!m_Group.is(0, "ENDSEC"))
			{
				parseBlock();
			}
			nextGroup();
		}
	}

	private Layer getLayer(String layer_name)
	{
		// An undefined layer is reported and null is returned, so the entity ends up with no
		// layer.
		Layer defaultLayer = m_Layers.get(layer_name);
		if (defaultLayer == null)
		{
			error("Layer '" + layer_name + "' not defined");
		}
		return defaultLayer;
	}
	
	private Linetype getLinetype(String lt_name)
	{
		Linetype linetype = m_Linetypes.get(lt_name);
		if (linetype == null)
		{
			m_Linetypes.put(lt_name, linetype);
		}
		return linetype;
	}
	
	/**
	 * Reads one record after a POLYLINE. A VERTEX gives a Vertex with point 10 and bulge 42,
	 * defaulting to 0. SEQEND ends the sequence with null, its record already consumed, and any
	 * other type is reported and also ends it.
	 */
	private Vertex parseVertex()
	{
		Groups groups = getGroups();
		String group_type = groups.getString(0);
		
		if (group_type.equals("VERTEX"))
		{
			return new Vertex(groups.getVector3d(10), groups.getDouble(42, 0.));
		}
		else if (!group_type.equals("SEQEND"))
		{
			error("Expected VERTEX or SEQEND, instead got '" + group_type + "'");
		}
		return null;
	}
	
	private Vector<Vertex> parseVertices()
	{
		Vector<Vertex> vertices = new Vector<Vertex>();
		Vertex vertex;
			
		while((vertex = parseVertex()) != null)
		{
			vertices.add(vertex);
		}
		return vertices;
	}
	
	private void inputSpline()
	{
	}

	private void inputViewPort()
	{
	}	
		
	private void debugDumpVieportStuff(String prefix)
	{
	}
	
	private void inputInsert()
	{
		setProgress("Reading INSERT");
	}
	
	/**
	 * Returns the next supported entity, skipping unsupported records. It returns null when the
	 * record type equals the terminator; that record has then already been consumed by getGroups,
	 * so the caller continues after it.
	 */
	private GraphicalEntity parseEntity(String terminator)
	{
		GraphicalEntity entity = null;
		String entity_type = m_Group.getValueString();
		Groups groups = getGroups();
		
		while (entity == null)
		{
			if (terminator.equals(entity_type))
				return null;
			else if ("LINE".equals(entity_type))
			{
				entity = new Line(this, groups);
			}
			else if ("CIRCLE".equals(entity_type))
			{
				entity = new Circle(this, groups);
			}
			else if ("ARC".equals(entity_type))
			{
				entity = new Arc(this, groups);
			}
			else if ("ELLIPSE".equals(entity_type))
			{
				entity = new Ellipse(this, groups);
			}
			else if ("POLYLINE".equals(entity_type))
			{
				// The groups are collected before parseVertices reads the VERTEX records that
				// follow on the stream, so the polyline's own fields and its vertices do not mix.
				entity = new Polyline(this, groups, parseVertices());
			}
			else if ("LWPOLYLINE".equals(entity_type))
			{
				entity = new LWPolyline(this, groups);
			}
			else
			{
				// Unsupported entity type: skip it and read the next one.
				entity_type = m_Group.getValueString();
				groups = getGroups();
			}
		}
			
		return entity;
	}
	
	private void parseEntities()
	{
		if (isSection("ENTITIES"))
		{
			GraphicalEntity drawable;
			
			// No skipToEndsec is needed here because parseEntity consumes the ENDSEC record
			// itself.
			while((drawable = parseEntity("ENDSEC")) != null)
			{
				addEntity(drawable);
			}
		}
	}
			
	private void parseObjects()
	{
		if (isSection("OBJECTS"))
		{
			skipToEndsec();
		}
	}
	
	public Object getSysVar(String name)
	{
		Object o = m_Variables.get(name);
		
		if (o == null)
		{
			// Absent variables throw instead of returning null.
			throw new IllegalArgumentException("Variable '" + name + "' not found");
		}
		return o;
	}
	
	public Double getSysVarDouble(String name)
	{
		// Throws ClassCastException if the variable was parsed as another type, for example an
		// Integer or a Vector3d.
		return (Double) getSysVar(name);
	}
	

	public DxfFile(InputStream is)
	{
		// The stream is decoded as UTF-8 and is not closed here. The whole parse runs in this
		// constructor, so the object is complete on return.
		m_InputReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		// Primes the two-group window: the first group goes to the lookahead, and nextGroup moves
		// it to current and reads the next.
		m_NextGroup = readGroup();
		nextGroup();
		parseHeader();
		parseClasses();
		parseTables();
		parseBlocks();
		parseEntities();
		parseObjects();
		expectGroup(0, "EOF");
	}
	
	/**
	 * One code/value pair. The value is a String as read, until nextGroup replaces the group with
	 * a typed one.
	 */
	static private class Group
	{
		public int m_Code;
		public Object m_Value;
		
		Group(int code, Object object)
		{
			m_Code = code;
			m_Value = object;
		}
		
		int getCode()
		{
			return m_Code;
		}

		boolean is(int c, String s)
		{
			// Only a String value can equal s, so a converted numeric or vector group never
			// matches.
			return  m_Code == c && m_Value.equals(s);
		}
		
		boolean is(int c)
		{
			return  m_Code == c;
		}
	
		public Object getValue()
		{
			return m_Value;
		}

		public String getValueString()
		{
			return (String) m_Value;
		}
		
		public double getValueDouble()
		{
			return (Double) m_Value;
		}

		public int getValueInteger()
		{
			return (Integer) m_Value;
		}

		public Vector3d getValueVector3d()
		{
			return (Vector3d) m_Value;
		}
		
		@Override
		public String toString()
		{
			return "(" + m_Code + ",'"  + m_Value + "')";
		}
	}

	/**
	 * Multimap of a record's groups by code. Each code keeps a FIFO queue, and every getter
	 * removes the value it returns, so asking twice for one code yields successive values. A
	 * missing code gives the supplied default, or null when none is given.
	 */
	private static class Groups
	{
		private LinkedHashMap<Integer, LinkedList<Group>> m_Groups = new LinkedHashMap<Integer, LinkedList<Group>>();
		
		void add(Group group)
		{
			LinkedList<Group> groups = m_Groups.get(group.getCode());

			if (groups == null)
			{
				groups = new LinkedList<Group>();
				m_Groups.put(group.getCode(), groups);
			}
			groups.addLast(group);
		}
		
		Object getValue(int code)
		{
			LinkedList<Group> groups = m_Groups.get(code);
			if (groups == null || groups.isEmpty())
				return null;
			else
				return groups.removeFirst().getValue();
		}

		String getString(int code)
		{
			return (String) getValue(code);
		}

		int count(int code)
		{
			LinkedList<Group> groups = m_Groups.get(code);
			return groups == null ? 0 : groups.size();
		}

		Vector3d getVector3d(int code, Vector3d... defaults)
		{
			Vector3d v3d = (Vector3d)getValue(code);

			return v3d != null ? v3d : (defaults.length > 0 ? defaults[0] : null);
		}

		Double getDouble(int code, Double... defaults)
		{
			Double d = (Double)getValue(code);
	
			return d != null ? d : (defaults.length > 0 ? defaults[0] : null);
		}

		Integer getInteger(int code, Integer... defaults)
		{
			Integer i = (Integer)getValue(code);
				
			return i != null ? i : (defaults.length > 0 ? defaults[0] : null);
		}
				
		@Override
		public String toString()
		{
			// Prints codes in order of first appearance with all values of a code together, so 10,
			// 20, 10 prints as both 10s and then the 20.
			String s = "[";
			String delim = "";
			
			for(LinkedList<Group> groups : m_Groups.values())
			{
				for(Group group: groups)
				{
					s += delim + group.toString();
					delim = ", ";
				}
			}
			return s + "]";
		}
	}

	static public class Entity implements Cloneable
	{
		/**
		 * Field separator and closing brace shared by every JSON-like toString.
		 */
		protected static String COMMA = ",\n\t";
		protected static String EOJSON = "\n\t}";
		
		public String m_Handle;

		@Override
		protected Object clone()
		{
			try
			{
				// Entity implements Cloneable, so Object.clone makes a shallow field copy.
				return super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
				return null;
			}
		}

		String appendNQ(String json, String name,  String value)
		{
			// Inserts the value unquoted, so the caller must pass valid JSON text.
			return json + COMMA + '"' + name + "\": " + value;
		}
		
		String append(String json, String name,  String value)
		{
			return appendNQ(json, name, '"' + jsonEscape(value) + '"');
		}

		String append(String json, String name,  Vector3d vector3d)
		{
			return appendNQ(json, name, DxfFile.toString(vector3d));
		}
		
		String append(String json, String name, double d)
		{
			return appendNQ(json, name, DxfFile.toString(d));
		}
		
		String append(String json, String name, int d)
		{
			return appendNQ(json, name, DxfFile.toString(d));
		}
		
		String append(String json, String name, boolean b)
		{
			return appendNQ(json, name, b ? "true" : "false");
		}
				
		@Override
		public String toString()
		{
			// Uses the nested class's binary name after '$', upper-cased; for Line the output
			// opens with { "entity": "LINE". The object is left open for subclasses to extend, and
			// each final subclass closes it with EOJSON.
			String name = getClass().getName().toUpperCase();
			
			return "{ \"entity\": \"" + name.substring(name.indexOf("$") + 1) + '"';
		}

		protected Entity()
		{
		}
		
		public Entity(DxfFile file, Groups groups)
		{
			// Group 5 holds the handle; entities built with the no-argument constructor keep it
			// null.
			m_Handle = groups.getString(5);
		}
	}
		
	public static class Layer extends Entity
	{
		private String m_Name;
		private boolean m_Frozen;
		private int m_Color;
		private Linetype m_Linetype;
		private boolean m_Visible;

		public Layer(String name, int color, Linetype linetype, boolean frozen, boolean visible)
		{
			m_Name = name;
			m_Color= color;
			m_Frozen = frozen;
			m_Linetype = linetype;
			m_Visible = visible;
		}

		public int getColor()
		{
			return m_Color;
		}
		
		public String getName()
		{
			return m_Name;
		}

		public Linetype getLinetype()
		{
			return m_Linetype;
		}
		
		public boolean isFrozen()
		{
			return m_Frozen;
		}

		public boolean isVisible()
		{
			return m_Visible;
		}
	}

	public static class GraphicalEntity extends Entity
	{
		private Layer m_Layer;
		private Vector3d m_ExtDir;
		private boolean m_InPaperSpace;
		
		public GraphicalEntity(DxfFile file, Groups groups)
		{
			super(file, groups);
			// Group 8 gives the layer name, group 210 the extrusion (defaulting to +Z), and a
			// group-67 value of 1 puts the entity in paper space.
			m_Layer = file.getLayer(groups.getString(8));
			m_ExtDir = groups.getVector3d(210, DEFAULT_EXTDIR);
			m_InPaperSpace = groups.getInteger(67, 0) == 1;
		}

		public GraphicalEntity(Layer layer, Vector3d extDir)
		{
			m_Layer = layer;
			m_ExtDir = extDir;
		}
		
		public Layer getLayer()
		{
			return m_Layer;
		}
		
		public Vector3d getExtDir()
		{
			// A copy is returned, so callers cannot change the stored direction.
			return new Vector3d(m_ExtDir);
		}

		public GraphicalEntity clone(Matrix4d matrix4d)
		{
			// Shallow copy first; subclasses then replace their own vectors. The extrusion is
			// transformed as a direction, so translation is ignored, and it is normalized, so a
			// scale of 2 still gives a unit vector.
			GraphicalEntity entity = (GraphicalEntity) this.clone();
			
			entity.m_ExtDir = matrix4d.transformDirection(m_ExtDir, new Vector3d());
			entity.m_ExtDir.normalize();
			return entity;
		}
		
		@Override
		public String toString()
		{
			String json = super.toString();

			json = append(json, "layer", m_Layer.getName());
			json = append(json, "extdir", m_ExtDir);
			json = append(json, "paperspace", m_InPaperSpace);
			return json;
		}

		public boolean isInPaperSpace()
		{
			return m_InPaperSpace;
		}
	}

	public static final class Line extends GraphicalEntity
	{
		private Vector3d m_StartPoint;
		private Vector3d m_EndPoint;

		public Line(Layer layer, Vector3d extDir, Vector3d ptStart, Vector3d ptEnd)
		{
			super(layer, extDir);
			m_StartPoint = ptStart;
			m_EndPoint = ptEnd;
		}

		public Line(DxfFile file, Groups groups)
		{
			super(file, groups);
			m_StartPoint = groups.getVector3d(10);
			m_EndPoint = groups.getVector3d(11);
		}
		
		@Override
		public GraphicalEntity clone(Matrix4d matrix4d)
		{
			Line line = (Line) super.clone(matrix4d);
			
			// New vectors are created so the clone shares no point with the original.
			line.m_StartPoint = matrix4d.transformPosition(m_StartPoint, new Vector3d());
			line.m_EndPoint = matrix4d.transformPosition(m_EndPoint, new Vector3d());
			return line;
		}
		
		@Override
		public String toString()
		{
			String json = super.toString();
			
			json = append(json, "start", m_StartPoint);
			json = append(json, "end", m_EndPoint);
			return json + EOJSON;
		}

		public Vector3d getStartPoint()
		{
			return m_StartPoint;
		}

		public Vector3d getEndPoint()
		{
			return m_EndPoint;
		}
	}
	
	private static class CircularEntity extends GraphicalEntity
	{
		private Vector3d m_Center;
		private double m_Radius;

		public CircularEntity(DxfFile file, Groups groups)
		{
			super(file, groups);
			m_Center = groups.getVector3d(10);
			m_Radius = groups.getDouble(40);
		}
		
		public CircularEntity(Layer layer, Vector3d extDir, Vector3d center, double radius)
		{
			super(layer, extDir);
			m_Center = new Vector3d(center);
			m_Radius = radius;
		}

		@Override
		public CircularEntity clone(Matrix4d matrix4d)
		{
			CircularEntity circularEntity = (CircularEntity) super.clone(matrix4d);
			
			circularEntity.m_Center = matrix4d.transformPosition(m_Center, new Vector3d());
			// The radius follows the matrix's x scale: radius 5 under a uniform scale of 2 becomes
			// 10.
			circularEntity.m_Radius = m_Radius * getScale(matrix4d);
			return circularEntity;
		}

		public Vector3d getCenter()
		{
			return new Vector3d(m_Center);
		}

		public double getRadius()
		{
			return m_Radius;
		}
		
		@Override
		public String toString()
		{
			String json = super.toString();
			
			json = append(json, "center", m_Center);
			json = append(json, "radius", m_Radius);
			return json;
		}
	}

	public static final class Circle extends CircularEntity
	{
		public Circle(Layer layer, Vector3d extDir, Vector3d center, double radius)
		{
			super(layer, extDir, center, radius);
		}

		public Circle(DxfFile file, Groups groups)
		{
			super(file, groups);
		}

		@Override
		public String toString()
		{
			return super.toString() + EOJSON;
		}
	}

	public static final class Arc extends CircularEntity
	{
		private double m_StartAngle;
		private double m_EndAngle;

		public Arc(DxfFile file, Groups groups)
		{
			super(file, groups);
			m_StartAngle = groups.getDouble(50);
			m_EndAngle = groups.getDouble(51);
		}
		
		public Arc(Layer layer, Vector3d extDir, Vector3d center, double radius, double startAngle, double endAngle)
		{
			super(layer, extDir, center, radius);
			m_StartAngle = startAngle;
			m_EndAngle = endAngle;
		}

		public double getStartAngle()
		{
			return m_StartAngle;
		}

		public double getEndAngle()
		{
			return m_EndAngle;
		}

		@Override
		public String toString()
		{
			String json = super.toString();
			
			json = append(json, "start-angle", m_StartAngle);
			json = append(json, "end-angle", m_EndAngle);
			return json + EOJSON;
		}
	}

	public static final class Ellipse extends GraphicalEntity
	{
		private Vector3d m_Center;
		private Vector3d m_MajorAxis; // Not normalized.
		private double m_Ratio;
		private double m_StartAngle;
		private double m_EndAngle;

		public Ellipse(DxfFile file, Groups groups)
		{
			super(file, groups);
			m_Center = groups.getVector3d(10);
			m_MajorAxis = groups.getVector3d(11);
			m_Ratio = groups.getDouble(40);
			m_StartAngle = groups.getDouble(41, 0.);
			// Missing angles default to 0 and 2π, which describes the whole ellipse.
			m_EndAngle = groups.getDouble(42, 2 * Math.PI);
		}
		
		public Ellipse(Layer layer, Vector3d extDir, Vector3d center,
				Vector3d majorAxis, double ratio, double startAngle,
				double endAngle)
		{
			super(layer, extDir);
			m_Center = new Vector3d(center);
			m_MajorAxis = new Vector3d(majorAxis);
			m_Ratio = ratio;
			m_StartAngle = startAngle;
			m_EndAngle = endAngle;
		}

		public double getStartAngle()
		{
			return m_StartAngle;
		}

		public double getEndAngle()
		{
			return m_EndAngle;
		}

		@Override
		public Ellipse clone(Matrix4d matrix4d)
		{
			Ellipse ellipse = (Ellipse) super.clone(matrix4d);

			ellipse.m_Center = matrix4d.transformPosition(m_Center, new Vector3d());
			// The major axis is transformed as a direction without normalizing, so its length
			// scales along with the matrix.
			ellipse.m_MajorAxis = matrix4d.transformDirection(m_MajorAxis, new Vector3d());
			return ellipse;
		}

		@Override
		public String toString()
		{
			String json = super.toString();
			
			json = append(json, "center", m_Center);
			json = append(json, "major-axis", m_MajorAxis);
			json = append(json, "ratio", m_Ratio);
			json = append(json, "start-angle", m_StartAngle);
			json = append(json, "end-angle", m_EndAngle);
			return json + EOJSON;
		}
	}

	/**
	 * Point of a polyline plus the bulge of the segment that starts there.
	 */
	public static final class Vertex extends Vector3d
	{
		public double m_Bulge;

		public Vertex(Vector3d pt, double bulge)
		{
			super(pt);
			m_Bulge = bulge;
		}

		public Vertex clone(Matrix4d matrix4d)
		{
			// Moves the point through the matrix and keeps the bulge unchanged.
			return new Vertex(matrix4d.transformPosition(this, new Vector3d()), m_Bulge);
		}

		public double getBulge()
		{
			return m_Bulge;
		}
	}

	private static class PolylinearEntity extends GraphicalEntity
	{
		private Vector<Vertex> m_Vertices;
		private boolean m_Closed;

		public PolylinearEntity(DxfFile file, Groups groups, Vector<Vertex> vertices)
		{
			super(file, groups);
			m_Vertices = vertices;
			// Bit 1 of group 70 marks the polyline closed.
			m_Closed = (groups.getInteger(70, 0) & 1) != 0;
		}
		
		public PolylinearEntity(Layer layer, Vector3d extDir, Vector<Vertex> vertices, boolean closed)
		{
			super(layer, extDir);
			m_Vertices = (Vector<Vertex>) vertices.clone();
			m_Closed = closed;
		}
		
		@Override
		public PolylinearEntity clone(Matrix4d matrix4d)
		{
			PolylinearEntity polylinear = (PolylinearEntity) super.clone(matrix4d);

			// The vertex list is copied and each entry replaced by a transformed new Vertex, so
			// the original's vertices stay untouched.
			polylinear.m_Vertices = (Vector<Vertex>) m_Vertices.clone();
			for (int i = 0; i < m_Vertices.size(); i++)
				polylinear.m_Vertices.set(i, m_Vertices.get(i).clone(matrix4d));
			return polylinear;
		}
				
		@Override
		public String toString()
		{
			String json = super.toString();
			String delim = "\t";
			
			json = append(json, "closed", m_Closed);
			// The first vertex gets a tab prefix and the others get COMMA, giving a
			// comma-separated JSON array.
			json += COMMA + "\"vertices\": [\n";
			for(Vertex v : m_Vertices)
			{
				json += delim + "\t" + DxfFile.toString(v);
				delim = COMMA;
			}
			json += "\n\t\t]";
			return json + EOJSON;
		}
	}
	
	public static final class Polyline extends PolylinearEntity
	{
		public Polyline(DxfFile file, Groups groups, Vector<Vertex> vertices)
		{
			super(file, groups, vertices);
		}

		public Polyline(Layer layer, Vector3d extDir, Vector<Vertex> vertices, boolean closed)
		{
			super(layer, extDir, vertices, closed);
		}
	}

	public static final class LWPolyline extends PolylinearEntity
	{
		public LWPolyline(DxfFile file, Groups groups)
		{
			super(file, groups, getVertices(groups));
		}
		
		public LWPolyline(Layer layer, Vector3d extDir, Vector<Vertex> vertices, boolean closed)
		{
			super(layer, extDir, vertices, closed);
		}

		private static Vector<Vertex> getVertices(Groups groups)
		{
			// Group 90 gives the vertex count, and each pass pops the next 10 and 42. The
			// alignment relies on getGroups having inserted a 0 bulge for each vertex written
			// without one. A count of 0 gives an empty list.
			int i = groups.getInteger(90);
			Vector<Vertex> vertices = new Vector<Vertex>();
			
			for(;i-- > 0;)
			{
				Vector3d pt = groups.getVector3d(10);
				double bulge = groups.getDouble(42, 0.);
				
				vertices.add(new Vertex(pt, bulge));
			}
			return vertices;
		}
	}

	public static final class Block extends Entity
	{
		/**
		 * The reference point and the entities inside the block are kept as read, not transformed.
		 */
		public Vector3d m_RefPoint;
		public Vector<GraphicalEntity> m_Drawables = new Vector<GraphicalEntity>();

		public Block(Vector3d refpoint)
		{
			m_RefPoint = refpoint;
		}

		void add(GraphicalEntity drawable)
		{
			m_Drawables.add(drawable);
		}
	}

	public static final class Linetype
	{
		private String m_Name;
		private double []m_Dashes;
		
		public Linetype(String name, double []dashes)
		{
			m_Name = name;
			// The array is copied on the way in and out, so the stored dash lengths cannot be
			// changed through a reference.
			m_Dashes = dashes.clone();
		}
		
		public String getName()
		{
			return m_Name;
		}

		public double [] getDashes()
		{
			return m_Dashes.clone();
		}
	}

	public static final class ViewPort
	{
		public Vector3d m_ModelViewCenter;
		public double m_ModelHeight;
		public Vector3d m_PaperViewCenter;
		public double m_PaperHeight;
		public double m_Rotation; // Angle in radians.
			
		public ViewPort(Vector3d paperCenter, double paperHeight, Vector3d modelViewCenter, double modelHeight, double rotation)
		{
			m_ModelViewCenter = modelViewCenter;
			m_ModelHeight = modelHeight;
			m_PaperViewCenter = paperCenter;
			m_PaperHeight = paperHeight;
			m_Rotation = rotation;
		}
		
		public double getScale()
		{
			// Paper units per model unit: a paper height of 10 over a model height of 100 gives
			// 0.1.
			return m_PaperHeight / m_ModelHeight;
		}

		// ...takes a vertex in the model space and returns one mapped to the paper.
		public Matrix4d getTransform()
		{
			Matrix4d matrix4d = new Matrix4d();

			// The *Local calls premultiply, so the steps apply in the order written: move the
			// model centre to the origin, rotate about Z, scale, then move to the paper centre.
			// Example: model centre (50,50,0), heights 10 and 100, no rotation, paper centre
			// (5,5,0): the point (60,50,0) becomes (10,0,0), then (1,0,0), then (6,5,0).
			matrix4d.translateLocal(-m_ModelViewCenter.x, -m_ModelViewCenter.y, -m_ModelViewCenter.z);
			matrix4d.rotateLocalZ(m_Rotation);
			double scale = m_PaperHeight / m_ModelHeight;
			matrix4d.scaleLocal(scale, scale, scale);
			matrix4d.translateLocal(m_PaperViewCenter.x, m_PaperViewCenter.y, m_PaperViewCenter.z);
			return matrix4d;
		}
	}
 }
