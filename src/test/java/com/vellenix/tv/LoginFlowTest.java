/*
 * Robolectric tests of LoginActivity's login, free-trial and exit flows, driven through its real
 * views. The two network tests run against a LoginBackend opened in try-with-resources, so its
 * server stops even when an assertion fails. Each test builds the activity only after the backend
 * exists, because the backend's constructor writes the server_base the activity uses. Results are
 * read from the status text, from started intents, and from the forms the backend recorded.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * The status line is where the activity reports validation and server messages, so most
     * assertions compare against it.
     */
    private static String status(LoginActivity a) {
        return ((TextView) a.findViewById(R.id.textStatus)).getText().toString();
    }

    /**
     * Fills both fields and clicks login in one step; the click reads the fields, so they must be
     * set first.
     */
    private static void type(LoginActivity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.inputUsuario)).setText(user);
        ((EditText) a.findViewById(R.id.inputSenha)).setText(pass);
        a.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void loginWithUserAndPassword() throws Exception {
        try (LoginBackend backend = new LoginBackend()) {
            LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Empty fields are rejected before any request is sent, so the status is asserted at
            // once without await.
            type(a, "", "");
            assertEquals("Informe usuário e senha", status(a));

            // A wrong password needs a round trip to auth.php, so the test waits for the message.
            // Afterwards no activity may have been started.
            type(a, LoginBackend.USER, "errada");
            LoginBackend.await(() -> status(a).equals("Usuário ou senha inválidos"));
            assertNull(shadowOf(a).getNextStartedActivity());

            type(a, LoginBackend.USER, LoginBackend.PASS);
            // peek leaves the intent queued, so the get on the next line still sees it.
            LoginBackend.await(() -> shadowOf(a).peekNextStartedActivity() != null);
            assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertEquals(M3UCacheService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
            assertTrue(a.isFinishing());

            // The server's "+55 (11) 98765-4321" is expected to be stored with only the plus and
            // digits kept.
            Map<String, String> saved = new UserDB(a).get();
            assertEquals(backend.base, saved.get("dns"));
            assertEquals(LoginBackend.PASS, saved.get("password"));
            assertEquals("+5511987654321", saved.get("whatsapp"));
            SharedPreferences prefs = a.getSharedPreferences("iptv", 0);
            assertEquals(backend.base, prefs.getString("host", ""));
            assertEquals(LoginBackend.USER, prefs.getString("user", ""));
            // The last recorded form is checked, because the earlier wrong-password attempt also
            // posted to auth.php.
            assertEquals(backend.base, backend.authForms.get(backend.authForms.size() - 1).get("dns_selected"));
        }
    }

    @Test
    public void trialRequestShowsTheServersRefusal() throws Exception {
        try (LoginBackend backend = new LoginBackend()) {
            LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
            a.findViewById(R.id.btnTestarGratis).performClick();
            // Lets the main looper show the trial dialog before the test reads it as the latest
            // dialog.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The first two confirms fail validation on the missing name, then the missing number;
            // nothing is sent for them.
            d.findViewById(R.id.btnConfirmarTesteDialog).performClick();
            assertEquals("Informe seu nome", status(a));
            ((EditText) d.findViewById(R.id.inputNomeTeste)).setText("Bia");
            d.findViewById(R.id.btnConfirmarTesteDialog).performClick();
            assertEquals("Informe seu WhatsApp", status(a));
            ((EditText) d.findViewById(R.id.inputWhatsappTeste)).setText("(11) 91234-5678");
            // With name and number filled in, the request goes out; the backend answers "blocked",
            // which the screen shows as the MAC-already-registered message.
            d.findViewById(R.id.btnConfirmarTesteDialog).performClick();

            LoginBackend.await(() -> status(a).equals("MAC já cadastrado. Fale com seu revendedor."));
            // Index 0 is the only trial form, which confirms the two failed confirms never posted.
            // The typed "(11) 91234-5678" arrives as digits only.
            assertEquals("11912345678", backend.trialForms.get(0).get("whatsapp"));
            assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void backShowsExitDialogAndSimClosesTheApp() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both the down and up events are sent, since back handling may act on either edge of the
        // key press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Sair do aplicativo", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work from the positive button so the finish takes effect before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
