/*
 * Buckets items by the grid cell of a vertex so items stored near a position can be found without
 * scanning all of them. put and remove use the cell that contains the vertex; get returns the
 * union of that cell and its 26 neighbours. Results are candidates within about one cell, not
 * exact matches, and an item stored in several cells can appear more than once. Cell coordinates
 * are folded into one int key, so distinct cells can share a bucket.
 */
package ellelio;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class SpatialLookup<T> {

    private float m_GridSize=1;
    private LinkedHashMap<Integer, List<T>> m_Hashmap = new LinkedHashMap<>();

    /**
     * When false, m_Debug stays null and the logging and debugDump do nothing; when true, the
     * casts to Path require T to be Path.
     */
    private static boolean DEBUG=false;
    private LinkedList<Object[]> m_Debug;

    public SpatialLookup(float gridSize) {
        m_GridSize=gridSize;
        if (DEBUG)
            m_Debug = new LinkedList<>();
    }

    /**
     * Casting truncates toward zero, so cell 0 spans from minus to plus gridSize on each axis,
     * twice as wide as the other cells. Example: grid 1, x 0.7 and x -0.7 both map to 0.
     */
    private Vector3i toVector3i(Vector3d pos) {
        return new Vector3i((int) (pos.x/m_GridSize), (int) (pos.y/m_GridSize), (int) (pos.z/m_GridSize));
    }

    private int toInt(Vector3i vertex) {
        return toInt(vertex.x, vertex.y, vertex.z);
    }

    /**
     * x fills the low bits, y is shifted by 10 and z by 20, combined with XOR; values beyond 1023
     * or negative ones spill into the other fields, so different cells can share a key.
     */
    private int toInt(int x, int y, int z) {
        return x ^ (y<<10) ^ (z<<20);
    }

    public void put(Path.Vertex vertex, T storeable) {

        if (DEBUG)System.out.println("CACHE ADD vertex "+((int)vertex.x)+" "+((Path) storeable).m_Handle);
        int hash = toInt(toVector3i(vertex));
        List<T> items = m_Hashmap.get(hash);
        if (items==null) {
            items = new LinkedList<>();
            m_Hashmap.put(hash, items);
        }
        // Duplicates within one cell are skipped (equals-based), but the same item can sit in
        // several cells under different vertices.
        if (!items.contains(storeable))
            items.add(storeable);

        if (DEBUG) m_Debug.add(new Object[] {vertex,storeable});
    }

    // collects the entries of the grid cell of the vertex and all 26 neighbouring cells
    public List<T> get(Path.Vertex vertex) {
        Vector3i v3 = toVector3i(vertex);
        List<T> result= new LinkedList<>();
        for (int x=-1;x<2;x++)
            for (int y=-1;y<2;y++)
                for (int z=-1;z<2;z++)
                {
                    List<T> list = m_Hashmap.get(toInt(v3.x+x,v3.y+y,v3.z+z));
                    if (list!=null)
                        result.addAll(list);
                }
        return result;
    }

    /**
     * Removes p from the vertex's cell and drops the cell once empty; the vertex must still map to
     * the cell it was put under, so its position must not change in between.
     */
    public void remove(Path.Vertex vertex, T p) {
        if (DEBUG){
            System.out.println("CACHE REMOVE vertex "+vertex.getHandle()+" "+((Path) p).getDebugStr());

            Object[] found = null;
            for (Object[] mm:m_Debug)
                if (mm[0]==vertex || mm[1]==p)
                    found = mm;
            if (found==null)
                System.out.println("CACHE NO SUCH vertex "+vertex.getHandle()+" "+((Path) p).getDebugStr());
            else
                m_Debug.remove(found);
        }
        int hash = toInt(toVector3i(vertex));
        List<T> items = m_Hashmap.get(hash);
        if (items!=null && items.contains(p)) {
            items.remove(p);
            if (items.isEmpty())
                m_Hashmap.remove(hash);
        }
        else {
            System.out.println("NOT REMOVED!!!!");
        }
    }

    public void debugDump() {
        if (DEBUG) {
            for (Object[] mm:m_Debug) {
                Path.Vertex m = (Path.Vertex) mm[0];
                Path store = (Path) mm[1];
                System.out.println("CACHE ENTRY vertex "+m.getHandle()+" "+store.getDebugStr());
            }
        }
    }

}
