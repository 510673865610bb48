/*
 * Tests a singleton manager that binds to a keyguard style service; Robolectric's bind-service
 * mapping hands it FakeService for that component. Each test first clears the private static
 * instance by reflection, so getInstance makes a fresh manager that binds again. The first test
 * sends a state and an offset through the callback the manager registered. It checks that a
 * listener added afterwards hears both, and that setScreenState reaches the service. The second
 * test makes the binding die and checks that the same connection is unbound.
 */
package com.oplus.keyguard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyguardStyleManagerTest {

    /** SystemUI's keyguard style service: keeps the callback and the calls it gets. */
    static class FakeService extends IOplusKeyguardStyleService.Stub {
        IOplusKeyguardStyleServiceCallback callback;
        /**
         * Holds one entry per onCall, as method:state:duration. getInt gives 0 for a missing key,
         * so setScreenState(3, 450) appears as requestScreenState:3:450.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public int registerOplusKeyguardServiceCallback(IOplusKeyguardStyleServiceCallback cb) {
            callback = cb;
            return 0;
        }

        @Override
        public void unregisterOplusKeyguardServiceCallback(IOplusKeyguardStyleServiceCallback cb) {
        }

        @Override
        public void onCall(String method, Bundle data) {
            calls.add(method + ":" + data.getInt("state") + ":" + data.getInt("duration"));
        }
    }

    @Test
    public void relaysSystemUiStatesToListenersAndScreenStateRequestsBack() throws Exception {
        Field instance = KeyguardStyleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The object argument is ignored for a static field, so null clears it.
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        FakeService service = new FakeService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.systemui", "com.oplus.keyguard.KeyguardStyleService"), service);

        KeyguardStyleManager manager = KeyguardStyleManager.getInstance(app);
        // Robolectric posts the service connection to the main looper, so only after this idle can
        // the manager have registered the callback used next.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        state.putInt("uiState", 3);
        service.callback.onCall("onUiStateChanged", state);
        Bundle deburn = new Bundle();
        deburn.putInt("translationY", 120);
        service.callback.onCall("requestUiDeBurnin", deburn);
        // Both calls are handled before any listener exists, so anything the listener hears next
        // can only be replay.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> heard = new ArrayList<>();
        manager.addListener(new KeyguardStyleListener() {
            @Override
            public void onUiStateChanged(int uiState, boolean anim) {
                heard.add("state " + uiState + " " + anim);
            }

            @Override
            public void requestUiDeBurnin(int x, int y, int duration) {
                heard.add("deburn " + y);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // A late listener gets the last offset, then the last state, replayed as animated.
        assertEquals(List.of("deburn 120", "state 3 true"), heard);

        manager.setScreenState(3, 450);
        // This is checked without idling, so the request must reach the service during
        // setScreenState itself.
        assertEquals(List.of("requestScreenState:3:450"), service.calls);
    }

    @Test
    public void aDeadBindingIsUnboundBeforeItIsBoundAgain() throws Exception {
        Field instance = KeyguardStyleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.android.systemui", "com.oplus.keyguard.KeyguardStyleService");
        shadowOf(app).setComponentNameAndServiceForBindService(name, new FakeService());

        KeyguardStyleManager.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The manager is the only code that bound here, so the first connection is its own.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onBindingDied(name);

        // The list must match exactly: one unbind, of that very connection.
        assertEquals(List.of(connection), shadowOf(app).getUnboundServiceConnections());
    }
}
