/*
 * Turns messages delivered to an Android Handler into an Observable stream and can tag each one
 * with whether its sender is trusted. handleMessage pushes every message into a PublishSubject, so
 * subscribers see only messages that arrive after they subscribe. quarantine decides trust by
 * comparing the package name behind the message's sending uid with this app's package and with a
 * list of trusted packages.
 */
package com.calrorel.rxandroid.binding;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxHandler extends Handler {
    private PublishSubject<Message> mMessageStream = PublishSubject.create();

    @Override
    public void handleMessage(Message msg) {
        // The looper recycles msg once this returns, so subscribers get a copy of it.
        mMessageStream.onNext(Message.obtain(msg));
    }

    public Observable<Message> observe() {
        return mMessageStream;
    }

    /**
     * Answers a message's sender. A caller that gave no reply target, or whose process has died,
     * gets no answer, so the streams that reply keep serving the others.
     */
    public static void reply(Messenger replyTo, Message reply) {
        if (replyTo == null) {
            return;
        }
        try {
            replyTo.send(reply);
        } catch (RemoteException e) {
            // The caller is gone.
        }
    }

    /**
     * Maps each message through quarantine with the same trust settings.
     */
    public Observable<QuarantinedMessage> observe(Context context, final String[] trustedSources, final boolean trustedIfTrustedSourcesEmpty) {
        return observe().map((m) -> quarantine(context, m, trustedSources, trustedIfTrustedSourcesEmpty));
    }

    public static QuarantinedMessage quarantine(Context context, Message m, final String[] trustedSources, final boolean trustedIfTrustedSourcesEmpty) {
        final String thisPackage = context.getPackageName();
        // A message posted inside this process has no sending uid (-1), so it comes from this package.
        final String sourcePackage = m.sendingUid == -1 ? thisPackage : context.getPackageManager().getNameForUid(m.sendingUid);
        QuarantinedMessage toReturn;
        //messages from the same package are always trusted
        if (thisPackage.contentEquals(sourcePackage)) {
            toReturn = new QuarantinedMessage(m, true);
        } else {
            // With no trusted list, trust for other packages depends only on the flag. For
            // example, a null list with false marks every message from another package untrusted.
            if (trustedSources == null || trustedSources.length == 0) {
                toReturn = new QuarantinedMessage(m, trustedIfTrustedSourcesEmpty);
            } else {
                // Returns on the first exact match; a package from outside this app that is not in
                // the list is untrusted.
                for (String t : trustedSources) {
                    if (t.contentEquals(sourcePackage)) {
                        return new QuarantinedMessage(m, true);
                    }
                }
                toReturn = new QuarantinedMessage(m, false);
            }
        }
        return toReturn;
    }

    /**
     * Pairs the Message object that handleMessage received with the trust verdict.
     */
    public final static class QuarantinedMessage {
        public final Message originalMessage;
        public final boolean isTrusted;

        public QuarantinedMessage(Message originalMessage, boolean isTrusted) {
            this.originalMessage = originalMessage;
            this.isTrusted = isTrusted;
        }
    }
}
