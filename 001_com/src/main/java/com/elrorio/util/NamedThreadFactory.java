/*
 * Creates threads named from a String.format template filled with a per-factory counter, and sets
 * each thread's daemon flag through the ThreadType chosen at construction. newThread numbers the
 * name, builds the thread through the overridable threadFor hook, then applies the type before
 * returning the thread.
 */
package com.elrorio.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    protected final String nameTemplate;
    protected final ThreadType type;
    protected final AtomicInteger count;
    
    

    public static ThreadFactory daemonsFactory(String template) {
        return new NamedThreadFactory(template, ThreadType.DAEMON);
    }

    public static ThreadFactory usersFactory(String template) {
        return new NamedThreadFactory(template, ThreadType.USER);
    }


    public NamedThreadFactory(String nameTemplate, ThreadType type) {
        Parameters.assertNotNull(nameTemplate);
        this.nameTemplate = nameTemplate;
        count = new AtomicInteger(0);

        Parameters.assertNotNull(type);
        this.type = type;
    }

    public Thread newThread(Runnable target) {
        // The counter starts at 0 and is incremented before use, so the template "worker-%d" gives
        // worker-1, worker-2 and so on, unique even when calls run concurrently.
        String name = String.format(nameTemplate, count.incrementAndGet());
        Thread thread = threadFor(name, target);
        // The daemon flag is set while the new thread is not yet started, before it is returned.
        type.setup(thread);
        return thread;
    }

    protected Thread threadFor(String name, Runnable target) {
        return new Thread(target, name);
    }
    
    
    public static enum ThreadType {

        USER {
            public void setup(Thread thread) {
                thread.setDaemon(false);
            }
        },

        DAEMON {
            public void setup(Thread thread) {
                thread.setDaemon(true);
            }
        };




        public abstract void setup(Thread thread);



    }
    
}
