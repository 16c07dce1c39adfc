/*
 * Offers platform hooks with no effect: isSupported always reports true, getStatus always returns
 * 0, and the remaining methods have empty bodies.
 */
package unnamed;

public class PlatformHelper
{

    public PlatformHelper()
    {
    }

    public static boolean isSupported()
    {
        return true;
    }

    public int getStatus()
    {
        return 0;
    }

    public static void setLevel(int i)
    {
    }

    public static void initPlatform()
    {
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public void onError()
    {
    }

    public void setEnabled(boolean flag)
    {
    }

    public synchronized void refresh()
    {
    }

    public static boolean enabled = false;
    public static boolean ready;
}
