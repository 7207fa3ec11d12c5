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
  private int[] vertices = null;
  private int[] shadowB = null;  
  private int[] verticesB = null;
  private int[] indices = new int[1];
  private Vector3D position = new Vector3D();
  
  private int flickerA = 0;
  private int flickerB = 0;
  private int distance = 0;
  private static AffineTrans transform3; 
  
  public ShadowFigure(Figure f, Texture t, int[] leftLegPos, int dist)
  {
    figure = f;
    texture = t;
    shadowA = new int[3];
    shadowB = new int[3];
    vertices = new int[8];
    verticesB = new int[8];
    
    vertices[1] = vertices[0] = 300;
    vertices[2] = 0;
    vertices[3] = leftLegPos[0];
    vertices[4] = leftLegPos[1];
    vertices[5] = leftLegPos[2];
    vertices[6] = leftLegPos[3];
    
    verticesB[1] = verticesB[0] = 300;
    verticesB[2] = 0;
    verticesB[3] = leftLegPos[4];
    verticesB[4] = leftLegPos[5];
    verticesB[5] = leftLegPos[6];
    verticesB[6] = leftLegPos[7];
    vertices[vertices.length - 1] = 0;
    verticesB[verticesB.length - 1] = 0;
    
    distance = dist;
    
    if(transform3 == null)
    	transform3 = new AffineTrans();
    
    transform3.setIdentity();
  }

  public final void render(Camera camera, Graphics3D g3d, Effect3D effect)
  {
    flickerA--;
    flickerB--;
    
    if(flickerA < -3)
      flickerA = 3;
    
    if(flickerB < -3)
      flickerB = 4;
    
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
    
    transform3.mul(camera.view, transform);
    camera.layout.setAffineTrans(transform3);
    
    if(camera.isInView(transform3.m03, 
        transform3.m13, transform3.m23, distance))
    {
      g3d.renderFigure(figure, 0, 0, camera.layout, effect);
    
      //render shadow if one is to be rendered
      camera.layout.setAffineTrans(camera.view);
      
      if(flickerA > 0)
        g3d.renderPrimitives(texture, 0, 0, camera.layout, effect, 
          83894336, 1, 
          shadowA, indices, vertices, indices);
      
      if(flickerB > 0)
        g3d.renderPrimitives(texture, 0, 0, camera.layout, effect, 
          83894336, 1, 
          shadowB, indices, verticesB, indices);
    }
    
    super.parent.render(camera, g3d, effect);
  }

  public final void update(long time)
  {
    super.parent.update(time);
  }  
}
