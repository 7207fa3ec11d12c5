import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Texture;

/** Traffic: GridWalker cars driving the road grid of the course (TileMap, MeshData), as StageLoader sets them going. */
public class GridWalkerTest {
	private static final TileMap COURSE = CourseLoader.buildCourse(new Texture[] { null, null });

	private final SceneNode car = new NoOpActor();
	private ParticleWorld world;

	private GridWalker start(TileMap map, int x, int z, int direction) {
		world = new ParticleWorld();
		world.tileMap = map;
		GridWalker walker = new GridWalker(144.502f, 120.435f, 387.789f, 0, 0, 0, car, map);
		walker.applyPhysics(world);
		world.resetParticles();
		walker.startMove(x, z, (short) direction);
		return walker;
	}

	private void tick(GridWalker walker) {
		walker.steer(car.getX() + 2048 >> 12, car.getZ() + 2048 >> 12); // the player is near: the car drives
		world.step(50L);
	}

	private int cell() {
		return (car.getX() + 2048 >> 12) + (car.getZ() + 2048 >> 12) * 16;
	}

	@Test
	public void trafficKeepsToTheRoadAndChoosesAtJunctions() {
		// on the x road at (6,3), heading +x into the crossing at (7,3): on to (8,3), left to (7,2) or right to (7,4)
		Set<Integer> exits = new HashSet<Integer>();
		for (int run = 0; run < 12; run++) {
			GridWalker walker = start(COURSE, 6, 3, 2);
			assertTrue("the car starts facing +x", car.transform.m02 > 4000);
			int t = 0;
			while (cell() == 6 + 3 * 16 || cell() == 7 + 3 * 16) {
				tick(walker);
				assertNotEquals("off the road", 18, CourseLoader.cellTypes[cell()]);
				assertTrue("stuck in the crossing", ++t < 400);
			}
			exits.add(cell());
		}
		assertTrue(exits.toString(), exits.size() >= 2);
		exits.removeAll(Arrays.asList(8 + 3 * 16, 7 + 2 * 16, 7 + 4 * 16));
		assertEquals("only the crossing's own exits", 0, exits.size());
	}

	@Test
	public void aTileWithoutRoadAheadStopsTheCar() {
		// a 16x16 grid: road heading -x only at (2,1) and (3,1); every other tile has no path at all
		int[] types = new int[256];
		types[2 + 16] = types[3 + 16] = 1;
		MeshData none = new MeshData(null, null, null, null);
		MeshData west = new MeshData(new int[][] { { 0, -1024, 0, 0, -2048, 0, 0 } }, null, null, null);
		Constraint[] floor = { new ConfineBox(-2048f, 2048f, -2048f, 2048f, 0f) };
		TileMap map = new TileMap(new SceneNode[256], new SceneNode[256], types, new Constraint[][] { floor, floor },
				new MeshData[] { none, west }, 16, 16, 1);

		GridWalker walker = start(map, 3, 1, 0);
		assertTrue("the car starts facing -x", car.transform.m02 < -4000);
		for (int t = 0; t < 300; t++) {
			tick(walker);
		}
		int x = car.getX();
		assertTrue("it drove to the end of the road", x < 2 * 4096);
		for (int t = 0; t < 50; t++) {
			tick(walker);
		}
		assertEquals("and stopped there", x, car.getX());
	}
}
