// Stand-in for the headset link library's band power reading (a device, not rebuilt here).
package devin.com.linkmanager.bean;

public class Power {
    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int middleGamma;
    public int fancyDegree;
    public int electric;
}
