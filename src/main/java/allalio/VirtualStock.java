package allalio;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import java.nio.IntBuffer;
import java.util.Hashtable;
import java.util.Random;

/**
 * Height map stock that is milled by a tool on an OpenCL device.
 *
 */
public class VirtualStock {
	/**
	 * All sizes and origins below are in cells, i.e. mm divided by m_Reso.
	 */
	private double m_Reso;
	private int m_OriginX;
	private int m_OriginY;
	private int m_OriginZ;
	private int m_SizeX;
	private int m_SizeY;
	private int m_SizeZ;
	// currently selected tool
	private ToolCacheEntry m_CurrentTool;
	private CLContext m_Context;
	private CLDevice m_Device;
	private CLCommandQueue m_Queue;
	CLBuffer<IntBuffer> m_StockHeightMapBuffer;
	/**
	 * Kernels are compiled for one stock's dimensions, so this cache is cleared whenever the stock
	 * is recreated.
	 */
	private Hashtable<VirtualTool, ToolCacheEntry> m_ToolCache = new Hashtable<VirtualTool, VirtualStock.ToolCacheEntry>();

	/**
	 * Indices must match the parameter order of the multimill kernel.
	 */
	private static final int KERNEL_ARG_TOOL = 0;
	private static final int KERNEL_ARG_STOCK = 1;
	private static final int KERNEL_ARG_POSITIONS = 2;
	private static final int KERNEL_ARG_POSCOUNT = 3;

	public VirtualStock(int dev) {
		m_Context = CLContext.create();
		CLDevice[] devices = m_Context.getDevices();
		// An out-of-range device index throws IllegalArgumentException; main relies on this to end
		// a pass.
		if (dev < 0 || dev >= devices.length) {
			m_Context.release();
			throw new IllegalArgumentException("no such device");
		}
		m_Device = devices[dev];
		m_Queue = m_Device.createCommandQueue();
	}

	public void createSquereStock(double reso, double originX, double originY, double originZ, double sizeX,
			double sizeY, double sizeZ) {
		m_Reso = reso;
		// mm to cells, truncated: a 100 mm size at 0.1 gives 1000 cells.
		m_OriginX = (int) (originX / reso);
		m_OriginY = (int) (originY / reso);
		m_OriginZ = (int) (originZ / reso);
		m_SizeX = (int) (sizeX / reso);
		m_SizeY = (int) (sizeY / reso);
		m_SizeZ = (int) (sizeZ / reso);

		// the tool kernels are built for the stock dimensions, so they are no longer valid
		m_ToolCache.clear();
		// allocate space for all the cells in the stock
		int[] heights = new int[m_SizeX * m_SizeY];
		// set them full of material
		for (int i = 0; i < heights.length; i++)
			heights[i] = m_SizeZ;
		// clear the border cells
		for (int i = 0; i < m_SizeX; i++) {
			heights[i + m_SizeX * 0] = 0;
			heights[i + m_SizeX * (m_SizeY - 1)] = 0;
		}
		for (int i = 0; i < m_SizeY; i++) {
			heights[0 + i * m_SizeX] = 0;
			heights[(m_SizeX - 1) + i * m_SizeX] = 0;
		}
		// allocate openCl buffer for the stock
		m_StockHeightMapBuffer = m_Context.createIntBuffer(heights.length, CLMemory.Mem.READ_WRITE);

		// initialize the bufer with the content of heights[] and write/push them to buffer
		m_StockHeightMapBuffer.getBuffer().rewind();
		// Rewind before and after the put, so the device write transfers from the start of the
		// buffer.
		m_StockHeightMapBuffer.getBuffer().put(heights);
		m_StockHeightMapBuffer.getBuffer().rewind();
		m_Queue.putWriteBuffer(m_StockHeightMapBuffer, false);
	}

	void resetKernelArgs() {
	}

	static class ToolCacheEntry {
		ToolCacheEntry(CLKernel kernel, int toolSize, CLBuffer<IntBuffer> buffer) {
			m_Kernel = kernel;
			m_ToolSize = toolSize;
			m_ToolHeightMapBuffer = buffer;
		}

		CLKernel m_Kernel;
		int m_ToolSize;
		CLBuffer<IntBuffer> m_ToolHeightMapBuffer;
	};

