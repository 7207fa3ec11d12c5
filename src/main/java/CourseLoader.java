/*
 * Builds the race course for a 16 by 16 grid of 256 cells and hands it to a TileMap. Two static
 * tables drive it: cellTypes gives a road tile type from 0 to 17 for each cell, with 18 meaning no
 * road, and objectIds gives a scenery figure index for each cell, with 54 meaning none.
 * buildCourse loads every road and scenery model first and textures them. It then makes a scene
 * node for each occupied cell and builds three tables indexed by road tile type: collision
 * constraints, 7-value path entries, and the cell type copy. The only state is the two static
 * tables, which buildCourse reads and never writes.
 */
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * A holder of static course data. It has no instance state, so buildCourse can be called whenever
 * a fresh set of nodes and tables is wanted.
 */
public final class CourseLoader
{
    // Road tile type per cell of the 16x16 course; 18 marks a cell without road
    public static final int[] cellTypes = new int[] { 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 3, 1, 1, 1, 7, 1, 7, 1, 7, 7, 13, 12, 11, 5, 18, 18, 0, 18, 18, 18, 0, 18, 8, 1, 10, 0, 18, 18, 3, 9, 5, 18, 0, 18, 18, 3, 2, 1, 2, 1, 2, 10, 18, 18, 0, 18, 0, 18, 0, 18, 3, 6, 0, 18, 0, 18, 0, 0, 18, 18, 0, 18, 0, 18, 0, 18, 0, 18, 8, 1, 2, 1, 2, 2, 17, 18, 4, 1, 10, 18, 0, 18, 0, 18, 0, 18, 0, 18, 0, 0, 18, 18, 18, 18, 0, 18, 8, 1, 9, 1, 2, 1, 2, 1, 2, 2, 14, 16, 15, 1, 10, 18, 0, 18, 18, 18, 0, 18, 0, 18, 0, 4, 5, 18, 18, 18, 0, 18, 0, 18, 18, 18, 8, 1, 9, 1, 10, 18, 0, 18, 18, 18, 0, 18, 0, 18, 18, 18, 0, 18, 18, 18, 0, 18, 0, 18, 3, 17, 0, 18, 8, 1, 1, 1, 2, 1, 1, 1, 2, 1, 6, 18, 0, 18, 0, 18, 0, 18, 18, 18, 0, 18, 18, 18, 0, 18, 18, 18, 4, 5, 0, 18, 0, 18, 18, 18, 0, 18, 18, 18, 0, 18, 18, 18, 18, 0, 0, 18, 4, 1, 1, 1, 9, 1, 1, 1, 9, 1, 13, 12, 11, 9, 6, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18 };
    // Scenery figure index per cell; 54 marks a cell without scenery
    private static final int[] objectIds;
    
