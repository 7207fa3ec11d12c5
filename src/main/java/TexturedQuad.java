import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Renders a strip of four textured quads whose texture coordinates scroll
 * over time.
 */
public final class TexturedQuad extends SceneNode
{
	/** Quad vertex positions: four quads of 4 vertices each. */
	private static final int[] vertices =
	{
			439, 300, -465,
			439, 300, -233,
			439, 0, -233,
			439, 0, -465,
			439, 300, -233,
			439, 300, 0,
			439, 0, 0,
			439, 0, -233,
			439, 300, 0,
			439, 300, 233,
			439, 0, 233,
			439, 0, 0,
			439, 300, 233,
			439, 300, 465,
			439, 0, 465,
			439, 0, 233,
	};
	
	/** Texture coordinates: 4 quads x 4 vertices x 2 coords = 32 values. */
	private static int[] texCoords =
	{
			129, 1, 191, 1, 191, 63, 129, 63,
			129, 1, 191, 1, 191, 63, 129, 63,
			129, 1, 191, 1, 191, 63, 129, 63,
			129, 1, 191, 1, 191, 63, 129, 63,
	};
	
	/** Placeholder normal and color array. */
	private static final int[] indices =
	{
			0,
	};
	
	private Texture texture;
	
	/** Current animation frame offset in texture coordinates. */
	private static int frame = 0;
	
	/** Shared transform for view concatenation. */
	private static AffineTrans scratch;
	
	private int cullRadius;
	
	
	/**
	 * Creates a textured quad with the specified texture.
	 */
	public TexturedQuad(Texture texture, int cullRadius)
	{
		this.texture = texture;
		this.cullRadius = cullRadius;
		
		// The scratch transform is shared by all instances and reset by each new one. render
		// overwrites it before use.
		if(TexturedQuad.scratch == null)
		{
			TexturedQuad.scratch = new AffineTrans();
		}
		
		TexturedQuad.scratch.setIdentity();
	}
	
	
	/**
	 * Renders the textured quad.
	 */
	public final void render(Camera camera, Graphics3D graphics3D, Effect3D effect3D)
	{
		TexturedQuad.scratch.mul(camera.view, this.transform);
		camera.layout.setAffineTrans(TexturedQuad.scratch);
		
		if(camera.isInView(TexturedQuad.scratch.m03, TexturedQuad.scratch.m13, TexturedQuad.scratch.m23, this.cullRadius))
		{
			graphics3D.renderPrimitives(this.texture, 0, 0, camera.layout, effect3D, 67121216, 4, TexturedQuad.vertices, TexturedQuad.indices, TexturedQuad.texCoords, TexturedQuad.indices);
		}
		
		// Rendering continues along the parent chain, so parent must be set.
		super.parent.render(camera, graphics3D, effect3D);
	}
	
	
	/**
	 * Advances the animation frame by 4 texture coordinate units, wrapping at 32.
	 */
	public static final void advanceFrame()
	{
		// frame cycles 0, 4, ..., 28 and then wraps.
		TexturedQuad.frame += 4;
		
		if(TexturedQuad.frame >= 32)
		{
			TexturedQuad.frame = 0;
		}
		
		// texCoords is static, so every instance scrolls together. Entries 0, 6, 8, 14... are the
		// U of each quad's first and last vertex, and entries 2, 4, 10, 12... are the U of the
		// other two, 32 texels apart. Frame 8 gives 136 and 168. V values are untouched.
		TexturedQuad.texCoords[30] = TexturedQuad.texCoords[24] = TexturedQuad.texCoords[22] = TexturedQuad.texCoords[16] = TexturedQuad.texCoords[14] = TexturedQuad.texCoords[8] = TexturedQuad.texCoords[6] = TexturedQuad.texCoords[0] = 128 + TexturedQuad.frame;
		TexturedQuad.texCoords[28] = TexturedQuad.texCoords[26] = TexturedQuad.texCoords[20] = TexturedQuad.texCoords[18] = TexturedQuad.texCoords[12] = TexturedQuad.texCoords[10] = TexturedQuad.texCoords[4] = TexturedQuad.texCoords[2] = 32 + 128 + TexturedQuad.frame;
	}
	
	
	/**
	 * Delegates update to the parent node.
	 */
	public final void update(long time)
	{
		super.parent.update(time);
	}
}
