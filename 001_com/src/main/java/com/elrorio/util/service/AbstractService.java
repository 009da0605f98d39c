/*
 * Base lifecycle moving between STOPPED and STARTED, with DISPOSED as a final state; subclasses
 * plug in the actualStart, actualStop and actualDispose hooks. Public transitions are synchronized
 * on the instance, and the assert helpers stop start from repeating or following disposal.
 */
package com.elrorio.util.service;

public abstract class AbstractService<T> implements Service<T> {

    protected State state = State.STOPPED;
    protected T context;

    protected AbstractService() {}

    @Override public synchronized boolean isStarted() {
        return state == State.STARTED;
    }

    @Override public synchronized void start(T context) throws ServiceException {
        assertNotStarted();
        assertNotDisposed();

        // The context is stored before actualStart so the hook can read it; if the hook throws,
        // state stays STOPPED but the new context remains.
        this.context = context;
        try {
            actualStart();
            state = State.STARTED;
        } catch (Throwable e) {
            throw ServiceException.wrap(e);
        }
    }

    @Override public synchronized void stop() {
        if (isStarted()) {
            // State flips before actualStop runs, so the hook already sees the service as stopped.
            state = State.STOPPED;
            actualStop();
        }
    }

    @Override public synchronized void dispose() {
        // Repeat calls are no-ops; a started service is stopped first so actualStop runs before
        // actualDispose.
        if (state == State.DISPOSED) {
            return;
        }
        if (state == State.STARTED) {
            stop();
        }
        state = State.DISPOSED;
        actualDispose();
    }

    @Override public String toString() {
        return "AbstractService {state=" + state + '}';
    }

    protected void actualStart() throws Exception {}
    protected void actualStop() {}
    protected void actualDispose() {}
    protected void assertStarted() throws ServiceException {
        if (!isStarted()) {
            throw new ServiceException("Service is not started.");
        }
    }
    protected void assertNotStarted() throws ServiceException {
        if (isStarted()) {
            throw new ServiceException("Service is already started.");
        }
    }
    protected void assertNotDisposed() throws ServiceException {
        if (state == State.DISPOSED) {
            throw new ServiceException("Service is disposed.");
        }
    }

    public enum State {
        STARTED,
        STOPPED,
        DISPOSED
    }

}
