/*
 * Adapts starting and binding Android services to RxJava types. start reports the result of
 * startService through a Single. bind turns a ServiceConnection's callbacks into a stream of
 * BindEvent subclasses that lasts until the subscriber disposes, and disposing unbinds. The
 * connected, disconnected and binderAs transformers narrow that stream with CastFilter.
 */
package com.calrorel.rxandroid.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calrorel.rxandroid.operator.CastFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;

import java.io.Serializable;

public class RxService {
    public static Single<ComponentName> start(final Context context, final Intent intent) {
        // Each subscription starts the service again, and an exception from startService becomes
        // the Single's error.
        return Single.create(e -> {
            try {
                e.onSuccess(context.startService(intent));
            } catch (Exception ex) {
                e.onError(ex);
            }
        });
    }

    public static Observable<BindEvent> bind(final Context context, final Intent service, final int flags) {
        // Each subscription creates its own ServiceConnection, so every subscriber binds
        // separately and can see connect and disconnect events several times while bound.
        return Observable.create(e -> {
            final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    e.onNext(new ServiceConnectedBindEvent(name, binder));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    e.onNext(new ServiceDisconnectedBindEvent(name));
                }
            };

            try {
                // The stream ends with an error if bindService returns false or throws.
                if (!context.bindService(service, connection, flags)) {
                    e.onError(new RuntimeException("Failed to bind to service."));
                }
            } catch (Exception ex) {
                e.onError(ex);
            }

            // Disposing the subscription unbinds this connection. Exceptions from unbindService,
            // such as for a connection that never bound, are swallowed.
            e.setCancellable(() -> {
                try {
                    context.unbindService(connection);
                } catch (Exception ex) {
                    //do nothing;
                }
            });
        });
    }

    public static final class StartCommand implements Serializable {
        public final Intent intent;
        public final int flags;
        public final int startId;

        public StartCommand(Intent intent, int flags, int startId) {
            this.intent = intent;
            this.flags = flags;
            this.startId = startId;
        }
    }

    public static class BindEvent {
        public final ComponentName componentName;

        public BindEvent(ComponentName componentName) {
            this.componentName = componentName;
        }

        /**
         * Composes the stream with a CastFilter for ServiceConnectedBindEvent, typing the result
         * as that class.
         */
        public static ObservableTransformer<BindEvent, ServiceConnectedBindEvent> connected() {
            return upstream -> upstream.compose(new CastFilter<BindEvent, ServiceConnectedBindEvent>(ServiceConnectedBindEvent.class));
        }

        public static ObservableTransformer<BindEvent, ServiceDisconnectedBindEvent> disconnected() {
            return upstream -> upstream.compose(new CastFilter<BindEvent, ServiceDisconnectedBindEvent>(ServiceDisconnectedBindEvent.class));
        }
    }

    public static final class ServiceConnectedBindEvent extends BindEvent {
        public final IBinder binder;

        public ServiceConnectedBindEvent(ComponentName componentName, IBinder binder) {
            super(componentName);
            this.binder = binder;
        }

        /**
         * casts the binder to a particular class
         * @param clazz
         * @param <D>
         * @return
         */
        public static <D> ObservableTransformer<ServiceConnectedBindEvent, D> binderAs(Class<D> clazz) {
            // Takes the binder from each connected event and passes it through a CastFilter for
            // clazz, typing the stream as D.
            return upstream -> upstream.map(u -> u.binder)
                                       .compose(new CastFilter<IBinder, D>(clazz));
        }
    }

    public static final class ServiceDisconnectedBindEvent extends BindEvent {
        public ServiceDisconnectedBindEvent(ComponentName componentName) {
            super(componentName);
        }
    }
}
