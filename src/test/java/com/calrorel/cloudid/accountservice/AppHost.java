/*
 * Plays the parts of the Android host that Robolectric leaves to the test: it starts the cloud ID
 * stand-in server, answers binds to this app's services and to the TV framework stand-in, and
 * hands started services and activities to their components while it runs the main looper.
 */
package com.calrorel.cloudid.accountservice;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.calrorel.cloudid.AccountInfoService;
import com.calrorel.cloudid.accountservice.remote.AuthService;
import com.lge.frameworkserver.FrameworkServerMainService;

import cloudid.server.CloudIdServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ServiceController<Service> mService;
    private int mStartId;
    private Activity mLastStarted;

    public AppHost() throws Exception {
        CloudIdServer.start();
        ShadowApplication app = shadowOf(mApp);
        shadowOf(mApp.getPackageManager()).setNameForUid(Process.myUid(), mApp.getPackageName());
        app.grantPermissions("android.permission.ACCOUNT_MANAGER");
        mService = Robolectric.buildService(Service.class).create();
        ComponentName service = AuthService.getServiceForPackageName(mApp.getPackageName());
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, mService.get().onBind(null));
        ComponentName info = new ComponentName(mApp, AccountInfoService.class);
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(info), info,
                Robolectric.setupService(AccountInfoService.class).onBind(null));
        ComponentName tv = new ComponentName("com.lge.frameworkserver", FrameworkServerMainService.class.getName());
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(tv), tv,
                Robolectric.setupService(FrameworkServerMainService.class).onBind(null));
    }

    /** Runs the host until the condition holds; false when it still does not after the timeout. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        ShadowApplication app = shadowOf(mApp);
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Intent started = app.getNextStartedService();
            if (started != null && Service.class.getName().equals(started.getComponent().getClassName())) {
                mService.get().onStartCommand(started, 0, ++mStartId);
            }
            Intent activity = app.getNextStartedActivity();
            if (activity != null && activity.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activity.getComponent().getClassName());
                mLastStarted = Robolectric.buildActivity(type, activity).setup().get();
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Binds the component as another part of the app would, giving its binder. */
    public IBinder bind(ComponentName component) throws Exception {
        IBinder[] bound = new IBinder[1];
        mApp.bindService(new Intent().setComponent(component), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = binder; }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        runUntil(() -> bound[0] != null, 5000);
        return bound[0];
    }

    /** The activity the host started last, or null. */
    public Activity lastStarted() {
        return mLastStarted;
    }
}
