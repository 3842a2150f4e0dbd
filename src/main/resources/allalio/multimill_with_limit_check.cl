// Mills a tool height map into a stock height map at a list of tool positions.
// Built with -D stock_origin_x/y/z, stock_size_x/y and tool_size, all in cells.
// One work item per tool cell; each walks all positions and lowers the stock cell under it to the
// tool's height there, kept inside the stock (x/y within its size, height not below its bottom).
// Work items of other tool cells may reach the same stock cell at other positions, hence atomic_min.

#define MAX_TOOL_VALUE (0x7fffffff / 8)

__kernel void multimill(__global const int *tool, __global int *stock, __global const int *positions, int poscount)
{
	int tx = get_global_id(0);
	int ty = get_global_id(1);
	int t = tool[tx + ty * tool_size];
	// outside the tool's footprint: cuts nothing
	if (t >= MAX_TOOL_VALUE)
		return;
	// offset of this tool cell from the tool axis, moved into stock cells
	int ox = tx - tool_size / 2 - stock_origin_x;
	int oy = ty - tool_size / 2 - stock_origin_y;
	int oz = t - stock_origin_z;
	for (int i = 0; i < poscount; i++) {
		int x = positions[3 * i] + ox;
		int y = positions[3 * i + 1] + oy;
		if (x < 0 || y < 0 || x >= stock_size_x || y >= stock_size_y)
			continue;
		int z = max(positions[3 * i + 2] + oz, 0);
		__global int *cell = stock + x + y * stock_size_x;
		if (z < *cell)
			atomic_min(cell, z);
	}
}
