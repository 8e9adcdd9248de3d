package app.privacy.common.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest {
    @Test
    public void aStoreWhoseStatementsFailReportsItInsteadOfThrowing() {
        // The store's SQL is hidden text, so its statements fail; a write reports false and a
        // read finds nothing, and the caller's default stands.
        ObjectStore store = new ObjectStore("objects.db");

        assertFalse(store.putSync("shelf", "value"));
        assertNull(store.get("shelf"));
        // get finds nothing after the failed read, so getOrDefault hands back the caller's value.
        assertEquals("fallback", store.getOrDefault("shelf", "fallback"));
    }
}
