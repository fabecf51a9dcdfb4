package com.mivorio.dev844351.app1016744;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.stubs.StreamServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of the phone that Robolectric leaves out: it creates the services that the app starts
 * or binds and hands each started intent to the running instance, as Android does.
 */
final class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Device() {
        // LocalBroadcastManager is a process-wide singleton that outlives a test: start each test
        // without the receivers of screens and services left running by earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The screens bind AudioService; the binder comes from a live instance.
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Destroys the running services, as Android does when the app ends; their receivers go too. */
    void destroy() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Delivers every intent the app started to its service and runs the main looper once. */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type);
                running.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Restarts the stream server, then connects n listeners from 127.0.0.1, 127.0.0.2, ... */
    static Closeable listen(String streamUrl, int n) throws IOException {
        URL url = new URL(streamUrl);
        StreamServer.stop();
        StreamServer.start(url.getPort());
        List<Socket> listeners = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            Socket socket = new Socket(url.getHost(), url.getPort(), InetAddress.getByName("127.0.0." + i), 0);
            listeners.add(socket);
            socket.getOutputStream().write(("GET " + url.getPath() + " HTTP/1.0\r\n\r\n").getBytes("US-ASCII"));
            socket.getInputStream().read(); // counted once its response begins
        }
        return () -> {
            for (Socket socket : listeners) {
                socket.close();
            }
        };
    }

    /** Pumps until the condition holds (background threads run meanwhile); false on time-out. */
    boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
