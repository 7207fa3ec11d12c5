/*
 * Renders a Figure with this node's transform, culled by a camera-space radius. When the figure is
 * visible, it also draws two textured sprite primitives at fixed model points, which blink on and
 * off with different periods. Rendering and updating are then passed on to the parent node, so
 * this node wraps another scene node.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class ShadowFigure extends SceneNode
{
  private Figure figure = null;  
  private Texture texture = null;  
  private int[] shadowA = null;  
  private int[] spriteA = null;
  private int[] shadowB = null;  
  private int[] spriteB = null;
  private int[] indices = new int[1];
  private Vector3D position = new Vector3D();
  
  private int flickerA = 0;
  private int flickerB = 0;
  private int cullRadius = 0;
  /**
   * One AffineTrans is shared by every instance and rebuilt in each render call, so it holds no
   * state between frames.
   */
  private static AffineTrans scratch; 
  
  public ShadowFigure(Figure f, Texture t, int[] spriteUVs, int radius)
  {
    figure = f;
    texture = t;
    shadowA = new int[3];
    shadowB = new int[3];
    spriteA = new int[8];
    spriteB = new int[8];
    
    // spriteUVs needs at least 8 entries: the first four fill sprite A, the next four fill sprite
    // B. The first two slots are 300 and the third and last are 0.
    spriteA[1] = spriteA[0] = 300;
    spriteA[2] = 0;
    spriteA[3] = spriteUVs[0];
    spriteA[4] = spriteUVs[1];
    spriteA[5] = spriteUVs[2];
    spriteA[6] = spriteUVs[3];
    
    spriteB[1] = spriteB[0] = 300;
    spriteB[2] = 0;
    spriteB[3] = spriteUVs[4];
    spriteB[4] = spriteUVs[5];
    spriteB[5] = spriteUVs[6];
    spriteB[6] = spriteUVs[7];
    spriteA[spriteA.length - 1] = 0;
    spriteB[spriteB.length - 1] = 0;
    
    cullRadius = radius;
    
    if(scratch == null)
    	scratch = new AffineTrans();
    
    scratch.setIdentity();
  }

  public final void render(Camera camera, Graphics3D g3d, Effect3D effect)
  {
    // flickerA runs 3, 2, 1, 0, -1, -2, -3 and resets, so it is positive for 3 of every 7 frames.
    // flickerB resets to 4 and is positive for 4 of 8 frames. The differing periods make the two
    // sprites drift in and out of phase. Both start at 0, so neither is drawn for the first three
    // frames.
    flickerA--;
    flickerB--;
    
    if(flickerA < -3)
      flickerA = 3;
    
    if(flickerB < -3)
      flickerB = 4;
    
    // Fixed points in model space are mapped through the node transform into world space. The
    // single position vector is reused for both points.
    position.set(42, 134, 184);
    position = AffineVectors.transformVector(transform, position, position);
    
    shadowA[0] = position.x;
    shadowA[1] = position.y;
    shadowA[2] = position.z;
    
    position.set(103, 134, 184);
    position = AffineVectors.transformVector(transform, position, position);
    
    shadowB[0] = position.x;
    shadowB[1] = position.y;
    shadowB[2] = position.z;
    
    // scratch is view times model, so its translation column m03, m13, m23 is the node origin in
    // camera space, which is tested against cullRadius.
    scratch.mul(camera.view, transform);
    camera.layout.setAffineTrans(scratch);
    
    if(camera.isInView(scratch.m03, 
        scratch.m13, scratch.m23, cullRadius))
    {
      g3d.renderFigure(figure, 0, 0, camera.layout, effect);
    
      //render shadow if one is to be rendered
      camera.layout.setAffineTrans(camera.view);
      
      if(flickerA > 0)
        g3d.renderPrimitives(texture, 0, 0, camera.layout, effect, 
          83894336, 1, 
          shadowA, indices, spriteA, indices);
      
      if(flickerB > 0)
        g3d.renderPrimitives(texture, 0, 0, camera.layout, effect, 
          83894336, 1, 
          shadowB, indices, spriteB, indices);
    }
    
    // The parent is rendered whether or not this figure passed the view test.
    super.parent.render(camera, g3d, effect);
  }

  public final void update(long time)
  {
    super.parent.update(time);
  }  
}
