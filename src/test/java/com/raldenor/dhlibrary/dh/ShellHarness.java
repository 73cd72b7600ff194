/*
 * Hosts the shell's SDK in tests. The constructor starts an HttpServer on a free loopback port
 * whose one handler records every request and answers from a per-path route table, then clears the
 * shell's statics. startSdk points the SDK's URLs at that server and joins it to a bare activity,
 * while the RaldeNorInterface methods record game-side calls as strings. waitFor advances the main
 * looper and real time together; close drains the step queue and AsyncTasks, stops the server and
 * restores the default exception handler.
 */
package com.raldenor.dhlibrary.dh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldenor.dhlibrary.dh.autoupdateversion.DialogHelper;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.network.MyDownloadManager;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorInterface;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDKHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test host for the shell: a small HTTP server on 127.0.0.1, the SDK joined to a plain activity
 * the way the start activity joins it, and a game side that records its calls.
 */
public class ShellHarness implements RaldeNorInterface {

    /**
     * One handler per exact path. It gets the raw body and must send the reply itself, for example
     * through reply or text.
     */
    public interface Route {
        void handle(HttpExchange exchange, String body) throws IOException;
    }

    /**
     * Every request as path, space and decoded body, in arrival order; copy-on-write lists let
     * server threads add while tests read.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Game-side calls in order, for example "pay {...}" or "do 2 GIFT".
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final String base;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpServer server;
    /**
     * Captured at construction, before startSdk lets the SDK install its own handler, and put back
     * by close.
     */
    private final Thread.UncaughtExceptionHandler savedHandler = Thread.getDefaultUncaughtExceptionHandler();

    public Activity activity;
    public RelativeLayout layout;
    public Button loginBtn;
    public TextView txUpdate;
    public ImageView bg;

