package com.dalvebex.service_noedit;

// Overkill for what we're doing but at least it's somewhat functional
public class Quaternion {
    /**
     * x, y and z are the vector part and w is the scalar. roll, pitch and yaw change only in
     * calculateEuler(); no other method updates them.
     */
    public float x;
    public float y;
    public float z;
    public float w;
    public float roll;
    public float pitch;
    public float yaw;

    // Construct with no rotation
    public Quaternion() {
        reset();
    }

    /**
     * Copies only the four components; the Euler fields are not copied.
     */
    public void clone(Quaternion q) {
        x = q.x;
        y = q.y;
        z = q.z;
        w = q.w;
    }

    /**
     * The result is in radians and assumes unit length. Float drift that pushes w past ±1 makes
     * acos return NaN.
     */
    public float getVectorRotation() {
        // Standard form - need to be able to th form of q = cos(t/2) + (x, y, z) sin(t/2);
        return 2 * acos(w);
    }

    public float getVectorX() {
        float mag;
        // With a zero vector part, as after reset(), this divides 0 by 0 and gives NaN.
        mag = sqrt(x * x + y * y + z * z);
        return x / mag;
    }

    public float getVectorY() {
        float mag;
        mag = sqrt(x * x + y * y + z * z);
        return y / mag;
    }

    public float getVectorZ() {
        float mag;
        mag = sqrt(x * x + y * y + z * z);
        return z / mag;
    }

    public void calculateEuler() {
        // pitch is asin(2 * test). Near ±0.5 the general formulas break down at ±90 degrees, so
        // pitch is pinned, roll is set to 0 and yaw comes from x and w alone.
        double test = x * y + z * w;
        // singularity at north pole
        if (test > 0.499) // this value may need tweaking
        {
            yaw = (float) (2 * Math.atan2(x, w));
            pitch = (float) Math.PI / 2;
            roll = 0;
            return;
        }
        // singularity at south pole
        if (test < -0.499) // this value may need tweaking
        {
            yaw = (float) (-2 * Math.atan2(x, w));
            pitch = -(float) Math.PI / 2;
            roll = 0;
            return;
        }
        double sqx = x * x;
        double sqy = y * y;
        double sqz = z * z;
        yaw = (float) Math.atan2(2 * y * w - 2 * x * z, 1 - 2 * sqy - 2 * sqz);
        pitch = (float) Math.asin(2 * test);
        roll = (float) Math.atan2(2 * x * w - 2 * y * z, (float) (1 - 2 * sqx - 2 * sqz));
    }


    /**
     * Arguments are in radians, in bank, attitude, heading order.
     */
    public void setEuler(double bank, double attitude, double heading) {
        // Assuming the angles are in radians.
        double c1 = Math.cos(heading / 2);
        double s1 = Math.sin(heading / 2);
        double c2 = Math.cos(attitude / 2);
        double s2 = Math.sin(attitude / 2);
        double c3 = Math.cos(bank / 2);
        double s3 = Math.sin(bank / 2);
        double c1c2 = c1 * c2;
        double s1s2 = s1 * s2;
        w = (float) (c1c2 * c3 - s1s2 * s3);
        x = (float) (c1c2 * s3 + s1s2 * c3);
        y = (float) (s1 * c2 * c3 + c1 * s2 * s3);
        z = (float) (c1 * s2 * c3 - s1 * c2 * s3);
    }

    // Create from euler angles
    public void setEulerJohn(float roll, float pitch, float yaw) {
        // The parameters shadow the roll, pitch and yaw fields, which stay unchanged. This uses a
        // different component formula from setEuler().
        w = cos(roll / 2) * cos(pitch / 2) * cos(yaw / 2) + sin(roll / 2) * sin(pitch / 2) * sin(yaw / 2);
        x = sin(roll / 2) * cos(pitch / 2) * cos(yaw / 2) - cos(roll / 2) * sin(pitch / 2) * sin(yaw / 2);
        y = cos(roll / 2) * sin(pitch / 2) * cos(yaw / 2) + sin(roll / 2) * cos(pitch / 2) * sin(yaw / 2);
        z = cos(roll / 2) * cos(pitch / 2) * sin(yaw / 2) - sin(roll / 2) * sin(pitch / 2) * cos(yaw / 2);
    }

    public void reset() {
        z = 0;
        y = 0;
        x = 0;
        w = 1;
    }

    // NOTE: Could be optimised to take advantage of normalised one quaternion
    // as we don't need the vector portion of the other
    public void setRotation(float matX, float matY, float matZ, float angle) {
        // A rotation is exp(ωθ/2) where exp is matrix exponentiation..
        // We can define this in quaternion as q = cos(θ/2) + ω sin(θ/2)
        // Given a vector here we will assume we want to rotate about it
        float ang = angle * 0.5f; //sin(x) where x = theta/2
        float sa = sin(ang);

        // The axis must be unit length for a unit result. For example, axis (0,0,1) with angle π
        // gives x=0, y=0, z=1, w=0.
        x = matX * sa;
        y = matY * sa;
        z = matZ * sa;
        w = cos(ang);
    }

    // Right-handed as defined in Wikipedia
    // Could potentially implement the copy ctor so that the caller uses it
    public Quaternion mul(Quaternion b) {
        // Returns this * b as a new object. The order matters because the product is not
        // commutative.
        Quaternion ret = new Quaternion();
        ret.x = x * b.w + y * b.z - z * b.y + w * b.x;
        ret.y = -x * b.z + y * b.w + z * b.x + w * b.y;
        ret.z = x * b.y - y * b.x + z * b.w + w * b.z;
        ret.w = -x * b.x - y * b.y - z * b.z + w * b.w;
        return ret;
    }

    // Same as above but store in this
    public void mulInplace(Quaternion b) {
        // these need to be temporary otherwise self mult
        // will fail
        float tX = x * b.w + y * b.z - z * b.y + w * b.x;
        float tY = -x * b.z + y * b.w + z * b.x + w * b.y;
        float tZ = x * b.y - y * b.x + z * b.w + w * b.z;
        float tW = -x * b.x - y * b.y - z * b.z + w * b.w;
        x = tX;
        y = tY;
        z = tZ;
        w = tW;
    }

    // Just to test equality
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Quaternion)) {
            return false;
        }
        Quaternion comp = (Quaternion) o;
        // Exact float comparison. q and -q describe the same rotation but compare unequal.
        if ((x != comp.x) || (y != comp.y) || (z != comp.z) || (w != comp.w)) {
            return false;
        }
        return true;
    }

    public Quaternion conjugate() {
        // The conjugate is the inverse only for a unit quaternion.
        Quaternion conj = new Quaternion();
        conj.x = -x;
        conj.y = -y;
        conj.z = -z;
        conj.w = w;
        return conj;
    }

    /**
     * Returns a new object and leaves this one unchanged.
     */
    public Quaternion scale(float scalar) {
        Quaternion ret = new Quaternion();

        ret.x = x * scalar;
        ret.y = y * scalar;
        ret.z = z * scalar;
        ret.w = w * scalar;

        return ret;
    }

    private float cos(float val) {
        return (float) Math.cos(val);
    }

    private float sin(float val) {
        return (float) Math.sin(val);
    }

    private float acos(float val) {
        return (float) Math.acos(val);
    }

    private float sqrt(float val) {
        return (float) Math.sqrt(val);
    }


}
