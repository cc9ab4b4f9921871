package braderix.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpUtilTest {

    private HttpServer mServer;
    private String mBase;
    /** "METHOD path body" of each request */
    private final BlockingQueue<String> mRequests = new LinkedBlockingQueue<String>();

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream is = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int b;
                while ((b = is.read()) != -1) {
                    body.write(b);
                }
                mRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.toString("UTF-8"));
                byte[] reply = "{\"versionCode\":2,\"名\":1}".getBytes("UTF-8");
                int code = ex.getRequestURI().getPath().equals("/missing") ? 404 : 200;
                ex.sendResponseHeaders(code, reply.length);
                OutputStream os = ex.getResponseBody();
                os.write(reply);
                os.close();
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static String offMainThread(Callable<String> call) throws Exception {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            return ex.submit(call).get(30, TimeUnit.SECONDS);
        } finally {
            ex.shutdown();
        }
    }

    @Test
    public void bodyComesBackOffTheMainThread() throws Exception {
        String body = offMainThread(new Callable<String>() {
            @Override
            public String call() {
                return HttpUtil.sendRequest(mBase + "/download/version.json");
            }
        });
        assertEquals("{\"versionCode\":2,\"名\":1}", body);
        assertEquals("GET /download/version.json ", mRequests.take());

        body = offMainThread(new Callable<String>() {
            @Override
            public String call() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("fileName", "f1");
                return HttpUtil.sendRequest(mBase + "/logs/post.php", params);
            }
        });
        assertEquals("{\"versionCode\":2,\"名\":1}", body);
        assertEquals("POST /logs/post.php fileName=f1", mRequests.take());

        assertNull(offMainThread(new Callable<String>() {
            @Override
            public String call() {
                return HttpUtil.sendRequest(mBase + "/missing");
            }
        }));
    }

    @Test
    public void onTheMainThreadTheRequestStillGoesOut() throws Exception {
        // LoginLogoutUtil.reportLoginData runs on the main thread, where Android forbids network
        assertNull(HttpUtil.sendRequest(mBase + "/actstate.php?param=x"));
        String request = mRequests.poll(30, TimeUnit.SECONDS);
        assertTrue(request, request.startsWith("GET /actstate.php?param=x"));
    }
}
