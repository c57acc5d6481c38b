/*
 * Stores work tickets on disk as one id-to-ticket HashMap, serialized inside a Bundle that is
 * written to a single file. Get, save and remove each read the whole Bundle from the file, or
 * start from an empty one when the file is absent, and pull the map out from under one key. Save
 * and remove then change the map and write the whole Bundle back. Clear simply deletes the file,
 * so later reads see an empty store. Every operation is deferred until subscription, runs on the
 * io scheduler, and delivers its result on the Android main thread.
 */
package com.calrorel.rxandroid.workqueue;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.calrorel.rxandroid.WorkQueueService;
import com.calrorel.utils.FileUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a Work Ticket store in the form of a file on disk.
 * Use this storage method to store Work Tickets on disk,
 * instead of saving them in memory.
 * 
 */
public final class FileStorageWorkTicketStore implements WorkQueueService.WorkTicketStore
{
    /**
     * Bundle key under which the whole ticket map is kept; every read and write of the map goes
     * through this one key.
     */
    private static final String TICKET_QUEUE_TICKETS_MAP = "tickets";
    /**
     * Backing file for the serialized Bundle; it may not exist yet, and each method treats a
     * missing file as an empty store.
     */
    final private File mFile;

    public FileStorageWorkTicketStore(File file)
    {
        mFile = file;
    }

    @Override
    public Observable<WorkQueueService.WorkTicket> getTickets(@NonNull final Context context)
    {
        // The file is read only when someone subscribes, and each new subscriber triggers a fresh
        // read, so it sees the latest saved state.
        return Observable.create((ObservableOnSubscribe<WorkQueueService.WorkTicket>) subscriber -> {
            try
            {
                final File file = mFile;

                final Bundle bundle;

                // With no file yet, an empty Bundle stands in, so the first call emits nothing and
                // completes rather than failing.
                if (file.exists())
                {
                    bundle = FileUtils.readBundle(file);
                } else
                {
                    bundle = new Bundle();
                }

                final HashMap<String, WorkQueueService.WorkTicket> tickets = new HashMap<>();
                // Only getRawType is used, which is HashMap, so the check below confirms the
                // stored value is a HashMap but not the types of its keys or values.
                final TypeToken<HashMap<String, WorkQueueService.WorkTicket>> typeToken = new TypeToken<HashMap<String, WorkQueueService.WorkTicket>>() {
                };

                final Serializable serializable = bundle.getSerializable(TICKET_QUEUE_TICKETS_MAP);

                // If the key is absent or holds something other than a HashMap, the map stays
                // empty and the stream completes with no items.
                if (serializable != null && typeToken.getRawType().isInstance(serializable))
                {
                    //noinspection unchecked
                    tickets.putAll((HashMap<String, WorkQueueService.WorkTicket>) serializable);
                }

                // Tickets come out in HashMap iteration order, not in the order they were saved.
                for (Map.Entry<String, WorkQueueService.WorkTicket> next : tickets.entrySet())
                {
                    subscriber.onNext(next.getValue());
                }

                subscriber.onComplete();

            } catch (Exception e)
            {
                // Any failure while reading or casting ends the stream with an error instead of
                // completion.
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<WorkQueueService.WorkTicket> saveTicket(@NonNull final Context context, @NonNull final WorkQueueService.WorkTicket workTicket)
    {
        // Save is a full read-modify-write: load the current map, insert the ticket, then rewrite
        // the entire file.
        return Single.create((SingleOnSubscribe<WorkQueueService.WorkTicket>) subscriber -> {
            try
            {
                final File file = mFile;

                final Bundle bundle;

                if (file.exists())
                {
                    bundle = FileUtils.readBundle(file);
                } else
                {
                    bundle = new Bundle();
                }

                final HashMap<String, WorkQueueService.WorkTicket> tickets = new HashMap<>();
                final TypeToken<HashMap<String, WorkQueueService.WorkTicket>> typeToken = new TypeToken<HashMap<String, WorkQueueService.WorkTicket>>() {
                };

                final Serializable serializable = bundle.getSerializable(TICKET_QUEUE_TICKETS_MAP);

                if (serializable != null && typeToken.getRawType().isInstance(serializable))
                {
                    //noinspection unchecked
                    tickets.putAll((HashMap<String, WorkQueueService.WorkTicket>) serializable);
                }

                // Tickets are keyed by id, so saving a ticket whose id is already stored replaces
                // the earlier entry rather than adding a second one.
                tickets.put(workTicket.id, workTicket);

                // Clearing first drops any other keys the Bundle held, so after each write the
                // file contains only the ticket map.
                bundle.clear();
                bundle.putSerializable(TICKET_QUEUE_TICKETS_MAP, tickets);

                FileUtils.write(file, bundle);

                // Success emits the same ticket object that was passed in.
                subscriber.onSuccess(workTicket);

            } catch (Exception e)
            {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    }

    @Override
    public Single<WorkQueueService.WorkTicket> removeTicket(@NonNull final Context context, @NonNull final WorkQueueService.WorkTicket workTicket)
    {
        return Single.create((SingleOnSubscribe<WorkQueueService.WorkTicket>) subscriber -> {
            try
            {
                final File file = mFile;

                final Bundle bundle;

                if (file.exists())
                {
                    bundle = FileUtils.readBundle(file);
                } else
                {
                    bundle = new Bundle();
                }

                final HashMap<String, WorkQueueService.WorkTicket> tickets = new HashMap<>();
                final TypeToken<HashMap<String, WorkQueueService.WorkTicket>> typeToken = new TypeToken<HashMap<String, WorkQueueService.WorkTicket>>() {
                };

                final Serializable serializable = bundle.getSerializable(TICKET_QUEUE_TICKETS_MAP);

                if (serializable != null && typeToken.getRawType().isInstance(serializable))
                {
                    //noinspection unchecked
                    tickets.putAll((HashMap<String, WorkQueueService.WorkTicket>) serializable);
                }

                // Removing an id that is not in the map leaves the map unchanged, but the file is
                // still written, so a missing file gets created holding an empty map.
                tickets.remove(workTicket.id);

                bundle.clear();
                bundle.putSerializable(TICKET_QUEUE_TICKETS_MAP, tickets);

                FileUtils.write(file, bundle);

                // The given ticket is emitted whether or not it was present in the store.
                subscriber.onSuccess(workTicket);
            } catch (Exception e)
            {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Completable clearTickets(Context context)
    {
        // Unlike the other operations, clear does not open the Bundle; removing the file is enough
        // for later reads to start empty.
        return Completable.create(subscriber -> {
            try
            {
                final File file = mFile;

                if (file.exists())
                {
                    // The boolean result of delete is not checked, so completion follows either
                    // way.
                    file.delete();
                }

                subscriber.onComplete();

            } catch (Exception e)
            {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
