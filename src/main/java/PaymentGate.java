/*
 * Holds payment state in public static fields that other code reads directly. The constructor
 * stores the MIDlet and the two values it is given into those statics and creates a lock object.
 * initNoPayment marks the game as paid and returns 0. The lifecycle methods and run have empty
 * bodies, so a thread started on this object ends at once.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

class PaymentGate implements Runnable {

    private static RecordStore recordStore = null;
    public static int countdown = 0;
    public static boolean paid = false;
    public static int stage = 0;
    public static StringBuffer debugLog = new StringBuffer("");
    public static StringBuffer infoLog = new StringBuffer("");
    public static StringBuffer[] messages;
    public static StringBuffer[] messageLines;
    private static String baseUrl = "http://www.games.example/";
    public static int retries = 0;
    public static int status = 0;
    public static int valueR = -1;
    public static int valueA = -1;
    public static int valueC = -1;
    public static boolean loaded = false;
    public static boolean ready = false;
    public static boolean failed = false;
    public static boolean running = true;
    public static boolean enabled = false;
    public static int loadCount = 0;
    private Object lock;
    public static Thread worker;
    private static MIDlet midlet;

    /**
     * The assignments go through this but land in the static fields, so a second instance
     * overwrites the first one's values.
     */
    PaymentGate(MIDlet midlet, int valueA, int valueR) {
        this.midlet = midlet;
        this.valueA = valueA;
        this.valueR = valueR;
        this.lock = new Object();
    }

    public int initNoPayment() {
        System.out.println("Init NoPayment");
        this.paid = true;
        return 0;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void run() {
    }

}
