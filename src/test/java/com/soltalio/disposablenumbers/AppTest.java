package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against a fresh server replacement on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String EMAIL = "user@example.com";
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs EMAIL up on the server and stores the session as RegisterActivity does. */
    protected void signUp() throws Exception {
        RestClient client = new RestClient("https://api.app-backend.example/v2/auth/signup");
        client.AddParam("email", EMAIL);
        client.AddParam("password", "secret");
        client.AddParam("forward_number", "+13105550100");
        client.Execute(RequestMethod.POST, null);
        JSONObject response = client.getJSONResponse();
        context().getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("session", response.getString("session")).putString("user_id", EMAIL).commit();
    }

    /** Stops the server but leaves the app pointed at it, so requests fail as without a network. */
    protected void backendDown() {
        String url = System.getProperty("api.url");
        backend.stop();
        System.setProperty("api.url", url);
    }

    /** Waits until no background task is left, then runs what they posted to the main thread. */
    protected static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the server. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