    public ShellHarness() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Routes match the path alone, with no query string, and any unrouted path gets 404. The
        // log line is URL-decoded but the route gets the raw body: "a=1%202" to /step is logged as
        // "/step a=1 2".
        server.createContext("/", exchange -> {
            String body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            received.add(path + " " + URLDecoder.decode(body, "UTF-8"));
            Route route = routes.get(path);
            if (route != null) {
                route.handle(exchange, body);
            } else {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The reset runs before any startSdk, so each harness begins on a fresh shell.
        resetShell();
        // The step and error posts the shell makes get answers by default; tests add more routes
        // with route.
        route("/step", text("{}"));
        route("/err", text("ok"));
    }

    /** The shell keeps its state in singletons and statics: each test starts from fresh ones. */
    public static void resetShell() throws Exception {
        // Running AsyncTasks finish first, so none writes into the statics after they are cleared.
        awaitAsyncTasks();
        set(RaldeNorSDK.class, "raldeNorSDK", null);
        RaldeNorSDK.webViewUrl = null;
        set(Class.forName("com.raldenor.dhlibrary.dh.utils.DatabaseManager"), "instance", null);
        set(Class.forName("com.raldenor.dhlibrary.dh.utils.RaldeNorPostQueue"), "instance", null);
        MyDownloadManager.onDestory();
        set(MyDownloadManager.class, "isPause", true);
        Class<?> res = Class.forName("com.raldenor.dhlibrary.dh.utils.MyResourceHelper");
        set(res, "s_instance", null);
        // The resource helper's flags and maps are static; the maps are emptied in place, not
        // replaced.
        for (String flag : new String[]{"versionVsIsInited", "versionVsIsValid", "isDownloadQueueInited"}) {
            set(res, flag, false);
        }
        for (String map : new String[]{"localResMap", "cdnResMap", "curResMap", "coreResMap"}) {
            Field f = res.getDeclaredField(map);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        com.raldenor.dhlibrary.dh.utils.RaldenorStepHelper.session = 0L;
        // Storage outlives a test too: the resource copy starts from none.
        File stored = new File(Environment.getExternalStorageDirectory(), "raldenor_resource");
        if (stored.exists()) {
            // Deletes the deepest paths first, in reverse walk order, so each directory is already
            // empty when its turn comes.
            try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(stored.toPath())) {
                walk.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        DialogHelper.tipDialog = null;
    }

    /**
     * Writes a static field by reflection, private or not; the field must be declared by owner
     * itself, since getDeclaredField does not search superclasses.
     */
    public static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** What SampleApplication and the start activity do, with every URL on this server. */
    public void startSdk() {
        // Config URLs are written after initApplication and before the activity is joined.
        Application app = RuntimeEnvironment.getApplication();
        RaldeNorSDK sdk = RaldeNorSDK.getInstance();
        sdk.initApplication(app, "com.ixbevex.hero", 31, "1.0.31", false);
        RaldenorConfig.GAME_STEP_URL = base + "/step";
        RaldenorConfig.GAME_REPORT_ERR_URL = base + "/err";
        RaldenorConfig.GAME_RES_CDN_GET_URL = base + "/cdn";
        RaldenorConfig.apkUpdateUrl = base + "/version";
        RaldenorConfig.updateDownloadPath = "hero";
        RaldenorConfig.updateFileName = "hero.apk";
        RaldenorConfig.isHandleUpdateAPK = true;
        RaldenorConfig.isEnableDownRes = false;
        RaldenorConfig.MAX_TASK_COUNT = 2;

        // The three views are added to one RelativeLayout in the order bg, loginBtn, txUpdate and
        // exist before initViewUI receives them; onCreate comes last.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        loginBtn = new Button(activity);
        txUpdate = new TextView(activity);
        bg = new ImageView(activity);
        layout.addView(bg);
        layout.addView(loginBtn);
        layout.addView(txUpdate);
        activity.setContentView(layout);
        sdk.initGameActivity(activity, this, new RaldeNorSDKHandler());
        sdk.initViewUI(loginBtn, bg, txUpdate, new ProgressBar(activity), new VideoView(activity), layout);
        sdk.onCreate(activity);
    }

    /** Lets the step queue drain first: it retries a failing head for ever. */
    public void close() throws Exception {
        // Order matters: steps drain, then AsyncTasks, then the server stops, so queued posts
        // still get answers. The drain comes first because the queue retries a failing head
        // without end.
        drainSteps();
        awaitAsyncTasks();
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /**
     * Reads the queue's private pending list once and polls it until it is empty. The result is
     * not checked, so a queue that never drains just returns after about 1000 rounds.
     */
    public static void drainSteps() throws Exception {
        Class<?> queue = Class.forName("com.raldenor.dhlibrary.dh.utils.RaldeNorPostQueue");
        Field urls = queue.getDeclaredField("listUrl");
        urls.setAccessible(true);
        Object pending = urls.get(queue.getMethod("getInstance").invoke(null));
        waitFor(() -> ((List<?>) pending).isEmpty());
    }

    /** A core resource copy still running would end in the next test, on its fresh shell. */
    public static void awaitAsyncTasks() throws Exception {
        // Idle means no thread active and nothing queued in AsyncTask's shared pool.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public static Route text(String text) {
        return (exchange, body) -> reply(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the status and exact length, writes the bytes and closes the exchange, which ends the
     * response.
     */
    public static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Matches the path plus a space, so "/err" does not match "/error ...".
     */
    public List<String> receivedAt(String path) {
        List<String> hits = new CopyOnWriteArrayList<>();
        for (String r : received) {
            if (r.startsWith(path + " ")) {
                hits.add(r);
            }
        }
        return hits;
    }

    /** Runs the main looper and the clock until the condition holds; background threads run for real. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds: each advances the looper clock 10 ms and runs due tasks, checks the
        // condition, then sleeps 10 ms of real time. A false return therefore comes after about 10
        // s of each.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The game-side callbacks only record their call, and txGetChannelIdStr always answers "7".
     */
    @Override public void txOnGetAllPermission() { calls.add("permission"); }
    @Override public void txLogin() { calls.add("login"); }
    @Override public void txStartPay(String data) { calls.add("pay " + data); }
    @Override public void txOnEnterGame(String ext) { calls.add("enter " + ext); }
    @Override public void txOnCreateNewRole(String ext) { calls.add("create " + ext); }
    @Override public void txOnRoleLevelUp(String ext) { calls.add("levelup " + ext); }
    @Override public void txOnRoleEnterServer(String ext) { calls.add("server " + ext); }
    @Override public void txDoSomethingWithOutArgs(int action) { calls.add("do " + action); }
    @Override public void txDoSomethingWithArgs(int action, String data) { calls.add("do " + action + " " + data); }
    @Override public void logout() { calls.add("logout"); }
    @Override public String txGetChannelIdStr() { return "7"; }
}
