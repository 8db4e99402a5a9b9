/*
 * UserDB keeps one saved user: a second salvar replaces the first, get returns its fields by
 * column name, and limpar leaves no user.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDBTest {

    @Test
    public void savedUserReplacesThePreviousOneAndIsClearedByLimpar() {
        UserDB db = new UserDB(RuntimeEnvironment.getApplication());
        db.salvar("00:11", "http://old", "ana", "1", "2026-01-01", "Ana", "5511");
        db.salvar("00:11", "http://panel", "bia", "2", "2027-01-01", "Bia", "5522");
        Map<String, String> user = db.get();
        assertEquals("bia", user.get("username"));
        assertEquals("http://panel", user.get("dns"));
        assertEquals("Bia", user.get("nome_cliente"));
        db.limpar();
        // After limpar, get returns null rather than an empty map, and temUsuario is false.
        assertNull(db.get());
        assertFalse(db.temUsuario());
        db.close();
    }
}
