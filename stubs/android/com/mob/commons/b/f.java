/*
 * Stand-in for the Mob SDK's device-id reader base (com.mob.commons.b.f), which g, k and l
 * extend. It holds only what they use: the Context (a_3), the app's package name
 * (b), the answer type f.c, the binder transaction helper k calls, the getters g and l override,
 * i() and the change reports l makes.
 * A reader either binds the service named by a() and reads it with a(IBinder) (k), or overrides c()
 * (l) or the getters themselves (g). The ids are named by hidden strings (com.mob.commons.i), so
 * nothing here says which id is which; a getter reads the f.c field that k fills for the same key
 * that g asks its provider for.
 */
package com.mob.commons.b;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class f {

    protected Context a_3;
    // Package name of the app that asks, for services that want it
    protected String b;
    // Last answer c() gave, with the changes reported since; kept for i()
    private f.c last;

    public f(Context context) {
        this.a_3 = context;
    }

    // The service to bind; null when this reader binds none
    protected Intent a() {
        return null;
    }

    // Reads the answer from the bound service; a reader that binds one overrides it
    protected f.c a(IBinder binder) {
        return null;
    }

    /*
     * Binds the service of a(), waits up to 3 s for it and reads it with a(IBinder). The connection
     * arrives on the main thread, so this must be called from another thread.
     */
    protected f.c c() {
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            Intent intent = a();
            if (intent == null || !a_3.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            try {
                IBinder binder = binders.poll(3, TimeUnit.SECONDS);
                return binder == null ? null : a(binder);
            } finally {
                a_3.unbindService(connection);
            }
        } catch (Throwable t) {
            com.mob.commons.b.c.a().a(t);
        }
        return null;
    }

    /*
     * One call to the bound service: the interface token, then the string arguments, answered by one
     * string. name is the id's key; the service itself tells the ids apart by code.
     */
    protected String a(String name, IBinder binder, String descriptor, int code, String[] args) {
        if (binder == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            for (String arg : args) {
                data.writeString(arg);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply.readString();
        } catch (Throwable t) {
            com.mob.commons.b.c.a().a(t);
        } finally {
            data.recycle();
            reply.recycle();
        }
        return null;
    }

    private f.c read() {
        f.c result = c();
        if (result != null) {
            last = result;
        }
        return result;
    }

    public synchronized String b() {
        f.c result = read();
        return result == null ? null : result.c;
    }

    public synchronized String e() {
        f.c result = read();
        return result == null ? null : result.b;
    }

    // Only g's provider gives this id; f.c has no field for it
    public synchronized String f() {
        return null;
    }

    public synchronized String g() {
        f.c result = read();
        return result == null ? null : result.e;
    }

    // Whether the service supports these ids
    public synchronized boolean h() {
        f.c result = read();
        return result != null && result.a;
    }

    // The id of b() from the last answer or a change reported since, for a reader whose new answer lacks it
    protected synchronized String i() {
        return last == null ? null : last.c;
    }

    // A reader that watches its source reports a changed id here: a(..) for e(), b(..) for b(),
    // c(..) for g()
    protected synchronized void a(String id) {
        kept().b = id;
    }

    protected synchronized void b(String id) {
        kept().c = id;
    }

    protected synchronized void c(String id) {
        kept().e = id;
    }

    private f.c kept() {
        if (last == null) {
            last = new f.c();
        }
        return last;
    }

    // One answer: whether the ids are supported, and the ids b(), e() and g() give
    public static class c {
        public boolean a;
        public String b;
        public String c;
        public String e;
    }
}
