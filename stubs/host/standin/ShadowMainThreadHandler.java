/*
 * Part of the test host (the device's clock): a message that another thread sends to the main
 * thread waits until the host's round after the one it was sent in has run, so work off the main
 * thread takes clock time, as on a device, where what the main thread had scheduled for that time
 * comes first. Only for the app that a Host drives; registered in robolectric.properties.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

@Implements(Handler.class)
public class ShadowMainThreadHandler {
    private static final List<Runnable> sent = new ArrayList<>();
    private static volatile Object heldFor;
    @RealObject private Handler realHandler;

    /** Holds the messages that other threads send to this app's main thread from now on. */
    public static synchronized void holdFor(Object app) {
        heldFor = app;
        sent.clear();
    }

    /** The messages held so far, taken as a round begins; the host hands them on as it ends. */
    public static synchronized List<Runnable> takeSent() {
        List<Runnable> taken = new ArrayList<>(sent);
        sent.clear();
        return taken;
    }

    @Implementation
    protected boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        Looper main = Looper.getMainLooper();
        if (heldFor == RuntimeEnvironment.getApplication() && realHandler.getLooper() == main && Looper.myLooper() != main) {
            synchronized (ShadowMainThreadHandler.class) {
                sent.add(() -> reflector(HandlerReflector.class, realHandler).sendMessageAtTime(msg, uptimeMillis));
            }
            // Reports success before the message is queued, where the real handler returns false
            // once the main looper has quit.
            return true;
        }
        return reflector(HandlerReflector.class, realHandler).sendMessageAtTime(msg, uptimeMillis);
    }

    @ForType(Handler.class)
    interface HandlerReflector {
        @Direct
        boolean sendMessageAtTime(Message msg, long uptimeMillis);
    }
}
