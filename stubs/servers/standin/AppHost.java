package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.brarilor.app.air.device.MqttService;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.manager.User;
import com.brarilor.testgooseble.GooseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.AirServer;
import unnamed.ApiClient;
import unnamed.ContextHolder;

/**
 * Plays the part of the phone's system and network for the app under Robolectric: starts the
 * backend stand-ins (release and debug environments, on the ports the app's settings name) once
 * per JVM, creates the manifest's content providers and binds the app's bound services as Android would (Robolectric alone hands
 * bindService no binder).
 */
public final class AppHost {
    public static AirServer release, debug;

    private AppHost() {
    }

    /** Call it first in each test: a fresh start of the app, with the stand-ins and its services. */
    public static synchronized void start() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);  // the phone's Bluetooth is on
        if (release == null) {
            release = AirServer.start(18080);
            debug = AirServer.start(18081);
        }
        // A test is a new start of the app's process, but Robolectric keeps static fields from test
        // to test: the last test's requests are let finish, then the app's singletons (and the
        // FileProvider's cached roots) start afresh on this test's application (made here, so that
        // nothing brings back the old context).
        Application app = RuntimeEnvironment.getApplication();
        if (ApiClient.getInstance() != null) {
            try {
                idleUntilAnswered();
            } catch (AssertionError | InterruptedException e) {
                // left to run on
            }
        }
        ((Map<?, ?>) get(null, FileProvider.class, "sCache")).clear();
        set(ContextHolder.class, "sContext", app);
        for (Class<?> type : new Class<?>[]{PhoneManager.class, User.class, DeviceManager.class, ApiClient.class}) {
            set(type, "sInstance", null);
        }
        PhoneManager.getInstance(app);
        User.getInstance(app);
        createProviders(app);
        bind(app, GooseService.class);
        bind(app, MqttService.class);
    }

    /** Runs the main looper until every request the app has sent so far is answered. */
    public static void idleUntilAnswered() throws InterruptedException {
        List<?> pending = (List<?>) get(ApiClient.getInstance(), ApiClient.class, "pending");
        idleUntil(() -> { synchronized (pending) { return pending.isEmpty(); } }, 10000);
    }

    private static Object get(Object owner, Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the content providers the manifest declares, as Android does at the start of the app's process. */
    @SuppressWarnings("unchecked")
    private static void createProviders(Application app) {
        try {
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Runs a service the app started, as Android would (Robolectric only records startService):
     * created, then given the start; an IntentService works on its own thread.
     */
    public static void runService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * The system's download manager: fetches what the app enqueued into the destinations it named
     * (Robolectric's DownloadManager only records the requests).
     */
    public static void completeDownloads() throws IOException {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    /** Runs the main looper until the condition holds (answers from the servers arrive off it). */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out after " + timeoutMs + " ms");
    }
}
