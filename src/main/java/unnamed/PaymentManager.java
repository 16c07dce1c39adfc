/*
 * Holds payment and settings state, mostly in static fields shared by every instance and read or
 * cleared by other classes, such as worker, which the MIDlet's destroyApp sets to null. start,
 * stop, onPurchaseDone and run have empty bodies, so the MIDlet's startApp call to start returns
 * at once. initNoPayment only sets noPaymentMode and reports 0.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PaymentManager
    implements Runnable
{

    /**
     * midlet, selectedItem and levelIndex are static, so each new instance overwrites the values
     * seen by all others; only lock belongs to the instance.
     */
    public PaymentManager(MIDlet midlet1, int i, int j)
    {
        midlet = midlet1;
        selectedItem = i;
        levelIndex = j;
        lock = new Object();
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    public void onPurchaseDone()
    {
    }

    public void run()
    {
        
    }

    public int initNoPayment()
    {
        System.out.println("Init NoPayment");
        noPaymentMode = true;
        return 0;
    }

    private static RecordStore recordStore = null;
    public static int purchaseCount = 0;
    public static boolean noPaymentMode = false;
    public static int pendingCount = 0;
    public static StringBuffer messageBuffer = new StringBuffer("");
    public static StringBuffer inputBuffer = new StringBuffer("");
    public static StringBuffer messageLines[];
    public static StringBuffer inputLines[];
    private static String websiteUrl = "http://www.studio.example/";
    public static int fileCount = 0;
    public static int fileIndex = 0;
    public static int levelIndex = -1;
    public static int selectedItem = -1;
    public static int lastItem = -1;
    public static boolean exitRequested = false;
    public static boolean musicEnabled = false;
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = true;
    public static boolean paused = false;
    public static int counter = 0;
    private Object lock;
    public static Thread worker;
    private static MIDlet midlet;

}
