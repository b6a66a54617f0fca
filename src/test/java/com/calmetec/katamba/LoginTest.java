/*
 * Drives the login form through the UI against the test server. Each test sets up a user, launches
 * with nobody logged in, opens the login screen from the main fragment, fills it in, submits, and
 * waits for the fragment that should follow. A right password ends on home with the username
 * stored in the activity's state. A wrong one keeps the login form on top and shows the server's
 * refusal in an alert.
 */
package com.calmetec.katamba;

import com.calmetec.katamba.base.MainFragment;
import com.calmetec.katamba.home.HomeFragment;
import com.calmetec.katamba.login.LoginFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestCase {

    @Test
    public void logInWithUsernameOpensHome() throws Exception {
        user("ann");
        launch();
        assertTrue(top() instanceof MainFragment);
        click(R.id.loginButton);
        waitFor(() -> top() instanceof LoginFragment);
        // The email field also takes a bare username, and this test depends on that.
        type(R.id.emailText, "ann");
        type(R.id.passwordText, "secret");
        click(R.id.button);
        waitFor(() -> top() instanceof HomeFragment);
        assertEquals("ann", activity.st.loggedUsername);
    }

    @Test
    public void wrongPasswordShowsServersMessage() throws Exception {
        user("ann");
        launch();
        click(R.id.loginButton);
        waitFor(() -> top() instanceof LoginFragment);
        type(R.id.emailText, "ann@example.com");
        type(R.id.passwordText, "nope");
        click(R.id.button);
        // The alert text comes back from the server unchanged.
        assertEquals("Wrong email, username or password.", alertMessage());
        assertTrue(top() instanceof LoginFragment);
    }
}
