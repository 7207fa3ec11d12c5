import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Manages a tile-based map with culling and constraint generation. Tiles are
 * organized in a grid and categorized by tile type which determines available
 * movement directions and physics constraints. Only tiles within the camera's
 * view radius are rendered.
 */
public final class TileMap
{
    /** Floor scene nodes indexed by [col + row * cols]. */
    private SceneNode[] floorTiles;
    /** Scenery object nodes indexed by [col + row * cols]. */
    private SceneNode[] objectTiles;
    /** Tile type indices indexed by [col + row * cols]. */
    private int[] tileTypes;
    /** Constraint arrays per tile type for physics interaction. */
    private Constraint[][] tileConstraints;
    /** Mesh data per tile type for direction data lookup. */
    private MeshData[] tileMeshes;
    /** Number of columns in the grid. */
    private int cols;
    /** Number of rows in the grid. */
    private int rows;
    /** Radius in tiles around camera position to render. */
    private int viewRadius;
    /** Cached camera position for view culling. */
    private Vector3D viewPos;
    /** Minimum column for constraint iteration region. */
    private int minCol;
    /** Minimum row for constraint iteration region. */
    private int minRow;
    /** Maximum column for constraint iteration region. */
    private int maxCol;
    /** Maximum row for constraint iteration region. */
    private int maxRow;
    /** Current column during constraint iteration. */
    private int curCol;
    /** Current row during constraint iteration. */
    private int curRow;
    /** Per-tile enabled flags for collision detection. */
    public boolean[] tileEnabled;
    
    
    /**
     * Creates a tile map with the specified grid dimensions. Tiles are placed
     * at 4096-unit intervals (12 fixed-point bits).
     */
    public TileMap(SceneNode[] floorTiles, SceneNode[] objectTiles, int[] tileTypes, Constraint[][] tileConstraints, MeshData[] tileMeshes, int cols, int rows, int viewRadius)
    {
        this.floorTiles = floorTiles;
        this.objectTiles = objectTiles;
        this.tileTypes = tileTypes;
        this.tileConstraints = tileConstraints;
        this.curRow = 0;
        this.curCol = 0;
        this.maxRow = 0;
        this.maxCol = 0;
        this.minRow = 0;
        this.minCol = 0;
        this.tileMeshes = tileMeshes;
        this.cols = cols;
        this.rows = rows;
        this.viewRadius = viewRadius;
        
        for(int col = 0; col < cols; ++col)
        {
            for(int row = 0; row < rows; ++row)
            {
                if(floorTiles[col + row * cols] != null)
                {
                    // Tile (col, row) sits at (col << 12, 0, row << 12), 4096 units apart. The
                    // arrays index col + row * cols.
                    floorTiles[col + row * cols].setTranslation(col << 12, 0, row << 12);
                }
            }
        }
        
        for(int col = 0; col < cols; ++col)
        {
            for(int row = 0; row < rows; ++row)
            {
                if(objectTiles[col + row * cols] != null)
                {
                    objectTiles[col + row * cols].setTranslation(col << 12, 0, row << 12);
                }
            }
        }
        
        // Every tile starts enabled.
        this.tileEnabled = new boolean[cols * rows];
        
        for(int i = 0; i < this.tileEnabled.length; ++i)
        {
            this.tileEnabled[i] = true;
        }
        
        this.viewPos = new Vector3D();
    }
    
    
    /**
     * Renders the floor and wall tiles within the view radius around the
     * camera position.
     */
    public final void render(Camera camera, Graphics3D graphics3D, Effect3D effect3D)
    {
        this.viewPos = camera.getPosition(this.viewPos);
        
        // Adding 2048 before the shift rounds to the nearest tile: x 6000 gives column 1 and 6200
        // gives column 2. Negative positions floor below zero and are dropped by the bounds check.
        int startCol = (this.viewPos.x + 2048 >> 12) - this.viewRadius;
        int startRow = (this.viewPos.z + 2048 >> 12) - this.viewRadius;
        
        // Covers a square of 2 * viewRadius + 1 tiles per side.
        for(int col = startCol; col <= startCol + 2 * this.viewRadius; ++col)
        {
            for(int row = startRow; row <= startRow + 2 * this.viewRadius; ++row)
            {
                if(col >= 0 && col < this.cols && row >= 0 && row < this.rows)
                {
                    if(this.floorTiles[col + row * this.cols] != null)
                    {
                        this.floorTiles[col + row * this.cols].render(camera, graphics3D, effect3D);
                    }
                    
                    if(this.objectTiles[col + row * this.cols] != null)
                    {
                        this.objectTiles[col + row * this.cols].render(camera, graphics3D, effect3D);
                    }
                }
            }
        }
    }
    
    
    /**
     * Gets direction data for a tile at the specified position and direction.
     */
    public final int[] getTileData(int col, int row, short direction)
    {
        // Coordinates are not checked and must lie inside the grid. The returned path may be null.
        return this.tileMeshes[this.tileTypes[col + row * this.cols]].getPath(direction);
    }
    
    
    public final void setTileEnabled(int col, int row, boolean enabled)
    {
        this.tileEnabled[col + row * this.cols] = enabled;
    }
    
    
    /**
     * Sets the region of tiles to iterate for constraint generation.
     * Defines a rectangular area around the specified position.
     */
    public final void setRegion(int x, int z, int radius)
    {
        this.minCol = x - radius + 2048 >> 12;
        this.minRow = z - radius + 2048 >> 12;
        this.maxCol = x + radius + 2048 >> 12;
        this.maxRow = z + radius + 2048 >> 12;
        // Clamping keeps min at or below max, so iteration always visits at least one tile.
        // Example: x 2000 with radius 500 covers columns 0 and 1.
        this.minCol = Math.max(Math.min(this.minCol, this.cols - 1), 0);
        this.minRow = Math.max(Math.min(this.minRow, this.rows - 1), 0);
        this.maxCol = Math.max(Math.min(this.maxCol, this.cols - 1), 0);
        this.maxRow = Math.max(Math.min(this.maxRow, this.rows - 1), 0);
        this.curCol = this.minCol;
        this.curRow = this.minRow;
    }
    
    
    /**
     * Returns the constraints for the next tile in the region iteration.
     * Each constraint is translated to the tile's world position.
     */
    public final Constraint[] nextConstraints()
    {
        // Constraint arrays are shared by all tiles of a type, and translate mutates them. The
        // result is only valid until the next call.
        Constraint[] constraints = this.tileConstraints[this.tileTypes[this.curCol + this.curRow * this.cols]];
        
        for(int i = 0; i < constraints.length; ++i)
        {
            constraints[i].translate(this.curCol << 12, this.curRow << 12);
        }
        
        // Walks row by row. After the last tile, curCol is maxCol + 1 on maxRow, which isDone
        // reports.
        if(this.curCol == this.maxCol && this.curRow < this.maxRow)
        {
            this.curCol = this.minCol;
            this.curRow++;
        }
        else
        {
            this.curCol++;
        }
        
        return constraints;
    }
    
    
    public final boolean isDone()
    {
        if(this.curCol > this.maxCol && this.curRow >= this.maxRow)
        {
            return true;
        }
        
        return false;
    }
}
