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
	/**
	 * Both textures are null, because these tests only read the road grid and never draw.
	 */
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
		// Tiles are 4096 units apart and centred on multiples of 4096, so adding 2048 before the
		// shift rounds to the nearest tile. For example, 6·4096 + 2047 gives tile 6.
		walker.steer(car.getX() + 2048 >> 12, car.getZ() + 2048 >> 12); // the player is near: the car drives
		world.step(50L);
	}

	private int cell() {
		// Cell index is x + z·16, row by row across the 16-wide course.
		return (car.getX() + 2048 >> 12) + (car.getZ() + 2048 >> 12) * 16;
	}

	@Test
	public void trafficKeepsToTheRoadAndChoosesAtJunctions() {
		// on the x road at (6,3), heading +x into the crossing at (7,3): on to (8,3), left to (7,2) or right to (7,4)
		Set<Integer> exits = new HashSet<Integer>();
		// A car chooses among a crossing's exits, so twelve runs are needed to see at least two
		// different exits.
		for (int run = 0; run < 12; run++) {
			GridWalker walker = start(COURSE, 6, 3, 2);
			assertTrue("the car starts facing +x", car.transform.m02 > 4000);
			int t = 0;
			while (cell() == 6 + 3 * 16 || cell() == 7 + 3 * 16) {
				tick(walker);
				assertNotEquals("off the road", 18, CourseLoader.cellTypes[cell()]);
				// 400 ticks of 50 ms each is 20 s of driving before the car counts as stuck.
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
		// Index x + z·16 gives (2,1) → 18 and (3,1) → 19. Type 1 selects the second MeshData,
		// west.
		types[2 + 16] = types[3 + 16] = 1;
		MeshData none = new MeshData(null, null, null, null);
		// The first value matches the heading given to startMove (0, facing -x). After it come
		// points of three values, whose first two are read as an x offset from the tile centre and
		// a height.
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
		// Below 2·4096 means the car passed the centre of tile 2, whose -x edge at 6144 ends the
		// road.
		assertTrue("it drove to the end of the road", x < 2 * 4096);
		for (int t = 0; t < 50; t++) {
			tick(walker);
		}
		// Fifty more ticks leave x unchanged, so the car holds still and does not creep off the
		// road.
		assertEquals("and stopped there", x, car.getX());
	}

	@Test
	public void aMapOfOtherWidthThanDepthKeepsItsTilesInPlace() {
		// 3 tiles wide, 6 deep: road heading +z down column 1 from row 1 to row 4
		int[] types = new int[18];
		// With a width of 3, index x + z·3 gives (1,1) → 4, (1,2) → 7, (1,3) → 10 and (1,4) → 13.
		// A map that used the depth as its row stride would put these tiles elsewhere.
		types[1 + 3] = types[1 + 6] = types[1 + 9] = types[1 + 12] = 1;
		MeshData south = new MeshData(null, null, null, new int[][] { { 3, 0, 0, 1024, 0, 0, 2048 } });
		Constraint[] floor = { new ConfineBox(-2048f, 2048f, -2048f, 2048f, 0f) };
		TileMap map = new TileMap(new SceneNode[18], new SceneNode[18], types, new Constraint[][] { floor, floor },
				new MeshData[] { new MeshData(null, null, null, null), south }, 3, 6, 1);

		GridWalker walker = start(map, 1, 1, 3);
		for (int t = 0; t < 400; t++) {
			tick(walker);
		}
		assertTrue("down its column to the end of the road: " + car.getX() + ", " + car.getZ(),
				Math.abs(car.getX() - 4096) < 1024 && car.getZ() > 4 * 4096 && car.getZ() < 5 * 4096 + 2048);
	}

	@Test
	public void rampPathsMeetTheFlatRoadAndEachOtherWithoutAJump() {
		// the bridges of rows 1 and 14 (13 up, 12 on top, 11 down) and the tunnel of row 7 (14 down, 16 under, 15 up), both ways
		for (int[] run : new int[][] { { 11, 1, 2 }, { 13, 1, 0 }, { 11, 14, 2 }, { 13, 14, 0 }, { 11, 7, 2 }, { 13, 7, 0 } }) {
			// Heading 2 drives +x and heading 0 drives -x, so step is the tile increment along the
			// run.
			int x = run[0], step = run[2] == 2 ? 1 : -1;
			// The entry point is half a tile (2048) behind the first tile's centre, at flat height
			// 0.
			int lastX = (x << 12) - step * 2048, lastY = 0; // the edge it enters by, from the flat road
			for (int tile = 0; tile < 3; tile++, x += step) {
				int[] path = COURSE.getTileData(x, run[1], (short) run[2]);
				for (int p = 1; p < path.length; p += 3) {
					String at = Arrays.toString(run) + " tile " + tile + " point " + p / 3 + ": " + lastY + " to " + path[p + 1];
					// Each point must advance along the heading, and its height may differ from
					// the previous point's by at most 361, so no segment is a jump.
					assertTrue(at, ((x << 12) + path[p] - lastX) * step > 0 && Math.abs(path[p + 1] - lastY) <= 361);
					lastX = (x << 12) + path[p];
					lastY = path[p + 1];
				}
			}
			// The last point must sit exactly on the far edge of the third tile, where the flat
			// road takes over.
			assertEquals("at the far edge, at the cell's end", (x << 12) - step * 2048, lastX);
			assertEquals("back on the flat road", 0, lastY);
		}
	}
}
