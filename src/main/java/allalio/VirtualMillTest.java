/*
 * Loads a tool path from a file, mills it into an OpenCL stock with a 64-cell tool, prints timing,
 * then saves and shows the height map.
 */
package allalio;

import java.io.IOException;

/**
 * A class to do experiments
 *
 */
public class VirtualMillTest {
    public static void main(String[] args) throws IOException {
        new VirtualMillTest().run();
    }

    private void run() {
        int cutPath[] = AuxStuff.loadPath("cutpath.txt");
        int toolSize = 64;

        VirtualStock vstock = new VirtualStock(0);
        VirtualTool vtool = new VirtualTool(toolSize);

        // At resolution 1 each unit is one cell; the stock reaches one tool size past a 1600 by
        // 600 area, e.g. X spans -64 to 1664.
        vstock.createSquereStock(1, -toolSize, -toolSize, -100, 1600 + 2 * toolSize, 600 + 2 * toolSize, 100);
        vstock.setTool(vtool);
        long t = System.nanoTime();
        vstock.queueCut(cutPath, 0, 3, cutPath.length / 3);
        vstock.finalizeCut();
        long t1 = System.nanoTime();
        long cells = (long) (cutPath.length / 3) * toolSize * toolSize;
        long time = t1 - t;
        // Integer division truncates seconds to one decimal, e.g. 1234567890 ns gives 12 / 10.0 =
        // 1.2 s.
        System.out.printf("processed %dM cells in %f s, time per cell %f ns \n", cells / 1000000, time / 100000000 / 10.0,
                time * 10.0 / cells / 10.0);
        AuxStuff.saveHeightmapToFile(vstock.getHeightMap(), "debug.raw");
        AuxStuff.showHeightmapAs3D(vstock.getHeightMap(), vstock.getSizeX(), vstock.getSizeY());
        System.out.println("done!");
    }
}
