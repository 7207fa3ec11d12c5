import java.util.Random;

/**
 * Driving paths over one road tile type, grouped by the direction a car
 * travels as it enters the tile (0 -x, 1 -z, 2 +x, 3 +z). Each entry is
 * {exitDir, x1, y1, z1, x2, y2, z2}, offsets within the 4096 tile; a
 * junction holds several entries and a car takes one of them at random.
 */
public final class MeshData
{
    /** Chooses among the entries of a junction. */
    private static final Random choice = new Random();
    /** Entry groups indexed by direction of travel; null where no road leads. */
    private int[][][] groups;


    public MeshData(int[][] minusX, int[][] minusZ, int[][] plusX, int[][] plusZ)
    {
        this.groups = new int[][][] { minusX, minusZ, plusX, plusZ };
    }


    /**
     * Returns one path for a car entering the tile in the given direction,
     * or null where the tile has no road that way.
     */
    public final int[] getPath(short direction)
    {
        int[][] group = this.groups[direction];

        if(group == null)
        {
            return null;
        }

        return group[choice.nextInt(group.length)];
    }
}
