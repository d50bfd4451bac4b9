// Stand-in for the headset link library's head angle reading (a device, not rebuilt here).
package devin.com.linkmanager.bean;

public class Angle {
    public float yaw;
    public float bow;
    public float across;
}
