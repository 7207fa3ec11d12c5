/*
 * Drives a soft-body box along waypoint paths read from a TileMap, one tile at a time. startMove
 * places the body on its start tile and fetches that tile's path. steer is then called repeatedly:
 * it pushes the body toward the current waypoint and advances through the waypoints. At the end of
 * a path it steps into the neighbouring tile named by the path's first entry and fetches that
 * tile's path. The body is only simulated while steer finds the walker within two tiles of the
 * target cell it is given.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Controls character movement along a predetermined grid path. Uses a SoftBox
 * physics body to move smoothly between tile positions.
 */
public final class GridWalker
{
    /** Physics body used for movement. */
    private SoftBox          body;
    /** Scene node that follows the physics body. */
    private SceneNode        target;
    /** Tile map providing direction data. */
    private TileMap          map;
    /** Current movement path: exit direction followed by waypoint coordinates. */
    private int[]            path;
    /** Current index within the movement path. */
    private int              pathIndex;
    /** Origin X position (grid * 4096). */
    private int              originX;
    /** Origin Z position (grid * 4096). */
    private int              originZ;
    /** Current grid X coordinate. */
    private int              gridX;
    /** Current grid Z coordinate. */
    private int              gridZ;
    /** Transform matrix for positioning (rotation + translation). */
    private AffineTrans      pose;

    
    /**
     * Creates a grid walker with the specified collision bounds.
     */
    public GridWalker(float width, float height, float depth, float x, float y, float z, SceneNode target, TileMap map)
    {
        this.target = target;
        this.map = map;
        this.body = new SoftBox(width, height, depth, x, y, z, 0.2f);
        
        // Waypoints start at index 1 because index 0 holds the exit direction; each waypoint takes
        // three entries, x, y and z, relative to the tile origin.
        this.pathIndex = 1;
        this.path = null;
        
        this.originZ = this.originX = this.gridZ = this.gridX = 0;
        
        this.pose = new AffineTrans();
    }

    
    /**
     * Adds this walker's physics body to the world.
     */
    public final void applyPhysics(ParticleWorld world)
    {
        this.body.addTo(world);
    }

    
    /**
     * Starts moving along the path in the specified direction.
     */
    public final void startMove(int startX, int startZ, short direction)
    {
        // A null path leaves the rest of the walker state unchanged, and steer then skips all
        // movement.
        this.path = this.map.getTileData(startX, startZ, direction);
        
        if(this.path != null)
        {
            this.pathIndex = 1;
            this.gridX = startX;
            this.gridZ = startZ;
            this.map.setTileEnabled(startX, startZ, true);
            // Tiles are 4096 units apart, so tile 3 has origin 12288; this line also writes
            // originX, which the next line overwrites with the X origin.
            this.originZ = this.originX = startZ << 12;
            this.originX = startX << 12;
            this.pose.setIdentity();
            
            
            // Micro3D angles use 4096 per full turn, so 1024 is a quarter turn; direction 3 and
            // any unlisted value keep the identity rotation.
            switch(direction)
            {
                case 0:
                    this.pose.rotationY(-1024);
                    break;
                    
                case 1:
                    this.pose.rotationY(2048);
                    break;
                    
                case 2:
                    this.pose.rotationY(1024);
                    break;
                    
                case 3:
                default:
                    break;
            }
            
            // The shift binds after the addition, so the body starts at the midpoint of the first
            // two waypoints, raised by 50 in Y. For example, x entries 0 and 2048 give 1024 plus
            // originX.
            this.pose.m03 = (this.path[1] + this.path[4] >> 1) + this.originX;
            this.pose.m13 = (this.path[2] + this.path[5] >> 1) + 50;
            this.pose.m23 = (this.path[3] + this.path[6] >> 1) + this.originZ;
            
            this.body.applyTransform(this.pose);
            
            this.target.setTransformFrom(this.body.fillTransform(this.target.transform));
        }
    }
    
    
    public final Vector3D getHalfExtents()
    {
        return this.body.getHalfExtents();
    }
    

    public final void steer(int targetX, int targetZ)
    {
        // Being within two tiles on both axes lets the body simulate: gridX 5 with targetX 7
        // qualifies, targetX 8 does not. The world step skips bodies that are not ready.
        if(Math.abs(this.gridX - targetX) <= 2 && Math.abs(this.gridZ - targetZ) <= 2)
        {
            this.body.particles.ready = true;
            
        }
        else
        {
            this.body.particles.ready = false;
        }
        
        if(this.path != null && this.body.particles.ready)
        {
            this.target.setTransformFrom(this.body.fillTransform(this.target.transform));
            
            // Push toward the current waypoint with a fixed strength of 20
            float dx = this.path[this.pathIndex] - this.body.particles.vertices[4] + this.originX;
            float dy = this.path[this.pathIndex + 1] - this.body.particles.vertices[5];
            float dz = this.path[this.pathIndex + 2] - this.body.particles.vertices[6] + this.originZ;
            float scale = 20.0f / (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
            float pushX = dx * scale;
            float pushY = dy * scale;
            float pushZ = dz * scale;
            
            // Only particles 2 and 3 are pushed, and only while grounded; moving the position
            // without the previous position adds velocity in the next Verlet step.
            if(this.body.particles.grounded[2])
            {
                this.body.particles.vertices[24] += pushX;
                this.body.particles.vertices[25] += pushY;
                this.body.particles.vertices[26] += pushZ;
            }
            
            if(this.body.particles.grounded[3])
            {
                this.body.particles.vertices[34] += pushX;
                this.body.particles.vertices[35] += pushY;
                this.body.particles.vertices[36] += pushZ;
            }
            
            // Arrival ignores Y: being within 1000 units of the waypoint in X and Z moves on three
            // entries, at most one waypoint per call.
            if(Math.abs((int)this.body.particles.vertices[4] - this.path[this.pathIndex] - this.originX) < 1000 && Math.abs((int)this.body.particles.vertices[6] - this.path[this.pathIndex + 2] - this.originZ) < 1000)
            {
                this.pathIndex += 3;
            }
            
            if(this.pathIndex >= this.path.length)
            {
                // The old tile is released and the new one marked before the new path is fetched
                // with the same exit direction; a path[0] outside 0 to 3 leaves the grid cell
                // unchanged.
                this.map.setTileEnabled(this.gridX, this.gridZ, false);
                
                switch(this.path[0])
                {
                    case 0:
                        --this.gridX;
                        break;
                        
                    case 1:
                        --this.gridZ;
                        break;
                        
                    case 2:
                        ++this.gridX;
                        break;
                        
                    case 3:
                        ++this.gridZ;
                        break;
                }

                this.map.setTileEnabled(this.gridX, this.gridZ, true);
                this.originZ = this.originX = this.gridZ << 12;
                this.originX = this.gridX << 12;
                // If the new tile has no path for that direction, path becomes null and steering
                // stops.
                this.path = this.map.getTileData(this.gridX, this.gridZ, (short)this.path[0]);
                this.pathIndex = 1;
            }
        }
    }
}
