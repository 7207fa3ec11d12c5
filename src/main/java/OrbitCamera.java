/*
 * Free camera set by an explicit position and pitch, yaw and roll angles. The setters and
 * translate only store values, and update rebuilds the view from them, so changes appear only
 * after the next update. Both scratch matrices are static and created by the first instance, so
 * every instance shares them inside updateMatrix.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class OrbitCamera extends Camera {

    public OrbitCamera(int width, int height) {
        super(10, 32767, 1024, width, height);
        if (rotationTrans == null) {
            rotationTrans = new AffineTrans();
        }
        if (scratchTrans == null) {
            scratchTrans = new AffineTrans();
        }
        pitch = 0;
        yaw = 0;
        roll = 0;
        posX = 0;
        posY = 0;
        posZ = 0;
    }
    
    private static AffineTrans rotationTrans;
    private static AffineTrans scratchTrans;
    private int pitch;
    private int yaw;
    private int roll;
    private int posX;
    private int posY;
    private int posZ;

    public final Vector3D getPosition(Vector3D out) {
        out.set(posX, posY, posZ);
        return out;
    }

    public final void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public final void setAngles(int pitchDeg, int yawDeg, int rollDeg) {
        pitch = pitchDeg;
        yaw = yawDeg;
        roll = rollDeg;
    }

    public final void translate(int dx, int dy, int dz) {
        posX += dx;
        posY += dy;
        posZ += dz;
    }

    private void updateMatrix() {
        rotationTrans.setIdentity();
        scratchTrans.setIdentity();
        
        // Roll gets an extra 2048, half of the library's 4096-unit turn, before the X and Y
        // rotations are multiplied on.
        rotationTrans.rotationZ(-roll + 2048);
        
        scratchTrans.rotationX(-pitch);
        rotationTrans.mul(scratchTrans);
        
        scratchTrans.rotationY(-yaw);
        rotationTrans.mul(scratchTrans);
        
        scratchTrans.setIdentity();
        scratchTrans.m03 = -posX;
        scratchTrans.m13 = -posY;
        scratchTrans.m23 = -posZ;
        
        // view = rotation × translation, so world points are first shifted by minus the camera
        // position and then turned by the negated angles.
        super.view.mul(rotationTrans, scratchTrans);
    }

    public final void update(long timeDelta) {
        updateMatrix();
    }
}
