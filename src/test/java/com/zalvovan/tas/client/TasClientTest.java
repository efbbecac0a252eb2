/*
 * Tests TasClient.initialize against the TasManager here, which answers a content request
 * broadcast with the compiled TasExpansion class from a thread of its own. A successful initialize
 * writes those bytes to tas/expansion.jar in the files directory and from then on forwards calls
 * to TasExpansion, whose log entries show the forwarding. TasClient is a singleton that stays
 * initialised, so the test methods run in name order and every refusal is checked before the one
 * success.
 */
package com.zalvovan.tas.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;

import com.zalvovan.stonkey.StonkeyActivity;
import com.zalvovan.tas.OnMessageListener;
import com.zalvovan.tas.expansion.TasExpansion;
import com.zalvovan.tasmanager.TasManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// TasClient is a singleton that stays initialised after a success: the refusals run first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class TasClientTest {

    /**
     * This is the same instance in every test, so state left by one test carries into the next.
     */
    private final TasClient client = TasClient.getInstance();
    private final OnMessageListener listener = new OnMessageListener() {};

    private static Activity gameActivity(boolean tasEnabled) {
        // With tas_enabled false, initialize refuses even when everything else is in place.
        Intent intent = new Intent().putExtra("tas_enabled", tasEnabled);
        return Robolectric.buildActivity(StonkeyActivity.class, intent).setup().get();
    }

    /** A context of the manager's own package, which holds the permission its answer needs. */
    private static Context managerContext() throws Exception {
        PackageInfo manager = new PackageInfo();
        manager.packageName = "com.zalvovan.tasmanager";
        manager.requestedPermissions = new String[] {"com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT"};
        manager.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        Context app = RuntimeEnvironment.getApplication();
        // The package has to be installed with the permission granted before createPackageContext
        // can resolve it.
        shadowOf(app.getPackageManager()).installPackage(manager);
        return app.createPackageContext(manager.packageName, 0);
    }

    @Test
    public void refusesMissingOrOtherAppsAnswerAndThenInvalidCalls() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No receiver is registered yet, so the request gets no answer.
        assertFalse(client.initialize(gameActivity(true), listener));

        TasManager.start(app); // answers from an app without the manager's permission
        assertFalse(client.initialize(gameActivity(true), listener));
        // A refused answer must leave no jar on disk.
        assertFalse(new File(app.getFilesDir(), "tas/expansion.jar").exists());

        // From here the manager answers properly, so each refusal below comes from its arguments:
        // no activity, a context that is not an Activity, no listener, or TAS disabled.
        TasManager.start(managerContext());
        assertFalse(client.initialize(null, listener));
        assertFalse(client.initialize(new ContextWrapper(app), listener));
        assertFalse(client.initialize(gameActivity(true), null));
        // None of these may initialise the singleton; otherwise the later success would return
        // false, as a second initialize does.
        assertFalse(client.initialize(gameActivity(false), listener));
    }

    @Test
    public void servesGameThroughTheManagersExpansion() throws Exception {
        Activity activity = gameActivity(true);
        // Before initialization no expansion is loaded, so no size is returned.
        assertNull(client.getPhysicalScreenSize(activity));

        TasManager.start(managerContext());
        assertTrue(client.initialize(activity, listener));
        try (InputStream in = TasExpansion.class.getResourceAsStream("TasExpansion.class")) {
            // The jar must hold byte for byte the class file that the manager sent.
            assertArrayEquals(in.readAllBytes(),
                    Files.readAllBytes(new File(activity.getFilesDir(), "tas/expansion.jar").toPath()));
        }
        // Once initialised, a further initialize returns false.
        assertFalse(client.initialize(activity, listener));

        client.sendMessage(7, "ping");
        client.sendAsyncMessage("pong");
        // initialize must pass the client's version to setSdkVersion, and both kinds of message
        // must reach the expansion with their arguments.
        assertTrue(ShadowLog.getLogsForTag("TasExpansion").stream().map(l -> l.msg).collect(Collectors.toList()).containsAll(
                List.of("setSdkVersion v1.4.3", "sendMessage 7 ping", "sendAsyncMessage pong")));

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        // Once initialised, the size comes from the expansion's helper and equals the default
        // display's real size.
        assertEquals(size, client.getPhysicalScreenSize(activity));
        assertEquals("v1.4.3", client.getVersion());
    }
}