    /**
     * Returns null if any model fails to load, and callers must check for that. textures must be
     * non-null and hold at least one element. The texturing loops run outside the try block, so a
     * bad textures array throws from here instead of returning null. Each call loads every model
     * again and builds new nodes.
     */
    public static final TileMap buildCourse(final Texture[] textures) {
        // One slot per cell, indexed the same way as cellTypes. A slot stays null where the cell
        // type is 18.
        final SceneNode[] roadNodes = new SceneNode[256];
        // The switch below picks road figures by their index in this array, so reordering the
        // loads changes which model each tile type shows.
        final Figure[] roadFigures = new Figure[9];
        // The length 54 is also the "no scenery" marker in objectIds, so any id below 54 is a
        // valid index here.
        final Figure[] objectFigures = new Figure[54];
        try {
            // All 63 models load before any node is built, so a failure on any file leaves nothing
            // half-built.
            roadFigures[0] = new Figure(ResourceLoader.loadBytes("/data/ID_kreuzung.mbac"));
            roadFigures[1] = new Figure(ResourceLoader.loadBytes("/data/ID_straight_xGerade.mbac"));
            roadFigures[2] = new Figure(ResourceLoader.loadBytes("/data/ID_t_minus_x.mbac"));
            roadFigures[3] = new Figure(ResourceLoader.loadBytes("/data/ID_curve_px_mz.mbac"));
            roadFigures[4] = new Figure(ResourceLoader.loadBytes("/data/ID_bridge_x_2.mbac"));
            roadFigures[5] = new Figure(ResourceLoader.loadBytes("/data/ID_bridge_x_1.mbac"));
            roadFigures[6] = new Figure(ResourceLoader.loadBytes("/data/ID_Tunnel.mbac"));
            roadFigures[7] = new Figure(ResourceLoader.loadBytes("/data/ID_Tunnel_ncl1_1.mbac"));
            roadFigures[8] = new Figure(ResourceLoader.loadBytes("/data/ID_wende_mx.mbac"));
            // The index written here is the value objectIds uses to name this model, for example
            // id 7 places the model loaded into slot 7.
            objectFigures[0] = new Figure(ResourceLoader.loadBytes("/data/advert.mbac"));
            objectFigures[1] = new Figure(ResourceLoader.loadBytes("/data/advert_z.mbac"));
            objectFigures[2] = new Figure(ResourceLoader.loadBytes("/data/bahn_kurve.mbac"));
            objectFigures[3] = new Figure(ResourceLoader.loadBytes("/data/bahn_kurve_02.mbac"));
            objectFigures[4] = new Figure(ResourceLoader.loadBytes("/data/bahn_modul.mbac"));
            objectFigures[5] = new Figure(ResourceLoader.loadBytes("/data/bahn_sign.mbac"));
            objectFigures[6] = new Figure(ResourceLoader.loadBytes("/data/bahn_z.mbac"));
            objectFigures[7] = new Figure(ResourceLoader.loadBytes("/data/bungalow.mbac"));
            objectFigures[8] = new Figure(ResourceLoader.loadBytes("/data/china.mbac"));
            objectFigures[9] = new Figure(ResourceLoader.loadBytes("/data/church.mbac"));
            objectFigures[10] = new Figure(ResourceLoader.loadBytes("/data/cont_02.mbac"));
            objectFigures[11] = new Figure(ResourceLoader.loadBytes("/data/cont_03.mbac"));
            objectFigures[12] = new Figure(ResourceLoader.loadBytes("/data/cont_04.mbac"));
            objectFigures[13] = new Figure(ResourceLoader.loadBytes("/data/cont_06.mbac"));
            objectFigures[14] = new Figure(ResourceLoader.loadBytes("/data/cont_09.mbac"));
            objectFigures[15] = new Figure(ResourceLoader.loadBytes("/data/diner.mbac"));
            objectFigures[16] = new Figure(ResourceLoader.loadBytes("/data/fernsehturm.mbac"));
            objectFigures[17] = new Figure(ResourceLoader.loadBytes("/data/hospital_01.mbac"));
            objectFigures[18] = new Figure(ResourceLoader.loadBytes("/data/hospital_02.mbac"));
            objectFigures[19] = new Figure(ResourceLoader.loadBytes("/data/hospital_03.mbac"));
            objectFigures[20] = new Figure(ResourceLoader.loadBytes("/data/indu.mbac"));
            objectFigures[21] = new Figure(ResourceLoader.loadBytes("/data/joe.mbac"));
            objectFigures[22] = new Figure(ResourceLoader.loadBytes("/data/kran.mbac"));
            objectFigures[23] = new Figure(ResourceLoader.loadBytes("/data/mall.mbac"));
            objectFigures[24] = new Figure(ResourceLoader.loadBytes("/data/moto.mbac"));
            objectFigures[25] = new Figure(ResourceLoader.loadBytes("/data/pier.mbac"));
            objectFigures[26] = new Figure(ResourceLoader.loadBytes("/data/police_modul.mbac"));
            objectFigures[27] = new Figure(ResourceLoader.loadBytes("/data/raffinerie.mbac"));
            objectFigures[28] = new Figure(ResourceLoader.loadBytes("/data/rohr.mbac"));
            objectFigures[29] = new Figure(ResourceLoader.loadBytes("/data/sas.mbac"));
            objectFigures[30] = new Figure(ResourceLoader.loadBytes("/data/schiff_bug.mbac"));
            objectFigures[31] = new Figure(ResourceLoader.loadBytes("/data/schiff_bug_02.mbac"));
            objectFigures[32] = new Figure(ResourceLoader.loadBytes("/data/schiff_heck.mbac"));
            objectFigures[33] = new Figure(ResourceLoader.loadBytes("/data/schiff_heck_02.mbac"));
            objectFigures[34] = new Figure(ResourceLoader.loadBytes("/data/schiff_mitte.mbac"));
            objectFigures[35] = new Figure(ResourceLoader.loadBytes("/data/schiff_mitte_02.mbac"));
            objectFigures[36] = new Figure(ResourceLoader.loadBytes("/data/sign_01_master.mbac"));
            objectFigures[37] = new Figure(ResourceLoader.loadBytes("/data/sign_02_master.mbac"));
            objectFigures[38] = new Figure(ResourceLoader.loadBytes("/data/sign_03_master.mbac"));
            objectFigures[39] = new Figure(ResourceLoader.loadBytes("/data/sign_04_master.mbac"));
            objectFigures[40] = new Figure(ResourceLoader.loadBytes("/data/sign_05_master.mbac"));
            objectFigures[41] = new Figure(ResourceLoader.loadBytes("/data/sign_06_master.mbac"));
            objectFigures[42] = new Figure(ResourceLoader.loadBytes("/data/sign_07_master.mbac"));
            objectFigures[43] = new Figure(ResourceLoader.loadBytes("/data/sign_08_master.mbac"));
            objectFigures[44] = new Figure(ResourceLoader.loadBytes("/data/sign_09_master.mbac"));
            objectFigures[45] = new Figure(ResourceLoader.loadBytes("/data/skyscr_01.mbac"));
            objectFigures[46] = new Figure(ResourceLoader.loadBytes("/data/skyscr_02.mbac"));
            objectFigures[47] = new Figure(ResourceLoader.loadBytes("/data/tanke.mbac"));
            objectFigures[48] = new Figure(ResourceLoader.loadBytes("/data/townhall.mbac"));
            objectFigures[49] = new Figure(ResourceLoader.loadBytes("/data/tree_01.mbac"));
            objectFigures[50] = new Figure(ResourceLoader.loadBytes("/data/tree_02.mbac"));
            objectFigures[51] = new Figure(ResourceLoader.loadBytes("/data/wasser.mbac"));
            objectFigures[52] = new Figure(ResourceLoader.loadBytes("/data/kran_02.mbac"));
            objectFigures[53] = new Figure(ResourceLoader.loadBytes("/data/cont_10.mbac"));
        }
        catch (Exception ex) {
            // Any exception from loading, such as a missing resource or a bad model, is printed
            // and turned into a null result for the whole course.
            ex.printStackTrace();
            return null;
        }
        // All nine road models share the first texture.
        for (int i = 0; i < roadFigures.length; ++i) {
            roadFigures[i].setTexture(textures[0]);
        }
        for (int j = 0; j < objectFigures.length; ++j) {
            // Scenery models get the whole texture array through the Texture[] overload of
            // setTexture, not just one texture.
            objectFigures[j].setTexture(textures);
        }
        for (int k = 0; k < roadNodes.length; ++k) {
            // Only types 0 to 17 get a node. The switch covers each of those values, so every road
            // cell ends up non-null.
            if (CourseLoader.cellTypes[k] < 18) {
                // Several tile types reuse one model under a different Y rotation. Types 0 and 1
                // are the same straight piece, type 2 is the crossing, and 3 to 6 are one curve
                // model turned by 3072, 0, 2048 and 1024. Types 7 to 10 are one T piece turned by
                // 1024, 2048, 3072 and 0.
                switch (CourseLoader.cellTypes[k]) {
                    case 0: {
                        (roadNodes[k] = new FigureNode(roadFigures[1], 2500)).setRotation(0, 1024, 0);
                        break;
                    }
                    case 1: {
                        roadNodes[k] = new FigureNode(roadFigures[1], 2500);
                        break;
                    }
                    case 2: {
                        roadNodes[k] = new FigureNode(roadFigures[0], 2500);
                        break;
                    }
                    case 3: {
                        (roadNodes[k] = new FigureNode(roadFigures[3], 2500)).setRotation(0, 3072, 0);
                        break;
                    }
                    case 4: {
                        roadNodes[k] = new FigureNode(roadFigures[3], 2500);
                        break;
                    }
                    case 5: {
                        (roadNodes[k] = new FigureNode(roadFigures[3], 2500)).setRotation(0, 2048, 0);
                        break;
                    }
                    case 6: {
                        (roadNodes[k] = new FigureNode(roadFigures[3], 2500)).setRotation(0, 1024, 0);
                        break;
                    }
                    case 7: {
                        (roadNodes[k] = new FigureNode(roadFigures[2], 2500)).setRotation(0, 1024, 0);
                        break;
                    }
                    case 8: {
                        (roadNodes[k] = new FigureNode(roadFigures[2], 2500)).setRotation(0, 2048, 0);
                        break;
                    }
                    case 9: {
                        (roadNodes[k] = new FigureNode(roadFigures[2], 2500)).setRotation(0, 3072, 0);
                        break;
                    }
                    case 10: {
                        roadNodes[k] = new FigureNode(roadFigures[2], 2500);
                        break;
                    }
                    case 11: {
                        // Types 11, 12 and 13 form a raised run: 11 slopes down toward x = 2048,
                        // 12 stays flat at the top and 13 is model 5 turned by 2048 so it slopes
                        // the other way. In cellTypes the sequence 13, 12, 11 is stored at
                        // consecutive indices.
                        roadNodes[k] = new FigureNode(roadFigures[5], 2500);
                        break;
                    }
                    case 12: {
                        roadNodes[k] = new FigureNode(roadFigures[4], 2500);
                        break;
                    }
                    case 13: {
                        (roadNodes[k] = new FigureNode(roadFigures[5], 2500)).setRotation(0, 2048, 0);
                        break;
                    }
                    case 14: {
                        // Types 14, 15 and 16 mirror the raised run below ground level. 14 goes
                        // down toward x = 2048, 15 is the same model turned by 2048, and 16 stays
                        // flat at the low level.
                        roadNodes[k] = new FigureNode(roadFigures[7], 2500);
                        break;
                    }
                    case 15: {
                        (roadNodes[k] = new FigureNode(roadFigures[7], 2500)).setRotation(0, 2048, 0);
                        break;
                    }
                    case 16: {
                        roadNodes[k] = new FigureNode(roadFigures[6], 2500);
                        break;
                    }
                    case 17: {
                        // Type 17 is the only tile whose path entry leads back to the side it is
                        // approached from; see meshes[17].
                        roadNodes[k] = new FigureNode(roadFigures[8], 2500);
                        break;
                    }
                }
            }
            else {
                // Explicit null for empty cells. TileMap receives this array with gaps wherever
                // cellTypes holds 18.
                roadNodes[k] = null;
            }
        }
        // Scenery nodes are indexed the same way as road nodes. A cell can have both a road node
        // and a scenery node.
        final SceneNode[] objectNodes = new SceneNode[256];
        for (int l = 0; l < objectNodes.length; ++l) {
            if (CourseLoader.objectIds[l] < 54) {
                // Many cells use the same id, such as 7 or 54's neighbours 49 and 50. Each gets
                // its own FigureNode, but they all wrap one shared Figure and therefore share its
                // texture setting.
                objectNodes[l] = new FigureNode(objectFigures[CourseLoader.objectIds[l]], 2500);
            }
            else {
                objectNodes[l] = null;
            }
        }
        // Per road tile type: the constraints that keep a car on the road surface
        final Constraint[][] constraints = new Constraint[19][];
        // Straight along z. The road is the strip |x| < 438.857 inside the ±2048 tile, and the two
        // BoundsConstraints cover the kerb bands on either side. Across all BoundsConstraints the
        // short mostly follows the side: 1 for low x, 0 for high x, 3 for low z, 2 for high z.
        constraints[0] = new Constraint[3];
        constraints[0][0] = new BoundsConstraint(-2048.0f, -438.857f, -2048.0f, 2048.0f, (short)1);
        constraints[0][1] = new BoundsConstraint(438.857f, 2048.0f, -2048.0f, 2048.0f, (short)0);
        // Every tile type ends with one ConfineBox or ConfinePlane over the full ±2048 square. Its
        // last argument is the road height, 0 here.
        constraints[0][2] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        constraints[1] = new Constraint[3];
        // The same straight turned to run along x, so the bands are in z: z below -438.857 and z
        // above 438.857.
        constraints[1][0] = new BoundsConstraint(-2048.0f, 2048.0f, -2048.0f, -438.857f, (short)3);
        constraints[1][1] = new BoundsConstraint(-2048.0f, 2048.0f, 438.857f, 2048.0f, (short)2);
        constraints[1][2] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        // Crossing. Each corner outside both roads is split into pieces. Taking the low-x, low-z
        // corner: one rectangle runs from x -2048 to -438.857 and z -2048 to -877.714, and another
        // from x -2048 to -877.714 and z -877.714 to -438.857. The square left between 438.857 and
        // 877.714 (twice the half-width) goes to the EdgeConstraints below.
        constraints[2] = new Constraint[13];
        constraints[2][0] = new BoundsConstraint(-2048.0f, -438.857f, -2048.0f, -877.714f, (short)1);
        constraints[2][1] = new BoundsConstraint(-2048.0f, -877.714f, -877.714f, -438.857f, (short)3);
        constraints[2][2] = new BoundsConstraint(438.857f, 2048.0f, -2048.0f, -877.714f, (short)0);
        constraints[2][3] = new BoundsConstraint(877.714f, 2048.0f, -877.714f, -438.857f, (short)3);
        constraints[2][4] = new BoundsConstraint(-2048.0f, -438.857f, 877.714f, 2048.0f, (short)1);
        constraints[2][5] = new BoundsConstraint(-2048.0f, -877.714f, 438.857f, 877.714f, (short)2);
        constraints[2][6] = new BoundsConstraint(438.857f, 2048.0f, 877.714f, 2048.0f, (short)0);
        constraints[2][7] = new BoundsConstraint(877.714f, 2048.0f, 438.857f, 877.714f, (short)2);
        // Four EdgeConstraints cover the inner corner squares, each spanning 438.857 to 877.714 in
        // magnitude on both axes, one per corner.
        constraints[2][8] = new EdgeConstraint(-877.714f, -438.857f, -877.714f, -438.857f, (short)3);
        constraints[2][9] = new EdgeConstraint(438.857f, 877.714f, -877.714f, -438.857f, (short)1);
        constraints[2][10] = new EdgeConstraint(-877.714f, -438.857f, 438.857f, 877.714f, (short)2);
        constraints[2][11] = new EdgeConstraint(438.857f, 877.714f, 438.857f, 877.714f, (short)0);
        constraints[2][12] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        constraints[3] = new Constraint[3];
        // Curve around the (2048, 2048) corner. The centre line is at radius 2048, and the road
        // keeps the half-width 438.857 of the straights, so the inner limit is 2048 - 438.857 =
        // 1609.143 (flag true) and the outer is 2048 + 438.857 = 2486.857 (flag false).
        constraints[3][0] = new DistanceConstraint(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 1609.143f, 2048.0f, 2048.0f, true);
        constraints[3][1] = new DistanceConstraint(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 2486.857f, 2048.0f, 2048.0f, false);
        constraints[3][2] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        constraints[4] = new Constraint[3];
        // Types 4, 5 and 6 use the same two radii around the other corners: (2048, -2048), (-2048,
        // 2048) and (-2048, -2048).
        constraints[4][0] = new DistanceConstraint(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 1609.143f, 2048.0f, -2048.0f, true);
        constraints[4][1] = new DistanceConstraint(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 2486.857f, 2048.0f, -2048.0f, false);
        constraints[4][2] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        constraints[5] = new Constraint[3];
        constraints[5][0] = new DistanceConstraint(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 1609.143f, -2048.0f, 2048.0f, true);
        constraints[5][1] = new DistanceConstraint(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 2486.857f, -2048.0f, 2048.0f, false);
        constraints[5][2] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        constraints[6] = new Constraint[3];
        constraints[6][0] = new DistanceConstraint(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 1609.143f, -2048.0f, -2048.0f, true);
        constraints[6][1] = new DistanceConstraint(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 2486.857f, -2048.0f, -2048.0f, false);
        constraints[6][2] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        // T pieces 7 to 10 each keep one full-width band on the closed side and the two corner
        // splits with their EdgeConstraints on the open side. This gives 8 constraints against the
        // crossing's 13.
        constraints[7] = new Constraint[8];
        constraints[7][0] = new BoundsConstraint(-2048.0f, 2048.0f, -2048.0f, -438.857f, (short)3);
        constraints[7][1] = new BoundsConstraint(-2048.0f, -438.857f, 877.714f, 2048.0f, (short)1);
        constraints[7][2] = new BoundsConstraint(-2048.0f, -877.714f, 438.857f, 877.714f, (short)2);
        constraints[7][3] = new BoundsConstraint(438.857f, 2048.0f, 877.714f, 2048.0f, (short)0);
        constraints[7][4] = new BoundsConstraint(877.714f, 2048.0f, 438.857f, 877.714f, (short)2);
        constraints[7][5] = new EdgeConstraint(-877.714f, -438.857f, 438.857f, 877.714f, (short)2);
        constraints[7][6] = new EdgeConstraint(438.857f, 877.714f, 438.857f, 877.714f, (short)0);
        constraints[7][7] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        // Type 8 closes the low-x side with the band x < -438.857.
        constraints[8] = new Constraint[8];
        constraints[8][0] = new BoundsConstraint(-2048.0f, -438.857f, -2048.0f, 2048.0f, (short)1);
        constraints[8][1] = new BoundsConstraint(438.857f, 2048.0f, -2048.0f, -877.714f, (short)0);
        constraints[8][2] = new BoundsConstraint(877.714f, 2048.0f, -877.714f, -438.857f, (short)3);
        constraints[8][3] = new BoundsConstraint(438.857f, 2048.0f, 877.714f, 2048.0f, (short)0);
        constraints[8][4] = new BoundsConstraint(877.714f, 2048.0f, 438.857f, 877.714f, (short)2);
        constraints[8][5] = new EdgeConstraint(438.857f, 877.714f, -877.714f, -438.857f, (short)1);
        constraints[8][6] = new EdgeConstraint(438.857f, 877.714f, 438.857f, 877.714f, (short)0);
        constraints[8][7] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        // Type 9 closes the high-z side with the band z > 438.857.
        constraints[9] = new Constraint[8];
        constraints[9][0] = new BoundsConstraint(-2048.0f, 2048.0f, 438.857f, 2048.0f, (short)2);
        constraints[9][1] = new BoundsConstraint(-2048.0f, -438.857f, -2048.0f, -877.714f, (short)1);
        constraints[9][2] = new BoundsConstraint(-2048.0f, -877.714f, -877.714f, -438.857f, (short)3);
        constraints[9][3] = new BoundsConstraint(438.857f, 2048.0f, -2048.0f, -877.714f, (short)0);
        constraints[9][4] = new BoundsConstraint(877.714f, 2048.0f, -877.714f, -438.857f, (short)3);
        constraints[9][5] = new EdgeConstraint(-877.714f, -438.857f, -877.714f, -438.857f, (short)3);
        constraints[9][6] = new EdgeConstraint(438.857f, 877.714f, -877.714f, -438.857f, (short)1);
        constraints[9][7] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        // Type 10 closes the high-x side with the band x > 438.857.
        constraints[10] = new Constraint[8];
        constraints[10][0] = new BoundsConstraint(438.857f, 2048.0f, -2048.0f, 2048.0f, (short)0);
        constraints[10][1] = new BoundsConstraint(-2048.0f, -438.857f, -2048.0f, -877.714f, (short)1);
        constraints[10][2] = new BoundsConstraint(-2048.0f, -877.714f, -877.714f, -438.857f, (short)3);
        constraints[10][3] = new BoundsConstraint(-2048.0f, -438.857f, 877.714f, 2048.0f, (short)1);
        constraints[10][4] = new BoundsConstraint(-2048.0f, -877.714f, 438.857f, 877.714f, (short)2);
        constraints[10][5] = new EdgeConstraint(-877.714f, -438.857f, -877.714f, -438.857f, (short)3);
        constraints[10][6] = new EdgeConstraint(-877.714f, -438.857f, 438.857f, 877.714f, (short)2);
        constraints[10][7] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        // Types 11 to 16 share the z bands of type 1, so they are straights along x and differ
        // only in their last, height-giving constraint. Entries 11 to 13 are filled out of numeric
        // order, which has no effect because each slot is written once.
        constraints[13] = new Constraint[3];
        constraints[13][0] = new BoundsConstraint(-2048.0f, 2048.0f, -2048.0f, -438.857f, (short)3);
        constraints[13][1] = new BoundsConstraint(-2048.0f, 2048.0f, 438.857f, 2048.0f, (short)2);
        // The trailing triples put the surface at y 0 on the x = -2048 edge and at 721.445 on the
        // x = 2048 edge, for z at ±438.857. This rises across the tile to meet the flat height of
        // type 12.
        constraints[13][2] = new ConfinePlane(-2048.0f, 2048.0f, -2048.0f, 2048.0f, -2048.0f, 0.0f, 438.857f, -2048.0f, 0.0f, -438.857f, 2048.0f, 721.445f, 438.857f);
        constraints[12] = new Constraint[3];
        constraints[12][0] = new BoundsConstraint(-2048.0f, 2048.0f, -2048.0f, -438.857f, (short)3);
        constraints[12][1] = new BoundsConstraint(-2048.0f, 2048.0f, 438.857f, 2048.0f, (short)2);
        // Flat at 721.445, the top level that types 11 and 13 slope to.
        constraints[12][2] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 721.445f);
        constraints[11] = new Constraint[3];
        constraints[11][0] = new BoundsConstraint(-2048.0f, 2048.0f, -2048.0f, -438.857f, (short)3);
        constraints[11][1] = new BoundsConstraint(-2048.0f, 2048.0f, 438.857f, 2048.0f, (short)2);
        // The reverse of type 13: 721.445 at x = -2048 falling to 0 at x = 2048.
        constraints[11][2] = new ConfinePlane(-2048.0f, 2048.0f, -2048.0f, 2048.0f, -2048.0f, 721.445f, 438.857f, -2048.0f, 721.445f, -438.857f, 2048.0f, 0.0f, 438.857f);
        constraints[14] = new Constraint[3];
        constraints[14][0] = new BoundsConstraint(-2048.0f, 2048.0f, -2048.0f, -438.857f, (short)3);
        constraints[14][1] = new BoundsConstraint(-2048.0f, 2048.0f, 438.857f, 2048.0f, (short)2);
        // Type 14 falls from 0 at x = -2048 to -721.445 at x = 2048. Type 15 is its reverse.
        constraints[14][2] = new ConfinePlane(-2048.0f, 2048.0f, -2048.0f, 2048.0f, -2048.0f, 0.0f, 438.857f, -2048.0f, 0.0f, -438.857f, 2048.0f, -721.445f, 438.857f);
        constraints[15] = new Constraint[3];
        constraints[15][0] = new BoundsConstraint(-2048.0f, 2048.0f, -2048.0f, -438.857f, (short)3);
        constraints[15][1] = new BoundsConstraint(-2048.0f, 2048.0f, 438.857f, 2048.0f, (short)2);
        constraints[15][2] = new ConfinePlane(-2048.0f, 2048.0f, -2048.0f, 2048.0f, -2048.0f, -721.445f, 438.857f, -2048.0f, -721.445f, -438.857f, 2048.0f, 0.0f, 438.857f);
        constraints[16] = new Constraint[3];
        constraints[16][0] = new BoundsConstraint(-2048.0f, 2048.0f, -2048.0f, -438.857f, (short)3);
        constraints[16][1] = new BoundsConstraint(-2048.0f, 2048.0f, 438.857f, 2048.0f, (short)2);
        // Flat at -721.445, the low level that types 14 and 15 reach.
        constraints[16][2] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, -721.445f);
        constraints[17] = new Constraint[4];
        // Type 17 keeps the car inside a circle of radius 1600 around the tile centre for x from
        // -1526.163 to 2048. West of that, the two ConfineRects cover z beyond ±438.857, leaving
        // the straight strip that joins the x = -2048 edge.
        constraints[17][0] = new DistanceConstraint(-1526.163f, 2048.0f, -2048.0f, 2048.0f, 1600.0f, 0.0f, 0.0f, false);
        constraints[17][1] = new ConfineRect(-2048.0f, -1526.163f, -2048.0f, -438.857f);
        constraints[17][2] = new ConfineRect(-2048.0f, -1526.163f, 438.857f, 2048.0f);
        constraints[17][3] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        constraints[18] = new Constraint[1];
        // Empty cells only get the ground-level box, so index 18 is never null even though those
        // cells have no road node.
        constraints[18][0] = new ConfineBox(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
        final int[] cells = new int[256];
        // TileMap gets its own copy, so any change it makes to its cell array cannot alter the
        // shared static cellTypes.
        for (int n = 0; n < cells.length; ++n) {
            cells[n] = CourseLoader.cellTypes[n];
        }
        // Per road tile type: four groups of 7-value entries, a group left null where the tile has none
        final MeshData[] meshes = new MeshData[19];
        // Declared null so that type 0 has only the second and fourth groups. These are the two
        // directions along z that its straight allows.
        final int[][] mesh0First = null;
        final int[][] mesh0Third = null;
        final int[][] mesh0Second = new int[1][];
        final int[][] mesh0Fourth = new int[1][];
        // Layout seen in every entry: a side code, then two x, y, z points, with the second point
        // on the tile edge the code names. The codes are 0 for x = -2048, 1 for z = -2048, 2 for x
        // = 2048 and 3 for z = 2048. Here code 1 goes through (0, 0, -1024) to (0, 0, -2048).
        mesh0Second[0] = new int[] { 1, 0, 0, -1024, 0, 0, -2048 };
        mesh0Fourth[0] = new int[] { 3, 0, 0, 1024, 0, 0, 2048 };
        meshes[0] = new MeshData(mesh0First, mesh0Second, mesh0Third, mesh0Fourth);
        final int[][] mesh1First = new int[1][];
        final int[][] mesh1Third = new int[1][];
        mesh1First[0] = new int[] { 0, -1024, 0, 0, -2048, 0, 0 };
        mesh1Third[0] = new int[] { 2, 1024, 0, 0, 2048, 0, 0 };
        meshes[1] = new MeshData(mesh1First, null, mesh1Third, null);
        // Crossing: each group has three entries. Group k first lists code k through its midpoint,
        // then the two side codes through the centre (0, 0, 0), and never the code opposite k. For
        // example, the first group holds codes 0, 1 and 3 but not 2.
        final int[][] mesh2First = new int[3][];
        final int[][] mesh2Second = new int[3][];
        final int[][] mesh2Third = new int[3][];
        final int[][] mesh2Fourth = new int[3][];
        mesh2First[0] = new int[] { 0, -1024, 0, 0, -2048, 0, 0 };
        mesh2First[1] = new int[] { 1, 0, 0, 0, 0, 0, -2048 };
        mesh2First[2] = new int[] { 3, 0, 0, 0, 0, 0, 2048 };
        mesh2Second[0] = new int[] { 1, 0, 0, -1024, 0, 0, -2048 };
        mesh2Second[1] = new int[] { 0, 0, 0, 0, -2048, 0, 0 };
        mesh2Second[2] = new int[] { 2, 0, 0, 0, 2048, 0, 0 };
        mesh2Third[0] = new int[] { 2, 1024, 0, 0, 2048, 0, 0 };
        mesh2Third[1] = new int[] { 1, 0, 0, 0, 0, 0, -2048 };
        mesh2Third[2] = new int[] { 3, 0, 0, 0, 0, 0, 2048 };
        mesh2Fourth[0] = new int[] { 3, 0, 0, 1024, 0, 0, 2048 };
        mesh2Fourth[1] = new int[] { 0, 0, 0, 0, -2048, 0, 0 };
        mesh2Fourth[2] = new int[] { 2, 0, 0, 0, 2048, 0, 0 };
        meshes[2] = new MeshData(mesh2First, mesh2Second, mesh2Third, mesh2Fourth);
        final int[][] mesh3First = new int[1][];
        final int[][] mesh3Second = new int[1][];
        // Curve paths cut through a point 600 from the centre on both axes on the arc's side,
        // instead of through the centre. Type 3 uses (600, 0, 600) and links codes 3 and 2, the
        // edges around its (2048, 2048) constraint corner.
        mesh3First[0] = new int[] { 3, 600, 0, 600, 0, 0, 2048 };
        mesh3Second[0] = new int[] { 2, 600, 0, 600, 2048, 0, 0 };
        meshes[3] = new MeshData(mesh3First, mesh3Second, null, null);
        final int[][] mesh4First = new int[1][];
        final int[][] mesh4Fourth = new int[1][];
        mesh4First[0] = new int[] { 1, 600, 0, -600, 0, 0, -2048 };
        mesh4Fourth[0] = new int[] { 2, 600, 0, -600, 2048, 0, 0 };
        meshes[4] = new MeshData(mesh4First, null, null, mesh4Fourth);
        final int[][] mesh5Second = new int[1][];
        final int[][] mesh5Third = new int[1][];
        mesh5Third[0] = new int[] { 3, -600, 0, 600, 0, 0, 2048 };
        mesh5Second[0] = new int[] { 0, -600, 0, 600, -2048, 0, 0 };
        meshes[5] = new MeshData(null, mesh5Second, mesh5Third, null);
        final int[][] mesh6Third = new int[1][];
        final int[][] mesh6Fourth = new int[1][];
        mesh6Third[0] = new int[] { 1, -600, 0, -600, 0, 0, -2048 };
        mesh6Fourth[0] = new int[] { 0, -600, 0, -600, -2048, 0, 0 };
        meshes[6] = new MeshData(null, null, mesh6Third, mesh6Fourth);
        // Type 7 has no fourth group, and no entry in it uses code 1. This matches its
        // constraints, which wall off the z = -2048 side.
        final int[][] mesh7First = new int[2][];
        final int[][] mesh7Second = new int[2][];
        final int[][] mesh7Third = new int[2][];
        mesh7First[0] = new int[] { 0, -1024, 0, 0, -2048, 0, 0 };
        mesh7First[1] = new int[] { 3, 0, 0, 0, 0, 0, 2048 };
        mesh7Second[0] = new int[] { 0, 0, 0, 0, -2048, 0, 0 };
        mesh7Second[1] = new int[] { 2, 0, 0, 0, 2048, 0, 0 };
        mesh7Third[0] = new int[] { 2, 1024, 0, 0, 2048, 0, 0 };
        mesh7Third[1] = new int[] { 3, 0, 0, 0, 0, 0, 2048 };
        meshes[7] = new MeshData(mesh7First, mesh7Second, mesh7Third, null);
        final int[][] mesh8First = new int[2][];
        final int[][] mesh8Second = new int[2][];
        final int[][] mesh8Fourth = new int[2][];
        mesh8First[0] = new int[] { 1, 0, 0, 0, 0, 0, -2048 };
        mesh8First[1] = new int[] { 3, 0, 0, 0, 0, 0, 2048 };
        mesh8Second[0] = new int[] { 1, 0, 0, -1024, 0, 0, -2048 };
        mesh8Second[1] = new int[] { 2, 0, 0, 0, 2048, 0, 0 };
        mesh8Fourth[0] = new int[] { 3, 0, 0, 1024, 0, 0, 2048 };
        mesh8Fourth[1] = new int[] { 2, 0, 0, 0, 2048, 0, 0 };
        meshes[8] = new MeshData(mesh8First, mesh8Second, null, mesh8Fourth);
        final int[][] mesh9First = new int[2][];
        final int[][] mesh9Third = new int[2][];
        final int[][] mesh9Fourth = new int[2][];
        mesh9First[0] = new int[] { 0, -1024, 0, 0, -2048, 0, 0 };
        mesh9First[1] = new int[] { 1, 0, 0, 0, 0, 0, -2048 };
        mesh9Third[0] = new int[] { 2, 1024, 0, 0, 2048, 0, 0 };
        mesh9Third[1] = new int[] { 1, 0, 0, 0, 0, 0, -2048 };
        mesh9Fourth[0] = new int[] { 0, 0, 0, 0, -2048, 0, 0 };
        mesh9Fourth[1] = new int[] { 2, 0, 0, 0, 2048, 0, 0 };
        meshes[9] = new MeshData(mesh9First, null, mesh9Third, mesh9Fourth);
        final int[][] mesh10Second = new int[2][];
        final int[][] mesh10Third = new int[2][];
        final int[][] mesh10Fourth = new int[2][];
        mesh10Second[0] = new int[] { 1, 0, 0, -1024, 0, 0, -2048 };
        mesh10Second[1] = new int[] { 0, 0, 0, 0, -2048, 0, 0 };
        mesh10Third[0] = new int[] { 1, 0, 0, 0, 0, 0, -2048 };
        mesh10Third[1] = new int[] { 3, 0, 0, 0, 0, 0, 2048 };
        mesh10Fourth[0] = new int[] { 3, 0, 0, 1024, 0, 0, 2048 };
        mesh10Fourth[1] = new int[] { 0, 0, 0, 0, -2048, 0, 0 };
        meshes[10] = new MeshData(null, mesh10Second, mesh10Third, mesh10Fourth);
        final int[][] mesh11First = new int[1][];
        final int[][] mesh11Third = new int[1][];
        // Slope entries carry height in the middle value of each point. Type 11 goes through y 360
        // to 721 at x = -2048 and to 0 at x = 2048, matching its ConfinePlane heights rounded to
        // whole numbers.
        mesh11First[0] = new int[] { 0, -1024, 360, 0, -2048, 721, 0 };
        mesh11Third[0] = new int[] { 2, 1024, 360, 0, 2048, 0, 0 };
        meshes[11] = new MeshData(mesh11First, null, mesh11Third, null);
        final int[][] mesh12First = new int[1][];
        final int[][] mesh12Third = new int[1][];
        // Both ends sit at 721, the integer form of the 721.445 used by constraints[12].
        mesh12First[0] = new int[] { 0, -1024, 721, 0, -2048, 721, 0 };
        mesh12Third[0] = new int[] { 2, 1024, 721, 0, 2048, 721, 0 };
        meshes[12] = new MeshData(mesh12First, null, mesh12Third, null);
        final int[][] mesh13First = new int[1][];
        final int[][] mesh13Third = new int[1][];
        mesh13First[0] = new int[] { 0, -1024, 360, 0, -2048, 0, 0 };
        mesh13Third[0] = new int[] { 2, 1024, 360, 0, 2048, 721, 0 };
        meshes[13] = new MeshData(mesh13First, null, mesh13Third, null);
        final int[][] mesh14First = new int[1][];
        final int[][] mesh14Third = new int[1][];
        // Types 14 to 16 use the same entry shape with negative heights, down to -721, matching
        // their constraints.
        mesh14First[0] = new int[] { 0, -1024, -360, 0, -2048, 0, 0 };
        mesh14Third[0] = new int[] { 2, 1024, -360, 0, 2048, -721, 0 };
        meshes[14] = new MeshData(mesh14First, null, mesh14Third, null);
        final int[][] mesh15First = new int[1][];
        final int[][] mesh15Third = new int[1][];
        mesh15First[0] = new int[] { 0, -1024, -360, 0, -2048, -721, 0 };
        mesh15Third[0] = new int[] { 2, 1024, -360, 0, 2048, 0, 0 };
        meshes[15] = new MeshData(mesh15First, null, mesh15Third, null);
        final int[][] mesh16First = new int[1][];
        final int[][] mesh16Third = new int[1][];
        mesh16First[0] = new int[] { 0, -1024, -721, 0, -2048, -721, 0 };
        mesh16Third[0] = new int[] { 2, 1024, -721, 0, 2048, -721, 0 };
        meshes[16] = new MeshData(mesh16First, null, mesh16Third, null);
        final int[][] mesh17Third = new int[1][];
        // The one entry lives in the third group yet has code 0, the opposite side. This is the
        // only entry in the table that points back against its group.
        mesh17Third[0] = new int[] { 0, 0, 0, 0, -2048, 0, 0 };
        meshes[17] = new MeshData(null, null, mesh17Third, null);
        // No path entries for empty cells. All four groups are null, but the MeshData object
        // exists, so indexing meshes by any cell type from 0 to 18 gives a non-null value.
        meshes[18] = new MeshData(null, null, null, null);
        // The 16 and 16 are the grid dimensions that match the 256 cells in each per-cell array.
        return new TileMap(roadNodes, objectNodes, cells, constraints, meshes, 16, 16, 1);
    }
    
    static {
        // One scenery id per cell, indexed like cellTypes. Values run from 0 to 53 as indices into
        // objectFigures, and 54 leaves the cell without scenery. Ids such as 7, 49, 50 and 51
        // repeat across many cells.
        objectIds = new int[] { 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 51, 54, 54, 54, 54, 54, 49, 54, 49, 40, 2, 44, 4, 44, 41, 4, 51, 4, 4, 4, 54, 0, 50, 50, 50, 6, 54, 0, 47, 45, 0, 54, 51, 10, 11, 52, 54, 54, 50, 16, 54, 6, 54, 45, 45, 15, 26, 54, 51, 12, 54, 33, 54, 0, 50, 54, 54, 6, 46, 54, 46, 45, 0, 54, 51, 14, 54, 35, 54, 54, 50, 49, 50, 6, 54, 8, 45, 45, 54, 54, 51, 53, 13, 31, 54, 0, 50, 49, 50, 3, 46, 54, 54, 45, 0, 24, 51, 27, 27, 22, 4, 36, 4, 4, 4, 5, 47, 29, 54, 45, 42, 54, 51, 54, 54, 38, 54, 54, 7, 7, 7, 54, 46, 45, 46, 49, 54, 54, 51, 27, 27, 34, 54, 0, 7, 54, 7, 49, 54, 54, 54, 49, 9, 49, 51, 20, 27, 30, 54, 54, 7, 7, 7, 54, 50, 48, 50, 54, 50, 49, 51, 54, 54, 21, 54, 37, 54, 54, 19, 18, 54, 54, 54, 49, 49, 23, 51, 28, 20, 25, 54, 0, 7, 7, 7, 17, 54, 7, 7, 0, 54, 54, 51, 54, 54, 25, 54, 54, 7, 7, 7, 54, 7, 7, 7, 54, 54, 54, 51, 20, 28, 25, 54, 54, 49, 1, 49, 43, 49, 1, 49, 39, 54, 54, 51, 54, 54, 22, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 51, 54, 54, 54 };
    }
}
