/*
 * Builds and tears down the static state of one driving stage: the car figures, their scene nodes,
 * a particle physics world, the player's Vehicle, the AI cars and the stage-logic object held in
 * course. load uses mode to pick one of four layouts and fills the public statics that other code
 * reads. Mode 0 and modes 1/3/5/7 use seven GridWalker traffic cars, the latter with a Track.
 * Modes 2/4/6/8 use PathFollower opponents and a Course, and modes 9 to 12 use a ghost figure with
 * a SpriteActor. Every branch follows the same order: load and texture figures, wrap them in
 * nodes, add bodies to a fresh ParticleWorld, call resetParticles, and only then set start
 * positions. load never calls release, so the figures of a previous stage are disposed only if
 * release runs between two loads.
 */
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Every member is static, so at most one stage lives in these fields at a time and every reader
 * shares it.
 */
public final class StageLoader {

    // --- Loaded stage objects (null between loads) ---

    /** Stage logic for the current mode; null in mode 0. */
    public static Model course = null;

    /** Chain of the non-player car nodes, starting at carNodes[1]. */
    public static SceneNode carGroup = null;

    /** All car nodes, carNodes[0] = player, [1..] = other vehicles. */
    public static SceneNode[] carNodes = null;

    /** Physics world of the stage. */
    public static ParticleWorld world = null;

    /** The player's vehicle. */
    public static Vehicle player = null;

    /** Traffic cars in modes 0, 1, 3, 5 and 7; null otherwise. */
    public static GridWalker[] traffic = null;

    /** Opponent path followers in modes 2, 4, 6 and 8; null otherwise. */
    public static PathFollower[] opponents = null;

    /** Stage category: 0, 1, 2 or 3. */
    public static short stageType = 0;

    // --- Owned resource refs (disposed in release) ---

    private static Figure[] models = null;

    /** Texture array of the player model: {@code {tex[0], carTexture}}. */
    private static Texture[] modelTextures = null;

    /** Texture array of the ghost model: {@code {tex[0], ghost sheet texture}}. */
    private static Texture[] ghostTextures = null;

    // --- Flame effect (modes above 5) ---
    private static Figure flameModel = null;
    /**
     * Handed as the last argument to every Vehicle constructor in load, so in modes 0 to 5 each
     * player Vehicle receives null here.
     */
    private static SceneNode flameNode = null;

    // -----------------------------------------------------------------------
    //  load
    // -----------------------------------------------------------------------

