/*
 * Robolectric tests that drive the rider app with scripted taps and typing through a Device,
 * against a backend replacement that is started and the app launched before each test, and stopped
 * after it. The first test asks for a password reset, checks the mail with its six-digit code,
 * then changes the password in settings and signs in again with the new one. The second checks
 * that an unknown e-mail gets no mail and that a new password with a different confirmation is
 * refused.
 */
package com.dalletix.rider.activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private final Device device = new Device(System.out);

    @Before
    public void start() {
        // The backend is started before the launch, so the app has a server to reach from its
        // first screen.
        Device.startBackend();
        device.launch();
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void forgotPasswordMailsTheRiderAndAChangedPasswordSignsIn() throws Exception {
        device.run("tap btnSignin");
        device.run("tap btnForgot");
        device.run("type txtEmail rider@example.com");
        device.run("tap btnSend");
        // waitFor blocks until the reply appears, because the answer to Send comes back after the
        // tap, not within it.
        device.waitFor("Please Check your email for instruction to reset your password.");
        assertTrue(device.screen().contains("Please Check your email for instruction to reset your password."));
        List<String> mail = Backend.messagesTo("rider@example.com");
        // The latest mail to the address must be exactly the code sentence, e.g. "Use the code
        // 482913 to choose a new password."; get throws if no mail was sent at all.
        assertTrue(mail.get(mail.size() - 1).matches("Use the code \\d{6} to choose a new password\\."));

        device.run("tap OK");
        // Back returns to the start screen, which is where SignInSteps.signIn begins by tapping
        // btnSignin.
        device.run("back");
        // The old password still signs in, so asking for the reset mail alone leaves the password
        // as it was.
        SignInSteps.signIn(device, "rider@example.com", "Rider123!");
        device.run("menu settings");
        device.run("tap BtnChangePassword");
        assertEquals(ChangePasswordActivity.class, device.current().getClass());
        device.run("type txtCurrentPassword Rider123!");
        device.run("type txtNewPassword Better456!");
        device.run("type txtConfirmationPassword Better456!");
        device.run("tap btnChange");
        // The toast is read only once the menu is back, because the change is answered after the
        // tap.
        device.waitUntil(() -> device.current() instanceof MenuPageActivity);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals(MenuPageActivity.class, device.current().getClass());

        // Signing out from the drawer returns to the start screen, so the next sign-in starts from
        // there.
        device.run("menu nav_exit");
        // Only the new password is given here, so reaching the menu shows the change took effect.
        SignInSteps.signIn(device, "rider@example.com", "Better456!");
        assertEquals(MenuPageActivity.class, device.current().getClass());
    }

    @Test
    public void unknownEmailAndUnmatchedNewPasswordsAreRefused() throws Exception {
        device.run("tap btnSignin");
        device.run("tap btnForgot");
        device.run("type txtEmail nobody@example.com");
        device.run("tap btnSend");
        device.waitFor("User not registered.");
        assertTrue(device.screen().contains("User not registered."));
        assertTrue(Backend.messagesTo("nobody@example.com").isEmpty());

        device.run("tap OK");
        device.run("back");
        SignInSteps.signIn(device, "rider@example.com", "Rider123!");
        device.run("menu settings");
        device.run("tap BtnChangePassword");
        device.run("type txtCurrentPassword Rider123!");
        device.run("type txtNewPassword Better456!");
        // The confirmation differs from the new password only in its last digit.
        device.run("type txtConfirmationPassword Better457!");
        device.run("tap btnChange");
        // Checked without waiting, so the refusal must be on screen as soon as the tap is handled,
        // and the screen stays open.
        assertTrue(device.screen().contains("Passwords not match"));
        assertEquals(ChangePasswordActivity.class, device.current().getClass());
    }
}
