/*
 * Tracks a STOPPED, STARTED or DISPOSED lifecycle under the instance lock. start, stop and dispose
 * check the state and then call the protected actualStart, actualStop and actualDispose hooks,
 * which subclasses override. Once disposed, a service can never be started again.
 */
package com.pelvonia.asteria.util.inet.sftp.util;

public abstract class AbstractService implements Service {

    protected State _state = State.STOPPED;

    protected AbstractService() {
        super();
    }

    @Override
    public synchronized boolean isStarted() {
        return _state == State.STARTED;
    }

    @Override
    public synchronized void start() throws ServiceException {
        assertNotStarted();
        assertNotDisposed();
        try {
            actualStart();
            _state = State.STARTED;
        } catch (Throwable e) {
            throw ServiceException.wrap(e);
        }
    }

    @Override
    public synchronized void stop() {
        if (isStarted()) {
            // The state becomes STOPPED before actualStop runs, so a hook that throws still leaves
            // the service stopped.
            _state = State.STOPPED;
            actualStop();
        }
    }

    @Override
    public synchronized void dispose() {
        if (_state == State.DISPOSED) {
            return;
        }
        if (_state == State.STARTED) {
            // The lock is reentrant, so calling the synchronized stop here is allowed; a started
            // service is therefore stopped before actualDispose runs.
            stop();
        }
        _state = State.DISPOSED;
        actualDispose();
    }

    @Override
    public String toString() {
        return "AbstractService {state=" + _state + "}";
    }

    protected void actualStart() throws Throwable {
        // Implementation is empty
    }

    protected void actualStop() {
        // Implementation is empty
    }

    protected void actualDispose() {
        // Implementation is empty
    }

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
        if (_state == State.DISPOSED) {
            throw new ServiceException("Service is disposed.");
        }
    }

    public enum State {

        STARTED,
        STOPPED,
        DISPOSED

    }

}