    /**
     * Load all stage resources and wire the scene graph for the given
     * parameters.
     *
     * @param mode       stage mode, 0..12
     * @param carId      0=CHALLENGER, 1=CHARGER, 2=CORVETTE, 3=DRIVE_VAN
     * @param carTexture texture of the player model's second slot
     * @param tex        common texture array
     * @param mapTex     texture handed to the stage logic
     * @param tileMap    tile map of the stage
     * @param ghostIn    ghost car model index and its offsets in all_cars.bmp
     */
    public static final void load(
            short mode,
            short carId,
            Texture carTexture,
            Texture[] tex,
            Texture mapTex,
            TileMap tileMap,
            int[] ghostIn
            ) {

        // Load flame effect
        if (mode > 5) {
            // The test mode > 5 admits modes 6 to 12, which are the two-opponent stages and the
            // ghost stages. Only those get a flame figure, and its loading exception is caught and
            // dropped.
            try {
                flameModel = new Figure(
                        ResourceLoader.loadBytes("/data/flame.mbac"));
            } catch (Exception e) { }
            // The flame figure takes only the first entry of the shared texture array, as the
            // traffic figures do.
            flameModel.setTexture(tex[0]);
            // The flame node is built with 1000 as its second argument, while every car node in
            // load uses 500.
            flameNode = new FigureNode(flameModel, 1000);
        } else {
            // Both flame fields are static, so clearing them here keeps a low-mode load after a
            // high-mode load from handing the earlier stage's flame node to the new Vehicle.
            flameModel = null;
            flameNode  = null;
        }

        // Each case replaces models, carNodes, world, player and course and sets stageType. A mode
        // with no case, anything outside 0..12, leaves all of them as they were, and only the
        // flame fields above have changed.
        switch (mode) {

            // ---- 0: traffic cars, no stage logic ----
            case 0:
                // Mode 0 has no stage logic, so course stays null and the only actors are the
                // player and seven GridWalker traffic cars.
                stageType = 0;
                opponents  = null;
                course = null;
                models   = new Figure[8];  // player + 7 traffic cars
                carNodes = new SceneNode[8];
                // Index 0 of models and carNodes is the player in every branch, and models[i]
                // always backs carNodes[i]. Later, traffic[k] is bound to carNodes[k + 1].
                try {
                    // A carId outside 0..3 matches no case and leaves models[0] null. The
                    // setTexture call below then throws, and the catch ends the rest of this try
                    // block, so no nodes are built.
                    switch (carId) {
                        case 0: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHALLENGER.mbac")); break;
                        case 1: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHARGER.mbac"));    break;
                        case 2: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CORVETTE.mbac"));   break;
                        case 3: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));  break;
                    }
                    // The player figure gets a two-entry array: the shared tex[0] and the caller's
                    // carTexture. release later disposes entry 1 through this field, which is
                    // carTexture itself.
                    modelTextures = new Texture[] { tex[0], carTexture };
                    models[0].setTexture(modelTextures);

                    models[1] = new Figure(
                            ResourceLoader.loadBytes("/data/BENZ.mbac"));
                    models[2] = new Figure(
                            ResourceLoader.loadBytes("/data/FIAT.mbac"));
                    models[3] = new Figure(
                            ResourceLoader.loadBytes("/data/PICKUP.mbac"));
                    models[4] = new Figure(
                            ResourceLoader.loadBytes("/data/VAN.mbac"));
                    models[5] = new Figure(
                            ResourceLoader.loadBytes("/data/TAXI.mbac"));
                    models[6] = new Figure(
                            ResourceLoader.loadBytes("/data/GRANADA.mbac"));
                    models[7] = new Figure(
                            ResourceLoader.loadBytes("/data/POLICE.mbac"));
                    // The loop starts at 1 because models[0] already holds its two-texture array.
                    // The seven traffic figures share only tex[0].
                    for (int i = 1; i < models.length; i++) {
                        models[i].setTexture(tex[0]);
                    }

                    // All eight nodes, the player's included, are built from the model at the same
                    // index. The player's node is the one later passed to Vehicle.
                    for (int i = 0; i < carNodes.length; i++) {
                        carNodes[i] = new FigureNode(models[i], 500);
                    }
                    // Each addChild return value replaces carGroup and becomes the receiver of the
                    // next call. What carGroup refers to after the loop therefore depends on what
                    // addChild returns.
                    carGroup = carNodes[1]; // BENZ as root
                    for (int i = 2; i < carNodes.length; i++)
                        carGroup = carGroup.addChild(carNodes[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A new world is made on each load, and the tile map is set on it before any body
                // joins it.
                world  = new ParticleWorld();
                world.tileMap = tileMap;
                // The three leading floats differ per car and are identical in every copy of this
                // switch across all modes. The opponents in modes 2 to 8 reuse the CHARGER and
                // CORVETTE rows for the figures of the same name.
                switch (carId) {
                    case 0: player = new Vehicle(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHALLENGER
                    case 1: player = new Vehicle(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHARGER
                    case 2: player = new Vehicle(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CORVETTE
                    case 3: player = new Vehicle(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // DRIVE_VAN
                }

                // traffic[k] drives carNodes[k + 1], so traffic[0] is the BENZ and traffic[6] is
                // the POLICE figure. Each GridWalker also gets the stage tileMap directly.
                traffic = new GridWalker[7];
                traffic[0] = new GridWalker(144.502f, 120.435f, 387.789f, 0, 0, 0, carNodes[1], tileMap);
                traffic[1] = new GridWalker(128.157f, 115.326f, 301.014f, 0, 0, 0, carNodes[2], tileMap);
                traffic[2] = new GridWalker(167.277f, 157.352f, 438.196f, 0, 0, 0, carNodes[3], tileMap);
                traffic[3] = new GridWalker(168.363f, 176.510f, 408.775f, 0, 0, 0, carNodes[4], tileMap);
                traffic[4] = new GridWalker(144.502f, 133.415f, 377.272f, 0, 0, 0, carNodes[5], tileMap);
                traffic[5] = new GridWalker(157.416f, 117.976f, 391.462f, 0, 0, 0, carNodes[6], tileMap);
                traffic[6] = new GridWalker(144.502f, 133.829f, 377.272f, 0, 0, 0, carNodes[7], tileMap);

                // All bodies join the world before resetParticles, and start moves and the
                // player's placement are set only after it. Moving placement above the reset would
                // let the reset run on bodies that are already placed.
                player.addTo(world);
                for (int i = 0; i < traffic.length; i++)
                    traffic[i].applyPhysics(world);
                // Called once per load, after the last body is registered.
                world.resetParticles();

                // Each traffic car gets two ints and a short from 0..2 as per-car constants. The
                // modes 1/3/5/7 branch repeats the same seven calls unchanged, so edits belong in
                // both places.
                traffic[0].startMove(7, 3, (short) 0);
                traffic[1].startMove(5, 5, (short) 1);
                traffic[2].startMove(5, 7, (short) 2);
                traffic[3].startMove(10, 7, (short) 0);
                traffic[4].startMove(5, 11, (short) 1);
                traffic[5].startMove(9, 11,  (short) 2);
                traffic[6].startMove(9,  3, (short)  0);

                // Mode 0 places the player with the same four values that modes 4 and 5 use.
                player.placeAt(57344, 50, 40960, 3072);
                break;

            // ---- 1/3/5/7: traffic cars with timed stage logic ----
            case 1:
            case 3:
            case 5:
            case 7:
                // Modes 1, 3, 5 and 7 share mode 0's figure, world and traffic setup. They differ
                // in the police node, the player's start and the Track built at the end.
                stageType = 1;
                opponents  = null;
                models   = new Figure[8];
                carNodes = new SceneNode[8];
                try {
                    switch (carId) {
                        case 0: models[0] = new Figure(ResourceLoader.loadBytes("/data/CHALLENGER.mbac")); break;
                        case 1: models[0] = new Figure(ResourceLoader.loadBytes("/data/CHARGER.mbac"));    break;
                        case 2: models[0] = new Figure(ResourceLoader.loadBytes("/data/CORVETTE.mbac"));   break;
                        case 3: models[0] = new Figure(ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));  break;
                    }
                    modelTextures = new Texture[] { tex[0], carTexture };
                    models[0].setTexture(modelTextures);
                    models[1] = new Figure(ResourceLoader.loadBytes("/data/BENZ.mbac"));
                    models[2] = new Figure(ResourceLoader.loadBytes("/data/FIAT.mbac"));
                    models[3] = new Figure(ResourceLoader.loadBytes("/data/PICKUP.mbac"));
                    models[4] = new Figure(ResourceLoader.loadBytes("/data/VAN.mbac"));
                    models[5] = new Figure(ResourceLoader.loadBytes("/data/TAXI.mbac"));
                    models[6] = new Figure(ResourceLoader.loadBytes("/data/GRANADA.mbac"));
                    models[7] = new Figure(ResourceLoader.loadBytes("/data/POLICE.mbac"));
                    for (int i = 1; i < models.length; i++) models[i].setTexture(tex[0]);
                    // The loop stops one short of the end so that index 7, the POLICE figure, gets
                    // the ShadowFigure built below instead of a plain FigureNode.
                    for (int i = 0; i < carNodes.length - 1; i++)
                        carNodes[i] = new FigureNode(models[i], 500);
                    // The police car gets its own node type with extra texture regions
                    int[] policeShad = { 0, 76, 27, 103, 33, 224, 64, 255 };
                    // This ShadowFigure is carNodes[7], the same node later given to traffic[6]
                    // and passed to each Track. Both therefore refer to one node.
                    carNodes[7] = new ShadowFigure(models[7], tex[0], policeShad, 500);
                    carGroup = carNodes[1];
                    for (int i = 2; i < carNodes.length; i++)
                        carGroup = carGroup.addChild(carNodes[i]);
                } catch (Exception e) { e.printStackTrace(); }
                world  = new ParticleWorld();
                world.tileMap = tileMap;
                switch (carId) {
                    case 0: player = new Vehicle(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHALLENGER
                    case 1: player = new Vehicle(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHARGER
                    case 2: player = new Vehicle(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CORVETTE
                    case 3: player = new Vehicle(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // DRIVE_VAN
                }
                traffic = new GridWalker[7];
                traffic[0] = new GridWalker(144.502f, 120.435f, 387.789f, 0, 0, 0, carNodes[1], tileMap);
                traffic[1] = new GridWalker(128.157f, 115.326f, 301.014f, 0, 0, 0, carNodes[2], tileMap);
                traffic[2] = new GridWalker(167.277f, 157.352f, 438.196f, 0, 0, 0, carNodes[3], tileMap);
                traffic[3] = new GridWalker(168.363f, 176.510f, 408.775f, 0, 0, 0, carNodes[4], tileMap);
                traffic[4] = new GridWalker(144.502f, 133.415f, 377.272f, 0, 0, 0, carNodes[5], tileMap);
                traffic[5] = new GridWalker(157.416f, 117.976f, 391.462f, 0, 0, 0, carNodes[6], tileMap);
                traffic[6] = new GridWalker(144.502f, 133.829f, 377.272f, 0, 0, 0, carNodes[7], tileMap);
                player.addTo(world);
                for (int i = 0; i < traffic.length; i++) traffic[i].applyPhysics(world);
                world.resetParticles();
                traffic[0].startMove(7,  3, (short) 0);
                traffic[1].startMove(5,  5, (short) 1);
                traffic[2].startMove(5,  7, (short) 2);
                traffic[3].startMove(10, 7, (short) 0);
                traffic[4].startMove(5,  11,(short) 1);
                traffic[5].startMove(9,  11, (short) 2);
                traffic[6].startMove(9,   3, (short) 0);

                // Only the four modes of the enclosing case reach here, so every path sets course.
                // Each path picks a start position, a checkpoint table and the long that is passed
                // first to Track.
                switch (mode) {
                    case 1:
                    {
                        player.placeAt(32768, 50, 8192, 1024);
                        // Checkpoint tables are groups of three ints, and in each of the four
                        // tables only the last group begins with 0. The group count rises from two
                        // in mode 1 to three, four and five in modes 3, 5 and 7.
                        int[] checkpoints = {6, 45056, 40960, 0, 28672, 28672};
                        // The long passed first is 80000 in mode 1, 120000 in mode 3, 220000 in
                        // mode 5 and 170000 in mode 7. Track also receives mapTex and the police
                        // ShadowFigure.
                        course = new Track(80000L, checkpoints, mapTex, carNodes[7]);
                        break;
                    }
                    case 3:
                    {
                        // Modes 3 and 7 place the player with the same four values.
                        player.placeAt(36864, 50, 12288, 3072);
                        int[] checkpoints = {4, 20480, 45056, 3, 28672, 20480, 0, 57344, 40960};
                        course = new Track(120000L, checkpoints, mapTex, carNodes[7]);
                        break;
                    }
                    case 5:
                    {
                        // Mode 5 uses the same start as mode 0, so its player begins where the
                        // free-drive stage does.
                        player.placeAt(57344, 50, 40960, 3072);
                        int[] checkpoints = {5, 53248, 12288, 1, 32768, 8192, 1, 24576, 28672, 0, 57344, 40960};
                        course = new Track(220000L, checkpoints, mapTex, carNodes[7]);
                        break;
                    }
                    case 7:
                    {
                        player.placeAt(36864, 50, 12288, 3072);
                        int[] checkpoints = {2, 28672, 20480, 2, 20480, 45056, 2, 28672, 36864, 2, 45056, 36864, 0, 45056, 20480};
                        course = new Track(170000L, checkpoints, mapTex, carNodes[7]);
                        // Of the four Track stages, only mode 7 gives the player 3 pending boosts.
                        player.setPendingBoosts(3);
                        break;
                    }
                }
                break;

            // ---- 2: one opponent ----
            case 2:
            {
                // Modes 2, 4, 6 and 8 race PathFollower opponents along a waypoint list under a
                // Course. traffic is cleared so that readers of it see no GridWalkers.
                stageType = 2;
                traffic         = null;
                // Modes 2 and 4 use two figures: the player at index 0 and one CHARGER opponent at
                // index 1.
                models        = new Figure[2];
                carNodes      = new SceneNode[2];

                try {
                    // Player model
                    switch (carId) {
                        case 0: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHALLENGER.mbac")); break;
                        case 1: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHARGER.mbac"));    break;
                        case 2: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CORVETTE.mbac"));   break;
                        case 3: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));  break;
                    }
                    modelTextures = new Texture[] { tex[0], carTexture };
                    models[0].setTexture(modelTextures);

                    // Opponent model
                    models[1] = new Figure(
                            ResourceLoader.loadBytes("/data/CHARGER.mbac"));
                    // Opponent figures get the whole tex array, while traffic figures in modes 0,
                    // 1, 3, 5 and 7 get only tex[0].
                    for (int i = 1; i < models.length; i++) {
                        models[i].setTexture(tex);
                    }

                    // Scene graph
                    for (int i = 0; i < carNodes.length; i++) {
                        carNodes[i] = new FigureNode(models[i], 500);
                    }
                    // With a single opponent, carGroup is just that node and no addChild call is
                    // made.
                    carGroup = carNodes[1];
                } catch (Exception e) { }

                world  = new ParticleWorld();
                world.tileMap = tileMap;
                switch (carId) {
                    case 0: player = new Vehicle(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHALLENGER
                    case 1: player = new Vehicle(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHARGER
                    case 2: player = new Vehicle(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CORVETTE
                    case 3: player = new Vehicle(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // DRIVE_VAN
                }
                // The waypoints are flattened groups of three with a middle value of 0. The first
                // group, 28672/0/28672, matches the first and third placeAt values of the player
                // below. The last, 36864/0/12288, reappears as the second entry of
                // waypoints5stage. Mode 9 repeats this table verbatim.
                int[] waypoints5 = {
                        28672, 0, 28672,
                        4096, 0, 28672,
                        4096, 0, 55296,
                        4696,0,56744,
                        6144,0,57344,
                        20480, 0,57344,
                        20480, 0,36864,
                        36864, 0,36864,
                        36864, 0,28672,
                        40960, 0,28672,
                        40960, 0,20480,
                        36864, 0,20480,
                        36864, 0,12288 };
                opponents = new PathFollower[1];
                // The opponent's three floats equal the player's CHARGER row, matching the CHARGER
                // figure it drives. One waypoint array instance goes to both the opponent and the
                // player.
                opponents[0] = new PathFollower(149.281f, 111.912f, 402.111f, 0, 0, 0, carNodes[1], tileMap, waypoints5);
                player.setWaypoints(waypoints5);

                player.addTo(world);
                // Opponents join the world through simulate(world), where traffic uses
                // applyPhysics(world). Both happen after the player is added and before
                // resetParticles.
                for (int i = 0; i < opponents.length; i++)
                    opponents[i].simulate(world);
                world.resetParticles();
                // The opponent's last value, 3072, is the same as the player's last placeAt value
                // just below. Modes 4 and 6 use the same pairing.
                opponents[0].placeAtStart(50, -300, 3072);

                player.placeAt(28672, 50, 28672, 3072);

                // This table holds 100 ints. Mode 9 hands an identical copy to SpriteActor, so the
                // two must change together.
                int[] segments5 = {
                        1, 1,  7, 7,   3, 0,  7, 7,   0, 0,  7, 7,   1, 1,
                        5, 7,   3, 0,  5, 7,   3, 0,  3, 7,   3, 0,  1, 7,
                        0, 1,   1, 11, 0, 0,  5, 14,  2, 1,  5, 11, 0, 0,
                        5, 11,  3, 1,  5, 9,  3, 1,   7, 9,  1, 0,  9, 9,
                        3, 1,   9, 7,  2, 1,  9, 7,   0, 0, 10, 7,  1, 0,
                       10, 7,   3, 0, 10, 5,  0, 0,  10, 5,  2, 1,  9, 5,
                        1, 1,   9, 5,  2, 1,  9, 3,   3, 0,  9, 3,  0, 0,
                        9, 3
                    };
                // The table has two groups of three. The first two values of each group are the
                // start, 28672/28672, and the final waypoint, 36864/12288. The third values, 0 and
                // 1024, are passed as they stand.
                int[] waypoints5stage = {
                    28672, 28672, 0,
                    36864, 12288, 1024
                };
                // Course is built last because it takes the finished player, opponent array and
                // world. Its arguments come in the order segments, endpoints, mapTex, opponents,
                // player, world.
                course = new Course(segments5, waypoints5stage, mapTex, opponents, player, world);
                // Requests a collection once this branch's literal tables are no longer needed.
                // load requests another after the switch.
                System.gc();
                break;
            }

            // ---- 4: one opponent ----
            case 4:
            {
                // Mode 4 follows mode 2 step for step. Only the waypoint, segment and endpoint
                // tables and the player's start differ.
                stageType = 2;
                traffic         = null;
                models        = new Figure[2];
                carNodes      = new SceneNode[2];

                try {
                    // Player model
                    switch (carId) {
                        case 0: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHALLENGER.mbac")); break;
                        case 1: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHARGER.mbac"));    break;
                        case 2: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CORVETTE.mbac"));   break;
                        case 3: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));  break;
                    }
                    modelTextures = new Texture[] { tex[0], carTexture };
                    models[0].setTexture(modelTextures);

                    // Opponent model
                    models[1] = new Figure(
                            ResourceLoader.loadBytes("/data/CHARGER.mbac"));
                    for (int i = 1; i < models.length; i++) {
                        models[i].setTexture(tex);
                    }

                    // Scene graph
                    for (int i = 0; i < carNodes.length; i++) {
                        carNodes[i] = new FigureNode(models[i], 500);
                    }
                    carGroup = carNodes[1];
                } catch (Exception e) { e.printStackTrace(); }

                world  = new ParticleWorld();
                world.tileMap = tileMap;
                switch (carId) {
                    case 0: player = new Vehicle(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHALLENGER
                    case 1: player = new Vehicle(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHARGER
                    case 2: player = new Vehicle(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CORVETTE
                    case 3: player = new Vehicle(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // DRIVE_VAN
                }
                // The table has 26 groups. The first, 57344/0/40960, is the player's start, and
                // the last, 45056/0/20480, is the second endpoint in waypoints11stage. Mode 10
                // repeats this table verbatim, and its first group is also the last group of
                // waypoints17.
                int[] waypoints11 = {
                        57344,     0, 40960,
                        55296,     0, 40960,
                        53848,     0, 41560,
                        53248,     0, 43008,
                        53248,     0, 47104,
                        53848,     0, 48552,
                        55296,     0, 49152,
                        56744,     0, 49752,
                        57344,     0, 51200,
                        57344,     0, 57344,
                        55296,     0, 57344,
                        51200,     0, 57344,
                        47104,     0, 57344,
                        43008,     0, 57344,
                        36864,     0, 57344,
                        36864,     0, 45056,
                        43008,     0, 45056,
                        44456,     0, 44456,
                        45056,     0, 43008,
                        45056,     0, 34816,
                        44456,     0, 33368,
                        43008,     0, 32768,
                        41560,     0, 32168,
                        40960,     0, 30720,
                        40960,     0, 20480,
                        45056,     0, 20480,
                };
                opponents = new PathFollower[1];
                opponents[0] = new PathFollower(149.281f, 111.912f, 402.111f, 0, 0, 0, carNodes[1], tileMap, waypoints11);
                // The opponent and the player share the same waypoints11 array, as in mode 2.
                player.setWaypoints(waypoints11);

                player.addTo(world);
                for (int i = 0; i < opponents.length; i++)
                    opponents[i].simulate(world);
                world.resetParticles();
                opponents[0].placeAtStart(50, -300, 3072);

                player.placeAt(57344, 50, 40960, 3072);

                // This table holds 32 ints, and mode 10 passes an identical copy to SpriteActor.
                int[] segments11 = {
                        0, 1, 14, 14,  2, 1, 9, 14,  3, 1, 9, 11,  2, 1, 9, 11,
                        2, 1, 10, 7,   0, 0, 10, 7,  3, 1, 10, 5,  2, 1, 10, 5
                };
                // Both third values are 0 here, unlike mode 2's 0 and 1024.
                int[] waypoints11stage = {
                    57344, 40960, 0,
                    45056, 20480, 0
                };
                course = new Course(segments11, waypoints11stage, mapTex, opponents, player, world);
                System.gc();
                break;
            }

            // ---- 6: two opponents ----
            case 6:
            {
                // Mode 6 has two opponents, a CHARGER at index 1 and a CORVETTE at index 2. It
                // also has a flame, because mode > 5.
                stageType = 2;
                traffic          = null;
                models         = new Figure[3];
                carNodes       = new SceneNode[3];

                try {
                    switch (carId) {
                        case 0: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHALLENGER.mbac")); break;
                        case 1: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHARGER.mbac"));    break;
                        case 2: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CORVETTE.mbac"));   break;
                        case 3: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));  break;
                    }
                    modelTextures = new Texture[] { tex[0], carTexture };
                    models[0].setTexture(modelTextures);

                    models[1] = new Figure(ResourceLoader.loadBytes("/data/CHARGER.mbac"));
                    models[2] = new Figure(ResourceLoader.loadBytes("/data/CORVETTE.mbac"));
                    // As in modes 2 and 4, each opponent figure gets the whole tex array.
                    for (int i = 1; i < models.length; i++) models[i].setTexture(tex);

                    for (int i = 0; i < carNodes.length; i++)
                        carNodes[i] = new FigureNode(models[i], 500);
                    carGroup = carNodes[1];
                    // The loop runs once (i = 2), chaining the CORVETTE node onto the CHARGER
                    // node.
                    for (int i = 2; i < carNodes.length; i++)
                        carGroup = carGroup.addChild(carNodes[i]);
                } catch (Exception e) { e.printStackTrace(); }

                world = new ParticleWorld();
                world.tileMap = tileMap;
                switch (carId) {
                    case 0: player = new Vehicle(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHALLENGER
                    case 1: player = new Vehicle(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHARGER
                    case 2: player = new Vehicle(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CORVETTE
                    case 3: player = new Vehicle(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // DRIVE_VAN
                }

                // The table has 17 groups. The first, 32768/0/8192, matches the player's start,
                // and the last, 36864/0/12288, is the second endpoint below. Mode 11 repeats this
                // table verbatim.
                int[] waypoints13 = {
                        32768,    0,  8192,
                        28672,    0,  8192,
                        28672,    0, 12288,
                        20480,    0, 12288,
                        20480,    0,  4096,
                         6144,    0,  4096,
                         4696,    0,  4696,
                         4096,    0,  6144,
                         4096,    0, 28672,
                        20480,    0, 28672,
                        20480,    0, 45056,
                        36864,    0, 45056,
                        36864,    0, 28672,
                        28672,    0, 28672,
                        28672,    0, 20480,
                        36864,    0, 20480,
                        36864,    0, 12288,
                };
                opponents = new PathFollower[2];
                opponents[0] = new PathFollower(149.281f, 111.912f, 402.111f, 0, 0, 0, carNodes[1], tileMap, waypoints13);
                // The second opponent reuses the player's CORVETTE row, matching its CORVETTE
                // figure. Both opponents follow the same waypoint array as the player.
                opponents[1] = new PathFollower(160.739f, 106.912f, 400.678f, 0, 0, 0, carNodes[2], tileMap, waypoints13);
                player.setWaypoints(waypoints13);

                player.addTo(world);
                for (int i = 0; i < opponents.length; i++) opponents[i].simulate(world);
                world.resetParticles();
                // The two opponents' placeAtStart calls differ only in the sign of the second
                // value, -300 and 300. Their last value, 3072, matches the player's.
                opponents[0].placeAtStart( 50, -300, 3072);
                opponents[1].placeAtStart( 50,  300, 3072);
                player.placeAt(32768, 50, 8192, 3072);
                // In mode 6 the 3 boosts are unconditional, whereas ghost mode 11 on the same
                // waypoints grants them only when stars is above 5.
                player.setPendingBoosts(3);

                // This table holds 120 ints, and mode 11 passes an identical copy to SpriteActor.
                int[] segments13 = {
                        1,1, 8,2, 3,0, 8,2, 0,0, 8,2, 3,0, 7,2, 1,1, 7,3,
                        0,1, 7,3, 2,1, 5,3, 1,1, 5,3, 0,0, 5,1, 1,0, 1,7,
                        3,1, 3,7, 3,1, 5,7, 0,1, 5,7, 0,1, 5,9, 1,0, 5,11,
                        2,0, 5,11, 0,0, 9,11, 1,0, 9,11, 2,1, 9,9, 3,0, 9,7,
                        0,0, 9,7, 2,1, 7,7, 1,1, 7,7, 3,1, 7,5, 2,1, 7,5,
                        0,0, 9,5, 1,0, 9,5, 3,1, 9,3, 2,1, 9,3, 0,0, 9,3,
                    };
                int[] waypoints13stage = {
                    32768, 8192, 0,
                    36864, 12288, 1024
                };
                // The arguments follow the same order as mode 2's Course. The opponent array here
                // holds two entries, so Course sees both PathFollowers.
                course = new Course(
                        segments13, waypoints13stage,
                        mapTex, opponents, player, world);
                System.gc();
                break;
            }

            // ---- 8: two opponents ----
            case 8:
            {
                // Mode 8 follows mode 6's two-opponent setup with its own tables, start and
                // placements.
                stageType = 2;
                traffic         = null;
                models        = new Figure[3];
                carNodes      = new SceneNode[3];

                try {
                    // Player model
                    switch (carId) {
                        case 0: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHALLENGER.mbac")); break;
                        case 1: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHARGER.mbac"));    break;
                        case 2: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CORVETTE.mbac"));   break;
                        case 3: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));  break;
                    }
                    modelTextures = new Texture[] { tex[0], carTexture };
                    models[0].setTexture(modelTextures);

                    models[1] = new Figure(
                            ResourceLoader.loadBytes("/data/CHARGER.mbac"));
                    models[2] = new Figure(ResourceLoader.loadBytes("/data/CORVETTE.mbac"));
                    for (int i = 1; i < models.length; i++) {
                        models[i].setTexture(tex);
                    }

                    for (int i = 0; i < carNodes.length; i++) {
                        carNodes[i] = new FigureNode(models[i], 500);
                    }
                    carGroup = carNodes[1];
                    for (int i = 2; i < carNodes.length; i++) carGroup = carGroup.addChild(carNodes[i]);
                } catch (Exception e) { }

                world  = new ParticleWorld();
                world.tileMap = tileMap;
                switch (carId) {
                    case 0: player = new Vehicle(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHALLENGER
                    case 1: player = new Vehicle(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHARGER
                    case 2: player = new Vehicle(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CORVETTE
                    case 3: player = new Vehicle(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // DRIVE_VAN
                }
                // The table has 47 groups. Two of them carry -721 as their middle value, while
                // every other group uses 0. The first, 12288/0/24576, is the start, and the last,
                // 57344/0/40960, is mode 4's start point. Mode 12 repeats this table verbatim.
                int[] waypoints17 = {
                    12288,      0, 24576,
                    12288,      0, 18432,
                    12888,      0, 16984,
                    14336,      0, 16384,
                    15784,      0, 15784,
                    16384,      0, 14336,
                    16984,      0, 12888,
                    18432,      0, 12288,
                    20480,      0, 12288,
                    20480,      0,  4096,
                    36864,      0,  4096,
                    36864,      0,  8192,
                    28672,      0,  8192,
                    28672,      0, 12288,
                    36864,      0, 12288,
                    36864,      0, 20480,
                    28672,      0, 20480,
                    28672,      0, 28672,
                    36864,      0, 28672,
                    36864,      0, 45056,
                    43008,      0, 45056,
                    44456,      0, 44456,
                    45056,      0, 43008,
                    45056,      0, 34816,
                    44456,      0, 33368,
                    43008,      0, 32768,
                    41560,      0, 32168,
                    40960,      0, 30720,
                    40960,      0, 28672,
                    43008,      0, 28672,
                    47104,   -721, 28672,
                    51200,   -721, 28672,
                    55296,      0, 28672,
                    61440,      0, 28672,
                    61440,      0, 55296,
                    60840,      0, 56744,
                    59392,      0, 57344,
                    57344,      0, 57344,
                    57344,      0, 51200,
                    56744,      0, 49752,
                    55296,      0, 49152,
                    53848,      0, 48552,
                    53248,      0, 47104,
                    53248,      0, 43008,
                    53848,      0, 41560,
                    55296,      0, 40960,
                    57344,      0, 40960,
                };
                opponents = new PathFollower[2];
                opponents[0] = new PathFollower(149.281f, 111.912f, 402.111f, 0, 0, 0, carNodes[1], tileMap, waypoints17);
                opponents[1] = new PathFollower(160.739f, 106.912f, 400.678f, 0, 0, 0, carNodes[2], tileMap, waypoints17);
                player.setWaypoints(waypoints17);

                player.addTo(world);
                for (int i = 0; i < opponents.length; i++) opponents[i].simulate(world);
                world.resetParticles();
                // Here the opponents differ in the sign of the first value, -300 and 300, rather
                // than the second as in mode 6. Their last value, 2048, matches the player's.
                opponents[0].placeAtStart(-300,  50, 2048);
                opponents[1].placeAtStart( 300,  50, 2048);
                player.placeAt(12288, 50, 24576, 2048);
                // As in mode 6, the 3 boosts are given whatever the stored stars count.
                player.setPendingBoosts(3);

                // This table holds 116 ints, and mode 12 passes an identical copy to SpriteActor.
                int[] segments17 = {
                        2,1, 3,6, 0,0, 3,6, 1,0, 3,6, 0,0, 5,3, 1,0, 5,3,
                        2,1, 5,1, 1,0, 7,1, 0,1, 9,1, 1,1, 9,2, 3,0, 7,2,
                        1,0, 7,3, 2,0, 7,3, 3,1, 9,3, 0,1, 9,3, 1,1, 9,5,
                        0,1, 9,5, 3,0, 7,5, 2,0, 7,5, 1,0, 7,7, 2,0, 7,7,
                        3,1, 9,7, 0,1, 9,7, 2,0, 9,9, 1,0, 9,11, 2,0, 9,11,
                        3,1, 10,7, 2,1, 10,7, 3,1, 15,7, 2,1, 14,14,
                    };
                // The third values are 3072 and 0, and neither matches the player's last placeAt
                // value of 2048.
                int[] waypoints17stage = {
                    12288, 24576, 3072,
                    57344, 40960, 0
                };
                course = new Course(
                        segments17, waypoints17stage,
                        mapTex, opponents, player, world);
                System.gc();
                break;
            }

            // ---- 9..12: race against a ghost car ----
            case 9:
            case 10:
            case 11:
            case 12:
                // Modes 9 to 12 pair the player with one ghost figure run by a SpriteActor. Only
                // the player's body is added to the world.
                stageType = 3;
                traffic     = null;
                models   = new Figure[2];
                carNodes = new SceneNode[2];

                try {
                    // Player model
                    switch (carId) {
                        case 0: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHALLENGER.mbac")); break;
                        case 1: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CHARGER.mbac"));    break;
                        case 2: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/CORVETTE.mbac"));   break;
                        case 3: models[0] = new Figure(
                                ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));  break;
                    }
                    modelTextures = new Texture[] { tex[0], carTexture };
                    models[0].setTexture(modelTextures);

                    // Ghost model
                    switch (ghostIn[0]) {
                        case 0:  models[1] = new Figure(ResourceLoader.loadBytes("/data/CHALLENGER_GHOST.mbac")); break;
                        case 1:  models[1] = new Figure(ResourceLoader.loadBytes("/data/CHARGER_GHOST.mbac")); break;
                        case 2:  models[1] = new Figure(ResourceLoader.loadBytes("/data/CORVETTE_GHOST.mbac")); break;
                        default: models[1] = new Figure(ResourceLoader.loadBytes("/data/DRIVE_VAN_GHOST.mbac")); break;
                    }
                    // Ghost texture taken from all_cars.bmp at the given offsets
                    ColorCycle ghostPaint;
                    (ghostPaint = new ColorCycle("/data/all_cars.bmp")).seek(ghostIn[1], ghostIn[2]);
                    // release later disposes entry 1, the texture made from the ColorCycle, and
                    // leaves tex[0] alone.
                    ghostTextures = new Texture[] { tex[0], ghostPaint.toTexture() };
                    models[1].setTexture(ghostTextures);

                    for (int i = 0; i < carNodes.length; i++)
                        carNodes[i] = new FigureNode(models[i], 500);
                    // With one ghost node, carGroup is that node and no addChild call is made.
                    carGroup = carNodes[1];
                } catch (Exception e) { }

                world = new ParticleWorld();
                world.tileMap = tileMap;
                switch (carId) {
                    case 0: player = new Vehicle(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHALLENGER
                    case 1: player = new Vehicle(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CHARGER
                    case 2: player = new Vehicle(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // CORVETTE
                    case 3: player = new Vehicle(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, carNodes[0], flameNode); break; // DRIVE_VAN
                }
                // The player gets 3 boosts only when the stored stars count exceeds 5. With stars
                // at 6 the call runs, and with stars at 5 it does not.
                if (GameStorage.stars > 5) player.setPendingBoosts(3);

                // Each case clears opponents, registers only the player, resets the world, places
                // the player and builds a SpriteActor from tables copied from the matching mode 2,
                // 4, 6 or 8.
                switch (mode) {
                    case 9:
                    {
                        // Same waypoints as mode 2
                        int[] waypoints5 = {
                                28672, 0, 28672,
                                4096, 0, 28672,
                                4096, 0, 55296,
                                4696,0,56744,
                                6144,0,57344,
                                20480, 0,57344,
                                20480, 0,36864,
                                36864, 0,36864,
                                36864, 0,28672,
                                40960, 0,28672,
                                40960, 0,20480,
                                36864, 0,20480,
                                36864, 0,12288 };
                        // With no PathFollower here, the player is the only body in the world when
                        // resetParticles runs.
                        opponents = null;
                        player.setWaypoints(waypoints5);
                        player.addTo(world);
                        world.resetParticles();
                        player.placeAt(28672, 50, 28672, 3072);

                        // The start and goal are two groups of three with a middle value of 0,
                        // equal to the first and last groups of waypoints5. Mode 2's Course took
                        // the same points as two values plus a third.
                        int[] startGoal5 = {
                                28672, 0, 28672,
                                36864, 0, 12288
                        };
                        int[] segments5 = {
                                1, 1,  7, 7,   3, 0,  7, 7,   0, 0,  7, 7,   1, 1,
                                5, 7,   3, 0,  5, 7,   3, 0,  3, 7,   3, 0,  1, 7,
                                0, 1,   1, 11, 0, 0,  5, 14,  2, 1,  5, 11, 0, 0,
                                5, 11,  3, 1,  5, 9,  3, 1,   7, 9,  1, 0,  9, 9,
                                3, 1,   9, 7,  2, 1,  9, 7,   0, 0, 10, 7,  1, 0,
                               10, 7,   3, 0, 10, 5,  0, 0,  10, 5,  2, 1,  9, 5,
                                1, 1,   9, 5,  2, 1,  9, 3,   3, 0,  9, 3,  0, 0,
                                9, 3
                            };
                        // SpriteActor takes the endpoints first and the segments second, which is
                        // the reverse of Course. It takes the ghost node in place of an opponent
                        // array.
                        course = new SpriteActor( startGoal5,
                                segments5, mapTex, carNodes[1], player, world);
                        break;
                    }
                    case 10:
                    {
                        // Same waypoints as mode 4
                        int[] waypoints11 = {
                                57344,     0, 40960,
                                55296,     0, 40960,
                                53848,     0, 41560,
                                53248,     0, 43008,
                                53248,     0, 47104,
                                53848,     0, 48552,
                                55296,     0, 49152,
                                56744,     0, 49752,
                                57344,     0, 51200,
                                57344,     0, 57344,
                                55296,     0, 57344,
                                51200,     0, 57344,
                                47104,     0, 57344,
                                43008,     0, 57344,
                                36864,     0, 57344,
                                36864,     0, 45056,
                                43008,     0, 45056,
                                44456,     0, 44456,
                                45056,     0, 43008,
                                45056,     0, 34816,
                                44456,     0, 33368,
                                43008,     0, 32768,
                                41560,     0, 32168,
                                40960,     0, 30720,
                                40960,     0, 20480,
                                45056,     0, 20480,
                        };
                        opponents = null;
                        player.setWaypoints(waypoints11);
                        player.addTo(world);
                        world.resetParticles();
                        // This is the same start as mode 4, which is also waypoints11's first
                        // group.
                        player.placeAt(57344, 50, 40960, 3072);
                        int[] startGoal11 = {
                                57344, 0, 40960,
                                45056, 0, 20480
                        };
                        int[] segments11 = {
                                0, 1, 14, 14,  2, 1, 9, 14,  3, 1, 9, 11,  2, 1, 9, 11,
                                2, 1, 10, 7,   0, 0, 10, 7,  3, 1, 10, 5,  2, 1, 10, 5
                        };
                        // The argument order is the same as mode 9's SpriteActor: endpoints,
                        // segments, mapTex, ghost node, player, world.
                        course = new SpriteActor( startGoal11,
                                segments11, mapTex, carNodes[1], player, world);
                        break;
                    }
                    case 11:
                    {
                        // Same waypoints as mode 6
                        int[] waypoints13 = {
                                32768,    0,  8192,
                                28672,    0,  8192,
                                28672,    0, 12288,
                                20480,    0, 12288,
                                20480,    0,  4096,
                                 6144,    0,  4096,
                                 4696,    0,  4696,
                                 4096,    0,  6144,
                                 4096,    0, 28672,
                                20480,    0, 28672,
                                20480,    0, 45056,
                                36864,    0, 45056,
                                36864,    0, 28672,
                                28672,    0, 28672,
                                28672,    0, 20480,
                                36864,    0, 20480,
                                36864,    0, 12288,
                        };
                        opponents = null;
                        player.setWaypoints(waypoints13);
                        player.addTo(world);
                        world.resetParticles();
                        // This is the same start as mode 6, matching startGoal13's first group
                        // just below.
                        player.placeAt(32768, 50, 8192, 3072);
                        int[] startGoal13 = {
                                32768, 0, 8192,
                                36864, 0, 12288
                        };
                        int[] segments13 = {
                                1,1, 8,2, 3,0, 8,2, 0,0, 8,2, 3,0, 7,2, 1,1, 7,3,
                                0,1, 7,3, 2,1, 5,3, 1,1, 5,3, 0,0, 5,1, 1,0, 1,7,
                                3,1, 3,7, 3,1, 5,7, 0,1, 5,7, 0,1, 5,9, 1,0, 5,11,
                                2,0, 5,11, 0,0, 9,11, 1,0, 9,11, 2,1, 9,9, 3,0, 9,7,
                                0,0, 9,7, 2,1, 7,7, 1,1, 7,7, 3,1, 7,5, 2,1, 7,5,
                                0,0, 9,5, 1,0, 9,5, 3,1, 9,3, 2,1, 9,3, 0,0, 9,3,
                        };
                        // The segment table is identical to mode 6's, so edits to either must be
                        // made in both.
                        course = new SpriteActor( startGoal13,
                                segments13, mapTex, carNodes[1], player, world);
                        break;
                    }
                    case 12:
                    {
                        // Same waypoints as mode 8
                        int[] waypoints17 = {
                                12288,      0, 24576,
                                12288,      0, 18432,
                                12888,      0, 16984,
                                14336,      0, 16384,
                                15784,      0, 15784,
                                16384,      0, 14336,
                                16984,      0, 12888,
                                18432,      0, 12288,
                                20480,      0, 12288,
                                20480,      0,  4096,
                                36864,      0,  4096,
                                36864,      0,  8192,
                                28672,      0,  8192,
                                28672,      0, 12288,
                                36864,      0, 12288,
                                36864,      0, 20480,
                                28672,      0, 20480,
                                28672,      0, 28672,
                                36864,      0, 28672,
                                36864,      0, 45056,
                                43008,      0, 45056,
                                44456,      0, 44456,
                                45056,      0, 43008,
                                45056,      0, 34816,
                                44456,      0, 33368,
                                43008,      0, 32768,
                                41560,      0, 32168,
                                40960,      0, 30720,
                                40960,      0, 28672,
                                43008,      0, 28672,
                                47104,   -721, 28672,
                                51200,   -721, 28672,
                                55296,      0, 28672,
                                61440,      0, 28672,
                                61440,      0, 55296,
                                60840,      0, 56744,
                                59392,      0, 57344,
                                57344,      0, 57344,
                                57344,      0, 51200,
                                56744,      0, 49752,
                                55296,      0, 49152,
                                53848,      0, 48552,
                                53248,      0, 47104,
                                53248,      0, 43008,
                                53848,      0, 41560,
                                55296,      0, 40960,
                                57344,      0, 40960,
                        };
                        opponents = null;
                        player.setWaypoints(waypoints17);
                        player.addTo(world);
                        world.resetParticles();
                        // The last value here is 2048, as in mode 8, while the other ghost modes
                        // use 3072.
                        player.placeAt(12288, 50, 24576, 2048);
                        int[] startGoal17 = {
                                12288, 0, 24576,
                                57344, 0, 40960
                        };
                        int[] segments17 = {
                                2,1, 3,6, 0,0, 3,6, 1,0, 3,6, 0,0, 5,3, 1,0, 5,3,
                                2,1, 5,1, 1,0, 7,1, 0,1, 9,1, 1,1, 9,2, 3,0, 7,2,
                                1,0, 7,3, 2,0, 7,3, 3,1, 9,3, 0,1, 9,3, 1,1, 9,5,
                                0,1, 9,5, 3,0, 7,5, 2,0, 7,5, 1,0, 7,7, 2,0, 7,7,
                                3,1, 9,7, 0,1, 9,7, 2,0, 9,9, 1,0, 9,11, 2,0, 9,11,
                                3,1, 10,7, 2,1, 10,7, 3,1, 15,7, 2,1, 14,14,
                        };
                        // The goal in startGoal17, 57344/0/40960, is the last group of
                        // waypoints17.
                        course = new SpriteActor( startGoal17,
                                segments17, mapTex, carNodes[1], player, world);
                        break;
                    }
                }
                break;
        }
        // Runs after every branch of the switch, including a mode that matches no case.
        System.gc();
    }

    // -----------------------------------------------------------------------
    //  release
    // -----------------------------------------------------------------------

    /**
     * Dispose the Figures and Textures the previous stage owned and
     * null out all scene refs. Safe to call when no stage is loaded.
     */
    public static final void release() {
        // The public scene refs are cleared first. Disposal then works only through the private
        // fields models, modelTextures, ghostTextures and flameModel.
        course = null;
        carGroup = null;
        carNodes = null;
        world = null;
        player = null;
        traffic = null;
        opponents = null;
        // stageType goes back to 0, the same value that mode 0 sets.
        stageType = 0;
        // Each figure is disposed once and its slot nulled. A null slot, such as the one an
        // unknown carId leaves at index 0, is skipped.
        if (models != null) {
            for (int i = 0; i < models.length; i++) {
                if (models[i] != null) models[i].dispose();
                models[i] = null;
            }
        }
        models = null;
        if (modelTextures != null) {
            // Only entry 1, the carTexture given to load, is disposed. Entry 0 is the shared
            // tex[0], which this class never disposes.
            modelTextures[1].dispose();
        }
        modelTextures = null;
        if (ghostTextures != null) {
            // Entry 1 is the texture made from ColorCycle.toTexture. ghostTextures is set only in
            // modes 9 to 12, and only release sets it back to null.
            ghostTextures[1].dispose();
        }
        ghostTextures = null;
        // flameModel is non-null only after a load with mode > 5. flameNode is just dropped, while
        // the figure beneath it is what gets disposed.
        if (flameModel != null) {
            flameModel.dispose();
        }
        flameModel = null;
        flameNode = null;
        // Requests a collection once every reference this class held has been cleared.
        System.gc();
    }
}
