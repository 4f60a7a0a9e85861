package app.backup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build keeps each resource at the number that the id classes hold. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {
    @Test
    public void idClassNumbersReachTheirResources() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(com.pelvofen.mailapplib.R.string.app_name, StringIds2.app_name);
        assertEquals(ctx.getString(com.pelvofen.mailapplib.R.string.app_name), ctx.getString(StringIds2.app_name));
        assertEquals("app_name", ctx.getResources().getResourceEntryName(StringIds2.app_name));
    }
}