	/**
	 * Set the current tool. The milling kernel is built with stock specific defines and cached per tool together
	 * with the tool height map buffer.
	 *
	 * @param tool
	 */
	public void setTool(VirtualTool tool) {
		// look up in cache
		// values are ToolCacheEntry(kernel, size, buffer)
		ToolCacheEntry tce = m_ToolCache.get(tool);
		// do not exist?
		if (tce == null) {
			try {
				// build program
				CLProgram program = m_Context.createProgram(this.getClass().getResourceAsStream("multimill_with_limit_check.cl"));
				// Depends on m_Reso, so createSquereStock must run before setTool.
				int toolSize = tool.getSize(m_Reso);
				// The stock geometry is compiled into the kernel as defines, which ties each
				// cached kernel to this stock.
				program.build("-Dstock_origin_x=" + m_OriginX, "-Dstock_origin_y=" + m_OriginY,"-Dstock_origin_z=" + m_OriginZ,
						"-Dstock_size_x=" + m_SizeX, "-Dstock_size_y=" + m_SizeY, "-Dtool_size=" + toolSize);
				// create kernel object interfacing to the multimill function
				CLKernel kernel = program.createCLKernel("multimill");

				// create tool height map buffer
				CLBuffer<IntBuffer> toolHeightMapBuffer = m_Context.createIntBuffer(toolSize * toolSize, CLMemory.Mem.READ_ONLY);

				tce = new ToolCacheEntry(kernel, toolSize, toolHeightMapBuffer);
				m_CurrentTool = tce;
				m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().rewind();
				m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().put(tool.getHeightMap(m_Reso));
				// set & cache other parameters
				m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_TOOL, m_CurrentTool.m_ToolHeightMapBuffer);
				m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_STOCK, m_StockHeightMapBuffer);

				m_ToolCache.put(tool, tce);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		m_CurrentTool = tce;
		if (m_CurrentTool != null) {
			m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().rewind();
			// The tool height map is written to the device again on every selection.
			m_Queue.putWriteBuffer(m_CurrentTool.m_ToolHeightMapBuffer, false);
		}

	}

	/**
	 * Queue a cut along the given path, set as the positions of the tool coordinates, three values per position.
	 *
	 * @param positions
	 * @param offset
	 * @param stride
	 * @param count
	 */
	public void queueCut(int positions[], int offset, int stride, int count) {
		// Cuts are ignored until a tool is set.
		if (m_CurrentTool == null)
			return;
		int toolSize = m_CurrentTool.m_ToolSize;
		CLKernel kernel = m_CurrentTool.m_Kernel;
		long t = System.nanoTime();
		// A fresh device buffer per call, filled with 3 * count ints from index 0 of positions,
		// written at once and released after the kernel is queued (OpenCL frees it once the kernel has run).
		CLBuffer<IntBuffer> buffer = m_Context.createIntBuffer(3 * count, CLMemory.Mem.READ_ONLY);
		buffer.getBuffer().rewind();
		buffer.getBuffer().put(positions, 0, 3 * count);
		buffer.getBuffer().rewind();

		m_Queue.putWriteBuffer(buffer, true);
		kernel.setArg(KERNEL_ARG_POSITIONS, buffer);
		kernel.setArg(KERNEL_ARG_POSCOUNT, count);

		// One work item per tool cell, e.g. 32 x 32 = 1024 items, each covering all count
		// positions.
		m_Queue.put2DRangeKernel(kernel, 0, 0, toolSize, toolSize, 0, 0);
		buffer.release();

	}

	/**
	 * close OpenCl context
	 */
	public void close() {
		m_Context.release();
	}

	public int getSizeX() {
		return m_SizeX;
	}

	public int getSizeY() {
		return m_SizeY;
	}

	public void finalizeCut() {
		// Blocks until every queued write and kernel has finished.
		m_Queue.finish();
	}

	public int[] getHeightMap() {
		m_Queue.finish();
		// Blocking read; the returned array is a copy, so later cuts do not change it.
		m_Queue.putReadBuffer(m_StockHeightMapBuffer, true);
		m_Queue.finish();
		int heights[] = new int[m_SizeX * m_SizeY];
		m_StockHeightMapBuffer.getBuffer().rewind();
		m_StockHeightMapBuffer.getBuffer().get(heights);
		m_StockHeightMapBuffer.getBuffer().rewind();
		m_Queue.putWriteBuffer(m_StockHeightMapBuffer, false);
		if (m_CurrentTool != null) {
			m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().rewind();
			m_Queue.putWriteBuffer(m_CurrentTool.m_ToolHeightMapBuffer, false);
			m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_TOOL, m_CurrentTool.m_ToolHeightMapBuffer);
			m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_STOCK, m_StockHeightMapBuffer);
		}
		return heights;
	}

	// timing test over the OpenCL devices
	public static void main(String... args) {
		while (true) {
			try {
				// Random positions 100..900 cells in X and Y and 20..220 in Z, cut on devices
				// 0..2.
				int testSize = 100000;
				Random rand = new Random();
				int testPositions[] = new int[testSize * 3];
				int j = 0;
				for (int i = 0; i < testSize; i++) {
					testPositions[j++] = (int) (rand.nextDouble() * 800 + 100);
					testPositions[j++] = (int) (rand.nextDouble() * 800 + 100);
					testPositions[j++] = (int) (rand.nextDouble() * 200 + 20);
				}
				for (int dev = 0; dev < 3; dev++) {
					VirtualStock vstock = new VirtualStock(dev);
					System.out.print("dev " + dev + " ");
					VirtualTool vtool = new VirtualTool(32);

					vstock.createSquereStock(0.1, 0, 0, 0, 100, 100, 20);
					vstock.setTool(vtool);
					long t = System.nanoTime();
					vstock.queueCut(testPositions, 0, 3, testPositions.length / 3);
					vstock.finalizeCut();
					long t1 = System.nanoTime();
					System.out.println(t1 - t);
					vstock.close();
				}
			} catch (IllegalArgumentException e) {

			}
		}
	}

	public double getReso() {
		return m_Reso;
	}
}
