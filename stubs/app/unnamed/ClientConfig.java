package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** A plain stand-in for the analytics service's client settings (an outside service). */
public class ClientConfig {
    private static final List<Class<?>> registered = new ArrayList<Class<?>>();
    private final Context context;

    private ClientConfig(Context context) { this.context = context; }

    public static ClientConfig create(Context context) { return new ClientConfig(context.getApplicationContext()); }

    /** Classes whose instances can be sent as hit values. */
    public static void register(Class<?> type) { registered.add(type); }

    public Context getContext() { return context; }
}
