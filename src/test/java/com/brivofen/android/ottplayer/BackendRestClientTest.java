/*
 * Tests MHApi against BackendStandIn's server and two throwaway HttpServers. Plain init keeps the
 * instance, while init with true builds a new client that still has the login and the registered
 * activity, and every request sends the current token. Error answers reach callbacks as a
 * BadRequestException with a subcode, an HttpException or an IOException. Result collects one
 * callback and pumps the main looper while it waits. Each test ends with MHApi initialised on the
 * backend's /v1/ base, so later tests in the JVM find it working.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.BadRequestException;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.backend.service.SubCodeException;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;
import com.brivofen.android.ottplayer.start.BackendStandIn;
import com.brivofen.android.ottplayer.start.Host;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import retrofit2.Call;
import retrofit2.HttpException;

/** The REST client's rules: the token on each call, repeated init, and how error answers reach the callers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class BackendRestClientTest {

    /** One call's outcome, waited for while the main looper (where MHApi calls back) runs. */
    static class Result<T> implements ARestService.WrapperCallback<T> {
        /**
         * Set by whichever callback runs; done tells await when to stop, and a success leaves
         * failure null.
         */
        T response;
        Throwable failure;
        boolean done;

        @Override public void success(T r) { response = r; done = true; }

        @Override public void failure(Call<T> call, Throwable t) { failure = t; done = true; }

        /**
         * Polls in 20 ms steps and idles the main looper before each sleep so queued callbacks
         * run. With ms = 2000 that is 100 rounds. It then returns even if nothing arrived, leaving
         * done false for the caller to check.
         */
        Result<T> await(long ms) throws InterruptedException {
            for (long t = 0; t < ms && !done; t += 20) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // This last idle catches an answer posted during the final sleep.
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        /**
         * The 15 s form is for calls that must answer; a timeout fails with "no answer".
         */
        Result<T> await() throws InterruptedException {
            await(15000);
            assertTrue("no answer", done);
            return this;
        }
    }

    /**
     * Fails the test on any login failure and returns the access token from the response, which
     * callers wrap in a LoginDataWrapper so later calls send it.
     */
    static String login(String user, String password) throws InterruptedException {
        Result<LoginResponse> r = new Result<>();
        MHApi.getInstance().login(r, user, password, false);
        assertNull(r.await().failure);
        return r.response.getData().getAccessToken();
    }

    /**
     * Requires a BadRequestException that is also a SubCodeException, whose own subcode matches
     * the one in its parsed error body; the error body must therefore be present.
     */
    private static int subcode(Throwable t) {
        assertTrue(String.valueOf(t), t instanceof BadRequestException);
        assertEquals(((SubCodeException) t).getSubcode(), ((BadRequestException) t).getErrorBody().getSubcode());
        return ((SubCodeException) t).getSubcode();
    }

    /**
     * Uses whatever base URL and token MHApi holds right now, and returns only the failure, which
     * is null on success.
     */
    private static Throwable categoriesFailure() throws InterruptedException {
        Result<CategoryResponse> r = new Result<>();
        MHApi.getInstance().getCategories(r);
        return r.await().failure;
    }

    @Test
    public void tokenOnEachCallAndRepeatedInitKeepsLoginAndRegisteredScreen() throws Exception {
        String api = BackendStandIn.url() + "/v1/";
        MHApi.init(api, true);
        // Stores the token before the re-inits below, so the categories call after them shows the
        // login survived.
        AuthenticationManager.getInstance().setLoginData(new LoginDataWrapper(login("anna@tv.example", "anna1234"), 3600));
        MHApi first = MHApi.getInstance();
        MHApi.init(api); // as the update services do
        // assertSame checks that it is the very same object, not an equal one.
        assertSame(first, MHApi.getInstance());
        Activity screen = Robolectric.buildActivity(Activity.class).get();
        MHApi.getInstance().registerActivity(screen);
        MHApi.init(api, true); // as the login screen does: a new client, the same login and screen
        Result<CategoryResponse> categories = new Result<>();
        MHApi.getInstance().getCategories(categories);
        assertNull(categories.await().failure);
        // 8 is the number of categories the backend serves.
        assertEquals(8, categories.response.getData().size());

        // An unknown token now gets subcode 200004, which shows the token is read on each call
        // rather than fixed when the client was built.
        AuthenticationManager.getInstance().setLoginData(new LoginDataWrapper("no-such-token", 3600));
        assertEquals(200004, subcode(categoriesFailure()));

        // "subscription inactive": the registered screen opens SubscriptionInactiveActivity and the
        // caller gets no failure to show on the screen it leaves
        Result<LoginResponse> inactive = new Result<>();
        MHApi.getInstance().login(inactive, "inactive@tv.example", "inactive1234", false);
        // await(2000) rather than await(): no callback is expected, so done must still be false
        // after two seconds.
        assertFalse(inactive.await(2000).done);
        // Robolectric records started activities; the next one must be the subscription screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubscriptionInactiveActivity.class.getName(), next.getComponent().getClassName());
        // with no screen registered (services), the answer is an ordinary failure
        inactive = new Result<>();
        MHApi.getInstance().login(inactive, "inactive@tv.example", "inactive1234", false);
        assertEquals(200022, subcode(inactive.await().failure));
        // Clears the login so later tests start without one.
        AuthenticationManager.getInstance().setLoginData(null);
    }

    @Test
    public void errorAnswersMapToTheirExceptions() throws Exception {
        String standIn = BackendStandIn.url();
        MHApi.init(standIn + "/v1/", true);
        // With no registered activity, every error comes back to the callback.
        MHApi.getInstance().unregisterActivity();
        Result<LoginResponse> r = new Result<>();
        MHApi.getInstance().login(r, "anna@tv.example", "wrong", false);
        // 200036 is the subcode for a known user with a wrong password.
        assertEquals(200036, subcode(r.await().failure));
        r = new Result<>();
        MHApi.getInstance().login(r, "anna", "anna1234", false);
        // 200001 is the subcode for this user name.
        assertEquals(200001, subcode(r.await().failure));

        // other HTTP errors are not bad requests
        MHApi.init(standIn + "/nothing/", true);
        // The backend has nothing under /nothing/, so the call gets a 404.
        Throwable notFound = categoriesFailure();
        assertTrue(String.valueOf(notFound), notFound instanceof HttpException);
        assertEquals(404, ((HttpException) notFound).code());

        // no server: IOException, which the login screens retry and then call a network failure
        int closedPort;
        // Port 0 gets a free port from the OS, and closing the socket at once leaves that port
        // with nothing listening, so the connect fails.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        MHApi.init("http://127.0.0.1:" + closedPort + "/v1/", true);
        assertTrue(categoriesFailure() instanceof IOException);

        // a 400 without a subcode: a BadRequestException without error body (an invalid response)
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with 400 and an HTML body, which cannot be parsed as an error body.
        server.createContext("/", ex -> {
            byte[] body = "<html>bad</html>".getBytes();
            ex.sendResponseHeaders(400, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // The server was created on port 0, so the real port is read from getAddress.
            MHApi.init("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/", true);
            Throwable bad = categoriesFailure();
            assertTrue(String.valueOf(bad), bad instanceof BadRequestException);
            assertNull(((BadRequestException) bad).getErrorBody());
        } finally {
            // stop(0) closes at once. Re-initialising on the backend's /v1/ even after a failed
            // assert keeps later tests off the dead server's URL.
            server.stop(0);
            MHApi.init(standIn + "/v1/", true);
        }
    }
}
