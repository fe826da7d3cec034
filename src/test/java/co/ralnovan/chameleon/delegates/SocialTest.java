/*
 * Tests the social delegate against the GSAPI singleton, whose answerLogin supplies the reply to a
 * login. Every handler appends to the shared heard list, so the tests check callback order. A
 * login that gets no reply fails. A reply carrying UID, UIDSignature and signatureTimestamp signs
 * in, with the email defaulting to empty. A reply that lacks or nulls a signature field fails.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.generated.mediaPainter.SocialDelegate;
import co.ralnovan.generated.mediaPainter.SocialLoginHandler;
import co.ralnovan.generated.mediaPainter.SocialLoginResult;
import co.ralnovan.generated.mediaPainter.SocialLogoutHandler;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.android.GSAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Both handler classes share this list, so one list shows login and logout callbacks in order.
     */
    private final List<String> heard = new ArrayList<>();
    private SocialDelegate social;

    @Before
    public void setUp() {
        AppRun.start();
        social = AppRun.delegate(SocialDelegate.class);
        // The sign-in stand-in lives as long as the test JVM: start signed out.
        GSAPI.getInstance().logout();
    }

    @Test
    public void withoutASignInServiceLoginFailsLogoutCompletesAndNoOneIsSignedIn() {
        // login returns true on starting the request; the failure is heard only after idling.
        assertTrue(social.login("facebook", new LoginHandler()));
        AppRun.idle();
        assertEquals(Arrays.asList("failure"), heard);
        assertFalse(social.isLoggedIn());

        assertTrue(social.logout(new LogoutHandler()));
        // logout reports completion without an idle, even though no one was signed in.
        assertEquals(Arrays.asList("failure", "logout"), heard);
    }

    @Test
    public void theServicesAnswerSignsInUntilLogoutWithEmailDefaultingToEmpty() {
        social.login("google", new LoginHandler());
        GSObject data = new GSObject();
        data.put("UID", "u-1");
        data.put("UIDSignature", "sig-1");
        data.put("signatureTimestamp", "1700000000");
        assertTrue(GSAPI.getInstance().answerLogin(new GSResponse("login", 0, data)));
        AppRun.idle();
        // The reply has no email key, so the email is empty and the recorded line ends in a space.
        assertEquals(Arrays.asList("success u-1 sig-1 1700000000 "), heard);
        assertTrue(social.isLoggedIn());

        social.logout(new LogoutHandler());
        assertFalse(social.isLoggedIn());

        data.put("email", "a@b.test");
        social.login("google", new LoginHandler());
        GSAPI.getInstance().answerLogin(new GSResponse("login", 0, data));
        // The second success is the third entry, after the first success and the logout.
        assertEquals("success u-1 sig-1 1700000000 a@b.test", heard.get(2));
    }

    @Test
    public void anAnswerMissingASignatureFieldFailsTheLogin() {
        GSObject missing = new GSObject();
        missing.put("UID", "u-1");
        missing.put("UIDSignature", "sig-1");
        GSObject empty = new GSObject();
        empty.put("UID", "u-1");
        // A key that is present with a null value must fail just as an absent key does.
        empty.put("UIDSignature", null);
        empty.put("signatureTimestamp", "1700000000");
        for (GSObject data : Arrays.asList(missing, empty)) {
            social.login("google", new LoginHandler());
            GSAPI.getInstance().answerLogin(new GSResponse("login", 0, data));
        }
        // Both logins are answered before a single idle, and each must still fail once.
        AppRun.idle();
        assertEquals(Arrays.asList("failure", "failure"), heard);
    }

    private class LoginHandler extends SocialLoginHandler {
        @Override
        public void loginSuccess(SocialLoginResult result) {
            heard.add("success " + result.getUid() + " " + result.getSignature() + " " + result.getTimestamp() + " "
                    + result.getEmail());
        }

        @Override
        public void loginFailure() {
            heard.add("failure");
        }
    }

    private class LogoutHandler extends SocialLogoutHandler {
        @Override
        public void logoutComplete() {
            heard.add("logout");
        }
    }
}
