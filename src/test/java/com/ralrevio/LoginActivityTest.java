/*
 * Builds LoginActivity without extras and checks the launcher form: both fields are EditTexts, the
 * password field's input type carries the password variation bit, and the two buttons read Login
 * and Register.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.text.InputType;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends StoreTestBase {

	@Test
	public void launcherScreenShowsTheLoginForm() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText password = login.findViewById(R.id.id_edit_password);
		assertTrue(login.findViewById(R.id.id_edit_username) instanceof EditText);
		assertTrue((password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		assertEquals("Login", ((Button) login.findViewById(R.id.id_btn_login)).getText().toString());
		assertEquals("Register", ((Button) login.findViewById(R.id.id_btn_register)).getText().toString());
	}
}
